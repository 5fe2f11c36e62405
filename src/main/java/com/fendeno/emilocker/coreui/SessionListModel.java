package com.fendeno.emilocker.coreui;

import java.util.List;

import json.JsonField;
import json.JsonName;

public class SessionListModel {

	@JsonField
	@JsonName("devices")
	private List<SessionModel> devices;

	@JsonField
	@JsonName("max")
	private int max;

	@JsonField
	@JsonName("code")
	private int code;

	@JsonField
	@JsonName("message")
	private String message;

	/**
	 * @return The devices
	 */
	public List<SessionModel> getDevices() {
		return devices;
	}

	/**
	 * @return The max
	 */
	public int getMax() {
		return max;
	}

	/**
	 * @return The code
	 */
	public int getCode() {
		return code;
	}

	/**
	 * @return The message
	 */
	public String getMessage() {
		return message;
	}

}
