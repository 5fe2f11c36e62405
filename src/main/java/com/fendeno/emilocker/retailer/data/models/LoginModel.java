/*
 * Gson fills one of these from the retailer object of an AuthModel reply, matching each field by
 * its @SerializedName key; the getters only return the fields.
 */
package com.fendeno.emilocker.retailer.data.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The signed-in retailer, as LoginSession.saveLogin stores it. Every field is text; a JSON number
 * (such as the id) is read as its text.
 */
public class LoginModel {
    /** The shop id. */
    @SerializedName("id")
    @Expose
    private String id;

    @SerializedName("first_name")
    @Expose
    private String firstName;

    @SerializedName("last_name")
    @Expose
    private String lastName;

    @SerializedName("shop_name")
    @Expose
    private String shopName;

    @SerializedName("mobile")
    @Expose
    private String mobile;

    @SerializedName("email")
    @Expose
    private String email;

    @SerializedName("login_key")
    @Expose
    private String loginKey;

    @SerializedName("affilicant_id")
    @Expose
    private String affilicantId;

    @SerializedName("bypass_mail")
    @Expose
    private String bypassMail;

    @SerializedName("login_token")
    @Expose
    private String loginToken;

    /**
     * Kept as text, so a value sent as a JSON string keeps any leading zeros that a numeric field
     * would drop.
     */
    @SerializedName("mpin")
    @Expose
    private String mpin;

    /**
     * Kept as text like the rest, so a flag here is compared as a string such as "1", not read as
     * a boolean.
     */
    @SerializedName("show_release")
    @Expose
    private String showRelease;

    @SerializedName("profile_image")
    @Expose
    private String profileImage;

    /** Missing fields stay null. */
    public String getId() { return id; }
    public String getFirstName() { return firstName; }
    public String getLastName() { return lastName; }
    public String getShopName() { return shopName; }
    public String getMobile() { return mobile; }
    public String getEmail() { return email; }
    public String getLoginKey() { return loginKey; }
    public String getaffilicant_id() { return affilicantId; }
    public String getbypass_mail() { return bypassMail; }
    public String getLogin_token() { return loginToken; }
    public String getMpin() { return mpin; }
    public String getShow_release() { return showRelease; }
    public String getProfile_image() { return profileImage; }
}
