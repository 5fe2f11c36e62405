package com.fendeno.emilocker.retailer.data.models;

import java.util.List;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class LoginModelList {
    @SerializedName("code")
    @Expose
    private Integer code;

    @SerializedName("message")
    @Expose
    private String message;

    /**
     * The retailer entries are read from the JSON key "login_model_list"; the first one is saved.
     */
    @SerializedName("login_model_list")
    @Expose
    private List<LoginModel> loginModelList;

    /**
     * A missing code reads as 0. The message and the list stay null when absent.
     */
    public int getCode() { return code != null ? code : 0; }
    public String getMessage() { return message; }
    public List<LoginModel> getLoginModelList() { return loginModelList; }
}
