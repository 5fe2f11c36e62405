package com.fendeno.emilocker.retailer.data.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RegisterModel {
    @SerializedName("code")
    @Expose
    private Integer code;

    @SerializedName("message")
    @Expose
    private String message;

    /**
     * A missing code reads as 0; the message stays null when absent.
     */
    public int getCode() { return code != null ? code : 0; }
    public String getMessage() { return message; }
}
