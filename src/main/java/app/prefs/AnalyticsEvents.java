/*
 * Sends app funnel events to Firebase Analytics through static helpers. Each helper builds a
 * Bundle of optional parameters and passes it to logEvent, which looks up the Firebase instance on
 * every call and drops the event if that lookup or the send throws. Null string arguments and
 * non-positive amounts are left out of the bundle rather than sent as empty values. Some helpers
 * also call resolveTracker, which reads and settles the static opt-in state under the class lock.
 */
package app.prefs;

import tracking.EventTracker;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public abstract class AnalyticsEvents {

    private static Boolean analyticsOptIn;   // resolved tri-state
    private static EventTracker analyticsTracker;

    /**
     * Passes the application context. Any throwable during lookup yields null, and logEvent treats
     * that as nothing to send.
     */
    private static FirebaseAnalytics getAnalytics(Context ctx) {
        try { return FirebaseAnalytics.getInstance(ctx.getApplicationContext()); }
        catch (Throwable t) { return null; }  // Firebase missing/uninitialised — drop
    }

    private static void logEvent(Context ctx, String name, Bundle params) {
        try {
            FirebaseAnalytics a = getAnalytics(ctx);
            if (a != null) a.logEvent(name, params);
        } catch (Throwable ignored) { }
    }

    // Returns the tracker when enabled, else null.
    private static synchronized EventTracker resolveTracker(Context ctx) {
        // A null opt-in is resolved to FALSE on the first call. After that, null is returned until
        // analyticsOptIn holds TRUE; from then on the stored tracker is returned, and it may
        // itself be null.
        if (analyticsOptIn == null) {
            analyticsOptIn = Boolean.FALSE;
        }
        if (!Boolean.TRUE.equals(analyticsOptIn)) return null;
        return analyticsTracker;
    }

    // ── Firebase Analytics convention events ─────────────────────────────

    public static void logLogin(Context ctx, String method) {
        Bundle b = new Bundle();
        if (method != null) b.putString(FirebaseAnalytics.Param.METHOD, method);
        logEvent(ctx, FirebaseAnalytics.Event.LOGIN, b);
    }

    public static void logSignUp(Context ctx, String method) {
        Bundle b = new Bundle();
        if (method != null) b.putString(FirebaseAnalytics.Param.METHOD, method);
        logEvent(ctx, FirebaseAnalytics.Event.SIGN_UP, b);
        try {
            resolveTracker(ctx);
        } catch (Throwable ignored) { }
    }

    public static void logPurchase(Context ctx, String itemName, double value) {
        Bundle b = new Bundle();
        // A value of 0 or below omits VALUE, but CURRENCY is still sent as INR. logBeginCheckout
        // differs: it sends the currency only together with a positive value.
        if (value > 0) b.putDouble(FirebaseAnalytics.Param.VALUE, value);
        b.putString(FirebaseAnalytics.Param.CURRENCY, "INR");
        if (itemName != null) b.putString("item", itemName);
        logEvent(ctx, FirebaseAnalytics.Event.PURCHASE, b);
        try {
            resolveTracker(ctx);
        } catch (Throwable ignored) { }
    }

    public static void logBeginCheckout(Context ctx, String itemName, double value) {
        Bundle b = new Bundle();
        if (itemName != null) b.putString("item", itemName);
        if (value > 0) { b.putDouble(FirebaseAnalytics.Param.VALUE, value); b.putString(FirebaseAnalytics.Param.CURRENCY, "INR"); }
        logEvent(ctx, FirebaseAnalytics.Event.BEGIN_CHECKOUT, b);
    }

    // ── Custom funnel events ─────────────────────────────────────────────

    public static void logPlanView(Context ctx, String screen) {
        Bundle b = new Bundle();
        if (screen != null) b.putString("screen", screen);
        logEvent(ctx, "plan_view", b);
        try {
            resolveTracker(ctx);
        } catch (Throwable ignored) { }
    }

    public static void logOtpVerified(Context ctx) {
        // Passes a null bundle, so the event carries no parameters.
        logEvent(ctx, "otp_verified", null);
    }

    public static void logRegisterStart(Context ctx) {
        logEvent(ctx, "register_start", null);
    }
}
