/*
 * Checks a backend health endpoint on a background thread and shows the outcome as a coloured dot
 * and a text label. check paints a grey "checking" state at once. It then starts a thread that
 * calls ping, which maps the HTTP and JSON result to 0, 1 or 2. The thread posts set back to the
 * UI thread with the matching colour and message. The class holds no state: it has only static
 * helpers and a private constructor, so it is never instantiated.
 */
package com.fendeno.emilocker.coreui;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Pings the API's /healthz off the UI thread and shows the result as a coloured dot + label. */
public final class ServiceStatus {
	private ServiceStatus() {
	}

	private static final int GREEN = 0xFF16A34A, AMBER = 0xFFD97706, RED = 0xFFDC2626, GREY = 0xFF94A3B8;

	public static void check(final Activity a, final View dot, final TextView label, final String apiBase) {
		// A missing activity or view makes the call a no-op, so no thread is started.
		if (a == null || dot == null || label == null)
			return;
		set(dot, label, GREY, "Checking service status…");
		new Thread(new Runnable() {
			public void run() {
				final int res = ping(apiBase); // 0=unreachable,1=degraded,2=ok
				// Skips the UI update if the activity is closing by the time the network call
				// returns, since its views are going away.
				if (a.isFinishing() || a.isDestroyed())
					return;
				a.runOnUiThread(new Runnable() {
					public void run() {
						if (res == 2)
							set(dot, label, GREEN, "All systems operational");
						else if (res == 1)
							set(dot, label, AMBER, "Service degraded");
						else
							set(dot, label, RED, "Can't reach — check your connection");
					}
				});
			}
		}).start();
	}

	/** Returns 2 = db ok, 1 = api ok but db down, 0 = unreachable. */
	private static int ping(String apiBase) {
		HttpURLConnection c = null;
		try {
			// Swaps "/v2/" for "/healthz", so a base ending in ".../api/v2/" becomes
			// ".../api/healthz"; a null base becomes the text "null", fails to parse as a URL and
			// yields 0.
			String url = String.valueOf(apiBase).replace("/v2/", "/healthz");
			c = (HttpURLConnection) new URL(url).openConnection();
			c.setConnectTimeout(4000);
			c.setReadTimeout(4000);
			if (c.getResponseCode() != 200)
				return 0;
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			try (InputStream is = c.getInputStream()) {
				byte[] buf = new byte[4096];
				int n;
				while ((n = is.read(buf)) > 0)
					bo.write(buf, 0, n);
			}
			JSONObject j = new JSONObject(new String(bo.toByteArray(), StandardCharsets.UTF_8));
			// A 200 reply whose body lacks a true db field counts as degraded; a body that is not
			// JSON throws and ends up as 0.
			return j.optBoolean("db", false) ? 2 : 1;
		} catch (Throwable t) {
			return 0;
		} finally {
			try {
				if (c != null)
					c.disconnect();
			} catch (Throwable ignore) {
			}
		}
	}

	private static void set(View dot, TextView label, int color, String text) {
		try {
			GradientDrawable gd = new GradientDrawable();
			gd.setShape(GradientDrawable.OVAL);
			gd.setColor(color);
			dot.setBackground(gd);
			label.setText(text);
		} catch (Throwable ignore) {
		}
	}
}
