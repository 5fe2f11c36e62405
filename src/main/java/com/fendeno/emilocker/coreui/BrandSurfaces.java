package com.fendeno.emilocker.coreui;

import android.app.Activity;
import android.view.View;

import com.fendeno.emilocker.retailer.R;

/** Applies the cached brand colour to a screen's surfaces; called on every resume. */
public final class BrandSurfaces {
	private BrandSurfaces() {
	}

	/** Paints the header (R.id.dashboard_header) in the brand colour; no brand colour, no change. */
	public static void applyTo(Activity activity) {
		try {
			int c = Brand.color(activity, 0);
			if (c == 0)
				return;
			View header = activity.findViewById(R.id.dashboard_header);
			if (header != null)
				header.setBackgroundColor(c);
		} catch (Throwable ignore) {
		}
	}
}
