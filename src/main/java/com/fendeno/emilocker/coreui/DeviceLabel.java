package com.fendeno.emilocker.coreui;

import android.content.Context;
import android.os.Build;

/** This device's name as sent in device_name: manufacturer and model. */
public final class DeviceLabel {
	private DeviceLabel() {
	}

	public static String get(Context ctx) {
		return (Build.MANUFACTURER + " " + Build.MODEL).trim();
	}
}
