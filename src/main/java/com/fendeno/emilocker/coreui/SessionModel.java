package com.fendeno.emilocker.coreui;

import json.JsonField;
import json.JsonName;

/**
 * One entry of the "devices" list. The created_at and last_seen timestamps are kept as raw strings
 * and are never parsed here.
 */
public class SessionModel {
	@JsonField
	@JsonName("id")
	private int id;

	@JsonField
	@JsonName("device_label")
	private String deviceLabel;

	@JsonField
	@JsonName("created_at")
	private String createdAt;

	@JsonField
	@JsonName("last_seen")
	private String lastSeen;

	@JsonField
	@JsonName("is_current")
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
