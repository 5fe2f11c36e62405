package com.fendeno.emilocker.retailer.data.models;

import java.util.List;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ProfileModel {
    @SerializedName("code")
    @Expose
    private Integer code;

    @SerializedName("message")
    @Expose
    private String message;

    /**
     * The profile entries are read from the JSON key "profile_data"; callers use the first one.
     */
    @SerializedName("profile_data")
    @Expose
    private List<ProfileDataModel> profileData;

    /**
     * A missing code reads as 0. The message and the list stay null when absent.
     */
    public int getCode() { return code != null ? code : 0; }
    public String getMessage() { return message; }
    public List<ProfileDataModel> getProfileData() { return profileData; }
}
