package com.fendeno.emilocker.coreui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import app.prefs.PrefStore;

/**
 * White-label branding of the vendor: name, accent colour, support numbers, API base and admin id.
 * fetchAsync downloads it from {apiBase}Config/brand?admin_id=.. and caches the reply in PrefStore's
 * file; the readers below only look at that cache.
 *
 * Reply shape (a JSON object, every field optional; {} = no brand):
 * {"name":"Shop Brand","color":"#RRGGBB","support":"9876543210, 9123456789",
 *  "api_base":"https://host/api/v2/","admin_id":1}
 */
public final class Brand {
	private Brand() {
	}

	/** Cache key of the raw brand JSON inside PrefStore's file. */
	static final String CACHE_KEY = "brandJson";

	/** Fetches the brand off the UI thread and caches it; every failure leaves the cache as it was. */
	public static void fetchAsync(Context ctx, final String adminId, final String apiBase) {
		final Context app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
		new Thread(new Runnable() {
			public void run() {
				HttpURLConnection c = null;
				try {
					String url = apiBase + "Config/brand?admin_id=" + URLEncoder.encode(String.valueOf(adminId), "UTF-8");
					c = (HttpURLConnection) new URL(url).openConnection();
					c.setConnectTimeout(8000);
					c.setReadTimeout(8000);
					c.setRequestProperty("Accept", "application/json");
					if (c.getResponseCode() != 200)
						return;
					ByteArrayOutputStream bo = new ByteArrayOutputStream();
					try (InputStream is = c.getInputStream()) {
						byte[] buf = new byte[4096];
						int n;
						while ((n = is.read(buf)) > 0)
							bo.write(buf, 0, n);
					}
					String json = new String(bo.toByteArray(), StandardCharsets.UTF_8);
					new JSONObject(json); // only a JSON object is cached
					PrefStore.writeString(PrefStore.getPrefs(app), CACHE_KEY, json);
				} catch (Throwable ignore) {
				} finally {
					try {
						if (c != null)
							c.disconnect();
					} catch (Throwable ignore) {
					}
				}
			}
		}).start();
	}

	private static JSONObject cached(Context ctx) {
		try {
			SharedPreferences prefs = PrefStore.getPrefs(ctx);
			String json = PrefStore.readString(prefs, CACHE_KEY);
			if (json == null || json.trim().isEmpty())
				return new JSONObject();
			return new JSONObject(json);
		} catch (Throwable t) {
			return new JSONObject();
		}
	}

	private static String text(Context ctx, String key) {
		JSONObject j = cached(ctx);
		return j.isNull(key) ? "" : j.optString(key, "").trim();
	}

	/** True when a brand is cached. */
	public static boolean has(Context ctx) {
		return cached(ctx).length() > 0;
	}

	public static String name(Context ctx, String def) {
		String n = text(ctx, "name");
		return n.isEmpty() ? def : n;
	}

	/** The brand colour ("#RRGGBB"), or def when none is set or it does not parse. */
	public static int color(Context ctx, int def) {
		String c = text(ctx, "color");
		if (c.isEmpty())
			return def;
		try {
			return Color.parseColor(c);
		} catch (Throwable t) {
			return def;
		}
	}

	/** The brand's support numbers as text, "" when none. */
	public static String support(Context ctx) {
		return text(ctx, "support");
	}

	public static String apiBase(Context ctx, String def) {
		String b = text(ctx, "api_base");
		return b.isEmpty() ? def : b;
	}

	/** The brand's admin id, 1 when absent. */
	public static int adminId(Context ctx) {
		return cached(ctx).optInt("admin_id", 1);
	}

	/** Paints the status bar in the brand colour when one is set. */
	public static void tintStatusBar(Activity activity) {
		int c = color(activity, 0);
		if (c == 0)
			return;
		try {
			activity.getWindow().setStatusBarColor(c);
		} catch (Throwable ignore) {
		}
	}
}
