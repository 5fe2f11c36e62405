package com.fendeno.emilocker.retailer.data.models;

import java.util.List;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ApprovalListModel {
    @SerializedName("code")
    @Expose
    private Integer code;

    /**
     * The approval entries are read from the JSON key "key".
     */
    @SerializedName("key")
    @Expose
    private List<ApprovalModel> key;

    /**
     * A missing code reads as 0; the list stays null when absent.
     */
    public int getCode() { return code != null ? code : 0; }
    public List<ApprovalModel> getKey() { return key; }
}
