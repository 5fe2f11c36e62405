/*
 * Builds a rounded white box with a spinner and the message inside a title-less Dialog whose
 * window is transparent, so only the box shows. show skips a finishing or destroyed activity and a
 * dialog that is already up, so repeat calls are harmless. The user can't cancel the dialog, so
 * the caller must end it with cancel.
 */
package com.fendeno.emilocker.coreui;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/** A modal progress dialog with a message, shown while a request runs. */
public class AppLoader {
	private final Activity activity;
	private final Dialog dialog;

	public AppLoader(Activity activity, String message) {
		this.activity = activity;
		float d = activity.getResources().getDisplayMetrics().density;
		dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Back presses and taps outside the box do nothing.
		dialog.setCancelable(false);

		LinearLayout box = new LinearLayout(activity);
		box.setOrientation(LinearLayout.HORIZONTAL);
		box.setGravity(Gravity.CENTER_VERTICAL);
		// Padding and the text gap are 20dp; at density 2 that is 40 px, and the corner radius
		// below is 32 px.
		int p = Math.round(20f * d);
		box.setPadding(p, p, p, p);
		GradientDrawable bg = new GradientDrawable();
		bg.setColor(Color.WHITE);
		bg.setCornerRadius(16f * d);
		box.setBackground(bg);

		box.addView(new ProgressBar(activity));
		TextView tv = new TextView(activity);
		tv.setText(message);
		tv.setTextColor(0xFF1F2937);
		tv.setTextSize(15);
		tv.setPadding(p, 0, 0, 0);
		box.addView(tv);

		dialog.setContentView(box);
		if (dialog.getWindow() != null)
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	public void show() {
		if (activity.isFinishing() || activity.isDestroyed() || dialog.isShowing())
			return;
		dialog.show();
	}

	/** Safe when not showing and when the activity is finishing. */
	public void cancel() {
		try {
			if (dialog.isShowing())
				dialog.dismiss();
		} catch (Throwable ignore) {
		}
	}
}
