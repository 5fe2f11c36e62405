package com.fendeno.emilocker.retailer.data.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ApprovalModel {
    /**
     * Both flags are kept as text ("1" / "0"); a JSON number is read as its text too.
     */
    @SerializedName("is_active")
    @Expose
    private String isActive;

    @SerializedName("isDeleted")
    @Expose
    private String isDeleted;

    public String getIsActive() { return isActive; }
    public String getIsDeleted() { return isDeleted; }
}
