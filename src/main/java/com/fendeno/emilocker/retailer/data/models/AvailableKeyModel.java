package com.fendeno.emilocker.retailer.data.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AvailableKeyModel {
    /**
     * The count of available keys, kept as text; a JSON number is read as its text too.
     */
    @SerializedName("login_key")
    @Expose
    private String loginKey;

    public String getLogin_key() { return loginKey; }
}
