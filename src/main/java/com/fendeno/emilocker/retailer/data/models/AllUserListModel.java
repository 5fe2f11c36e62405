/*
 * Gson model of a reply carrying a message, a numeric code and a list of users read from the JSON
 * key "user".
 */
package com.fendeno.emilocker.retailer.data.models;

import java.util.List;

import com.google.gson.annotations.SerializedName;

public class AllUserListModel {

    String message;
    int code;
    @SerializedName("user")
    List<AllUserModel> allUserModels;

    /**
     * Integer.parseInt throws NumberFormatException when code is null or not a whole number, such
     * as "ok".
     */
    public AllUserListModel(String message, String code, List<AllUserModel> allUserModels) {
        this.message = message;
        this.code = Integer.parseInt(code);
        this.allUserModels = allUserModels;
    }

    /**
     * May return null when the reply had no "user" key.
     */
    public List<AllUserModel> getAllUserModels() {
        return allUserModels;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public void setAllUserModels(List<AllUserModel> allUserModels) {
        this.allUserModels = allUserModels;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
