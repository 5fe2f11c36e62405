package com.fendeno.emilocker.retailer.data.models;

import java.util.List;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AvailableKeyListModel {
    @SerializedName("code")
    @Expose
    private Integer code;

    @SerializedName("message")
    @Expose
    private String message;

    /**
     * The key entries are read from the JSON key "available_key_model_list".
     */
    @SerializedName("available_key_model_list")
    @Expose
    private List<AvailableKeyModel> availableKeyModelList;

    /**
     * A missing code reads as 0. The message and the list stay null when absent.
     */
    public int getCode() { return code != null ? code : 0; }
    public String getMessage() { return message; }
    public List<AvailableKeyModel> getAvailableKeyModelList() { return availableKeyModelList; }
}
