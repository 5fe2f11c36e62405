package com.fendeno.emilocker.retailer.data.models;

import java.io.Serializable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One customer device row of the user list. Serializable, since it is passed as the "userData"
 * extra. Every value except the reporting state is kept as text, so a JSON number such as
 * is_lock 1 is read as "1"; missing fields stay null.
 */
public class AllUserModel implements Serializable {
    @SerializedName("id")
    @Expose
    private String id;

    @SerializedName("name")
    @Expose
    private String name;

    @SerializedName("mobile")
    @Expose
    private String mobile;

    @SerializedName("email")
    @Expose
    private String email;

    @SerializedName("imei")
    @Expose
    private String imei;

    @SerializedName("imei2")
    @Expose
    private String imei2;

    @SerializedName("serial_no")
    @Expose
    private String serialNo;

    @SerializedName("os_version")
    @Expose
    private String osVersion;

    @SerializedName("model")
    @Expose
    private String model;

    @SerializedName("profile_img")
    @Expose
    private String profileImg;

    /** The raw customer reference; CustomerIdFormatter normalises it. */
    @SerializedName("customer_id")
    @Expose
    private String customerId;

    @SerializedName("is_lock")
    @Expose
    private String isLock;

    @SerializedName("isDeleted")
    @Expose
    private String isDeleted;

    @SerializedName("added_date")
    @Expose
    private String addedDate;

    @SerializedName("updated_date")
    @Expose
    private String updatedDate;

    @SerializedName("emi_date")
    @Expose
    private String emiDate;

    @SerializedName("emi_duration")
    @Expose
    private String emiDuration;

    @SerializedName("emi_amount")
    @Expose
    private String emiAmount;

    @SerializedName("mobile_amount")
    @Expose
    private String mobileAmount;

    @SerializedName("down_payment")
    @Expose
    private String downPayment;

    @SerializedName("amount_paid")
    @Expose
    private String amountPaid;

    // External-lock (DLC / iPhone) rows only.
    @SerializedName("installation_type")
    @Expose
    private String installationType;

    @SerializedName("ext_surface")
    @Expose
    private String extSurface;

    @SerializedName("reg_num")
    @Expose
    private String regNum;

    @SerializedName("ext_status")
    @Expose
    private String extStatus;

    /** "1" (or true) marks an external-lock (DLC / iPhone) row. */
    @SerializedName("is_external")
    @Expose
    private String isExternal;

    /** 0 and 2 are the two known device reporting states; any other value is a third. */
    @SerializedName("reporting_state")
    @Expose
    private Integer reportingState;

    /** When the device last reported; blank when it never has. */
    @SerializedName("last_seen")
    @Expose
    private String lastSeen;

    public String getId() { return id; }
    public String getName() { return name; }
    public String getMobile() { return mobile; }
    public String getEmail() { return email; }
    public String getImei() { return imei; }
    public String getImei2() { return imei2; }
    public String getSerialNo() { return serialNo; }
    public String getOsVersion() { return osVersion; }
    public String getModel() { return model; }
    public String getProfileImg() { return profileImg; }
    public String getCustomerId() { return customerId; }
    public String getIsLock() { return isLock; }
    public String getIsDeleted() { return isDeleted; }
    public String getAddedDate() { return addedDate; }
    public String getUpdatedDate() { return updatedDate; }
    public String getEmiDate() { return emiDate; }
    public String getEmiDuration() { return emiDuration; }
    public String getEmiAmount() { return emiAmount; }
    public String getMobileAmount() { return mobileAmount; }
    public String getDownPayment() { return downPayment; }
    public String getAmountPaid() { return amountPaid; }
    public String getInstallationType() { return installationType; }
    public String getExtSurface() { return extSurface; }
    public String getRegNum() { return regNum; }
    public String getExtStatus() { return extStatus; }

    public boolean isExternal() {
        return isExternal != null && (isExternal.trim().equals("1") || isExternal.trim().equalsIgnoreCase("true"));
    }

    /** A missing reporting state reads as -1, which falls in the "other" group. */
    public int getReportingState() { return reportingState != null ? reportingState : -1; }

    /** "" when the row has no last-seen time, else "Last seen " and that time. */
    public String lastSeenLabel() {
        if (lastSeen == null || lastSeen.trim().isEmpty()) return "";
        return "Last seen " + lastSeen.trim();
    }
}
