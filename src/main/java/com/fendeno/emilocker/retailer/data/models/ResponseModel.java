package com.fendeno.emilocker.retailer.data.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ResponseModel {
    @SerializedName("code")
    @Expose
    private Integer code;

    @SerializedName("message")
    @Expose
    private String message;

    @SerializedName("profile_image")
    @Expose
    private String profileImage;

    /**
     * A missing code reads as 0. The message and profile image stay null when absent.
     */
    public int getCode() { return code != null ? code : 0; }
    public String getMessage() { return message; }
    public String getProfile_image() { return profileImage; }
}
