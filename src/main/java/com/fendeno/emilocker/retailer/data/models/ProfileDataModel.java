/*
 * Holds one retailer profile entry as Gson reads it from JSON: first and last name, shop name,
 * e-mail, mobile, address and UPI id, each bound to its snake_case key. The getters hand back each
 * field exactly as it was read.
 */
package com.fendeno.emilocker.retailer.data.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ProfileDataModel {
    /**
     * Gson binds only these exact key names, so a key with any other spelling in the response
     * leaves its field null.
     */
    @SerializedName("first_name")
    @Expose
    private String firstName;

    @SerializedName("last_name")
    @Expose
    private String lastName;

    @SerializedName("shop_name")
    @Expose
    private String shopName;

    @SerializedName("email")
    @Expose
    private String email;

    @SerializedName("mobile")
    @Expose
    private String mobile;

    @SerializedName("address")
    @Expose
    private String address;

    /**
     * Read from the key "upi_id"; the other fields stay null in the same way when their key is
     * absent.
     */
    @SerializedName("upi_id")
    @Expose
    private String upiId;

    /**
     * Missing fields stay null; the callers check the names and the UPI id for null.
     */
    public String getFirstName() { return firstName; }
    public String getLastName() { return lastName; }
    public String getShopName() { return shopName; }
    public String getEmail() { return email; }
    public String getMobile() { return mobile; }
    public String getAddress() { return address; }
    public String getUpiId() { return upiId; }
}
