/*
 * error and success share coloured, which replaces the toast's view with a TextView showing white
 * text on a rounded red or green background. toast and alert use the platform's own styles.
 */
package com.fendeno.emilocker.coreui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.widget.TextView;
import android.widget.Toast;

/** Short messages for the user: plain toast, red error, green success, and a one-button alert. */
public final class BrandUi {
	private BrandUi() {
	}

	static final int ERROR = 0xFFDC2626, SUCCESS = 0xFF16A34A;

	public static void toast(Context ctx, String msg) {
		Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
	}

	public static void error(Context ctx, String msg) {
		coloured(ctx, msg, ERROR);
	}

	public static void success(Context ctx, String msg) {
		coloured(ctx, msg, SUCCESS);
	}

	private static void coloured(Context ctx, String msg, int color) {
		Toast t = Toast.makeText(ctx, msg, Toast.LENGTH_SHORT);
		float d = ctx.getResources().getDisplayMetrics().density;
		TextView tv = new TextView(ctx);
		tv.setText(msg);
		tv.setTextColor(0xFFFFFFFF);
		int p = Math.round(12f * d);
		// Horizontal padding is one and a half times the vertical: at density 2, p is 24, so the
		// sides get 36 px and the top and bottom 24.
		tv.setPadding(p + p / 2, p, p + p / 2, p);
		GradientDrawable bg = new GradientDrawable();
		bg.setColor(color);
		bg.setCornerRadius(20f * d);
		tv.setBackground(bg);
		t.setView(tv);
		t.show();
	}

	/** A dialog with the title, the message and one OK button. */
	public static void alert(Activity activity, String title, String message) {
		// OK has no listener, so tapping it only closes the dialog.
		new AlertDialog.Builder(activity)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton("OK", null)
				.show();
	}
}
