/*
 * Turns a session-expired signal into a single redirect to the login screen. scheduleSessionCheck
 * debounces calls by time and posts handleSessionExpired to the main thread, which shows an error
 * and logs out from the current activity.
 */
package app.prefs;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.fendeno.emilocker.coreui.BrandUi;
import com.fendeno.emilocker.retailer.data.RetailerApp;

import app.support.ui.SupportHelper;

public abstract class SessionExpiryGuard {

    private static volatile long lastRedirectMillis = 0;
    private static final long DEBOUNCE_MS = 8_000;

    /**
     * Posts a session-expired redirect to the main thread, debounced so that
     * calls within 8 seconds of the last one are ignored.
     */
    public static void scheduleSessionCheck() {
        long now = System.currentTimeMillis();
        if (now - lastRedirectMillis < DEBOUNCE_MS) return;
        // The time is recorded when the check is scheduled, so even a redirect skipped on an auth
        // screen starts an 8 s window. Calls at 0 and 5000 ms post once; a call at 9000 ms posts
        // again.
        lastRedirectMillis = now;

        Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            @Override public void run() {
                handleSessionExpired();
            }
        });
    }

    private static void handleSessionExpired() {
        try {
            Activity act = RetailerApp.currentActivity();
            // With no activity, or one that is already finishing, there is nothing to redirect
            // from.
            if (act == null || act.isFinishing()) return;

            String simpleName = act.getClass().getSimpleName();
            // Auth flow screens are not redirected.
            if (simpleName.equals("LoginActivity") || simpleName.equals("SplashActivity")
                    || simpleName.equals("RegisterActivity") || simpleName.equals("MpinActivity")) {
                return;
            }

            try { BrandUi.error(act, "Session expired. Please log in again."); }
            catch (Throwable ignored) { }

            SupportHelper.logoutToLogin(act);
        } catch (Throwable ignored) {
        }
    }
}
