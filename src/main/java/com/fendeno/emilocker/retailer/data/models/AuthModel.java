package com.fendeno.emilocker.retailer.data.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Answer of the OTP and Google sign-in routes. The retailer and token come only with a
 * successful verification.
 */
public class AuthModel {
    @SerializedName("ok")
    @Expose
    private Boolean ok;

    @SerializedName("code")
    @Expose
    private Integer code;

    @SerializedName("message")
    @Expose
    private String message;

    /** Seconds the sent OTP stays valid. */
    @SerializedName("ttl")
    @Expose
    private Integer ttl;

    @SerializedName("is_new")
    @Expose
    private Boolean isNew;

    @SerializedName("retailer")
    @Expose
    private LoginModel retailer;

    @SerializedName("token")
    @Expose
    private String token;

    /**
     * Absent flags read as false and absent numbers as 0. The message, retailer and token stay
     * null when absent.
     */
    public boolean isOk() { return ok != null && ok; }
    public int getCode() { return code != null ? code : 0; }
    public String getMessage() { return message; }
    public int getTtl() { return ttl != null ? ttl : 0; }
    public boolean isNew() { return isNew != null && isNew; }
    public LoginModel getRetailer() { return retailer; }
    public String getToken() { return token; }
}
