/*
 * Gson model of an agreement reply with a code, message, URL and signature flag, whose getters
 * turn missing fields into safe defaults.
 */
package com.fendeno.emilocker.retailer.data.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AgreementModel {
    @SerializedName("code")
    @Expose
    private Integer code;

    @SerializedName("message")
    @Expose
    private String message;

    @SerializedName("url")
    @Expose
    private String url;

    @SerializedName("has_signature")
    @Expose
    private Boolean hasSignature;

    /**
     * Null fields come back as 0, false or an empty string, so callers need not null-check.
     */
    public Integer getCode() { return code != null ? code : 0; }
    public boolean getHasSignature() { return hasSignature != null && hasSignature; }
    public String getUrl() { return url != null ? url : ""; }
    public String getMessage() { return message != null ? message : ""; }
}
