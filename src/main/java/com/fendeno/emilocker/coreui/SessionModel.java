/*
 * Gson-bound record for one entry in SessionListModel's device list: a numeric id, a label,
 * created_at and last_seen values kept as raw strings, and a flag marking the current entry.
 * Values arrive only through deserialization, since the class has getters and no setters.
 */
package com.fendeno.emilocker.coreui;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SessionModel {
	@Expose
	@SerializedName("id")
	private int id;

	@Expose
	@SerializedName("device_label")
	private String deviceLabel;

	@Expose
	@SerializedName("created_at")
	private String createdAt;

	@Expose
	@SerializedName("last_seen")
	private String lastSeen;

	@Expose
	@SerializedName("is_current")
	private boolean isCurrent;

	/**
	 * @return The createdAt
	 */
	public String getCreatedAt() {
		return createdAt;
	}

	/**
	 * @return The deviceLabel
	 */
	public String getDeviceLabel() {
		return deviceLabel;
	}

	/**
	 * @return The id
	 */
	public int getId() {
		return id;
	}

	/**
	 * @return The lastSeen
	 */
	public String getLastSeen() {
		return lastSeen;
	}

	/**
	 * @return True if isCurrent
	 */
	public boolean isCurrent() {
		return isCurrent;
	}

}
