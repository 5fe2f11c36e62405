/*
 * Reports diagnostic events to the server as form-encoded POSTs. log builds the body on the
 * calling thread, adding shop id, device, OS and app version read from PrefStore and the platform.
 * It then starts a new thread for each event, and that thread opens the connection, writes the
 * body and reads the response code. logError and logInfo only fix the level. Every failure while
 * building or sending is swallowed, so callers never see an error and get no result back.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import com.fendeno.emilocker.retailer.data.api.Retrofit_Client;

/**
 * Fire-and-forget diagnostics logger.
 * POSTs form-encoded events to /api/v2/Diag/log on a background thread;
 * network failures are swallowed.
 */
public abstract class DiagLogger {

    /**
     * Every event posts to {API base}Diag/log, with no retry or queue. This base is used when the
     * app has none configured (Retrofit_Client.baseUrl).
     */
    private static final String URL = "https://portal.example/api/v2/";

    /** Log an error event. Does nothing if ctx or event is null. */
    public static void logError(Context ctx, final String event, final String detail) {
        log(ctx, event, "error", detail);
    }

    public static void log(Context ctx, final String event, final String level, final String detail) {
        if (ctx == null || event == null) return;
        // The body is built here, before the thread starts, so preferences and package info are
        // read on the caller's thread and the new thread only does the network work.
        final Context app = ctx.getApplicationContext();
        final String body = buildLogBody(app, event, level, detail);
        new Thread(new Runnable() {
            @Override public void run() { sendLog(body); }
        }).start();
    }

    /** Log an info event. */
    public static void logInfo(Context ctx, String event, String detail) {
        log(ctx, event, "info", detail);
    }

    // On failure, returns whatever was built so far.
    private static String buildLogBody(Context ctx, String event, String level, String detail) {
        StringBuilder b = new StringBuilder();
        try {
            SharedPreferences p = PrefStore.getPrefs(ctx);
            appendParam(b, "event", event);
            appendParam(b, "level", level != null ? level : "info");
            appendParam(b, "role", "retailer");
            appendParam(b, "detail", detail != null ? detail : "");
            // readInt returns 0 when no shop id is stored, so that case is sent as shop_id=0.
            appendParam(b, "shop_id", String.valueOf(PrefStore.readInt(p, PrefStore.shopIdKey)));
            appendParam(b, "device_model", Build.MANUFACTURER + " " + Build.MODEL);
            appendParam(b, "android_ver",
                    Build.VERSION.RELEASE + " (sdk " + Build.VERSION.SDK_INT + ")");
            appendParam(b, "app_version", getAppVersion(ctx));
        } catch (Throwable t) {
        }
        return b.toString();
    }

    private static void appendParam(StringBuilder b, String key, String value) {
        try {
            // The '&' is added only when the builder already has text, so the first pair has none:
            // event x with a null level gives event=x&level=info. Values are URL-encoded as UTF-8,
            // so a space becomes '+'. An encoding exception drops that pair.
            if (b.length() > 0) b.append('&');
            b.append(key).append('=')
             .append(URLEncoder.encode(value != null ? value : "", "UTF-8"));
        } catch (Exception ignored) {
        }
    }

    private static String getAppVersion(Context ctx) {
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (Throwable t) {
            return "";
        }
    }

    private static void sendLog(String body) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(Retrofit_Client.baseUrl(URL) + "Diag/log").openConnection();
            c.setConnectTimeout(8000);
            c.setReadTimeout(8000);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream os = c.getOutputStream();
            os.write(body.getBytes("UTF-8"));
            os.flush();
            os.close();
            // Reading the response code waits for the server's reply; the code itself is not
            // checked.
            c.getResponseCode();
        } catch (Throwable ignored) {
        } finally {
            try { if (c != null) c.disconnect(); } catch (Throwable ignored2) {}
        }
    }
}
