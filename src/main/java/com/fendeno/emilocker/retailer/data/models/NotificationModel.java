/*
 * Holds one notification as Gson reads it from a JSON object: title, body, image, link and
 * creation time, each bound to its snake_case key by @SerializedName. The getters turn a missing
 * key into an empty string.
 */
package com.fendeno.emilocker.retailer.data.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class NotificationModel {
    @SerializedName("title")
    @Expose
    private String title;

    @SerializedName("body")
    @Expose
    private String body;

    @SerializedName("image")
    @Expose
    private String image;

    @SerializedName("link")
    @Expose
    private String link;

    /**
     * Kept as the raw string from the JSON; nothing here parses it as a date.
     */
    @SerializedName("created_at")
    @Expose
    private String createdAt;

    /**
     * Absent fields read as "", so callers never get null from these getters.
     */
    public String getTitle() { return title != null ? title : ""; }
    public String getBody() { return body != null ? body : ""; }
    public String getImage() { return image != null ? image : ""; }
    public String getLink() { return link != null ? link : ""; }
    public String getCreatedAt() { return createdAt != null ? createdAt : ""; }
}
