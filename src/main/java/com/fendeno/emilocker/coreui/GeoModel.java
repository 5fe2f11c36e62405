/*
 * Gson fills both fields from the reply by their keys; a missing id reads as 0 and a missing name
 * as null.
 */
package com.fendeno.emilocker.coreui;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/** A state (geo/states) or a city (geo/cities). */
public class GeoModel {
	@SerializedName("id")
	@Expose
	private int id;

	@SerializedName("name")
	@Expose
	private String name;

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
