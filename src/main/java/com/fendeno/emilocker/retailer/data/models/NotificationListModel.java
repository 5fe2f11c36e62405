package com.fendeno.emilocker.retailer.data.models;

import java.util.List;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class NotificationListModel {
    @SerializedName("code")
    @Expose
    private Integer code;

    /**
     * The entries are read from the JSON key "notifications".
     */
    @SerializedName("notifications")
    @Expose
    private List<NotificationModel> notifications;

    /**
     * A missing code reads as 0; the list stays null when absent.
     */
    public int getCode() { return code != null ? code : 0; }
    public List<NotificationModel> getNotifications() { return notifications; }
}
