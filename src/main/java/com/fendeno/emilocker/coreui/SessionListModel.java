/*
 * Gson-bound holder for a session-list reply: the device entries as SessionModel objects, plus a
 * max integer, a code and a message, all exposed through read-only getters. The fields are filled
 * by reflection from the JSON keys named in each SerializedName.
 */
package com.fendeno.emilocker.coreui;

import java.util.List;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SessionListModel {

	@Expose
	@SerializedName("devices")
	private List<SessionModel> devices;

	@Expose
	@SerializedName("max")
	private int max;

	@Expose
	@SerializedName("code")
	private int code;

	@Expose
	@SerializedName("message")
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
