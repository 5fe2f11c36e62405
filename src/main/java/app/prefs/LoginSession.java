/*
 * Persists the fields of a logged-in user into the shared PrefStore file and moves the user on to
 * the dashboard. saveLogin writes the user, shop and token keys. goToDashboard starts
 * DashboardActivity and closes the calling screen.
 */
package app.prefs;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import com.fendeno.emilocker.retailer.data.models.LoginModel;
import com.fendeno.emilocker.retailer.ui.activities.DashboardActivity;

public abstract class LoginSession {

    private static String orEmpty(String str) { return str == null ? "" : str; }

    /** Stores the logged-in user's fields and login token. */
    public static void saveLogin(Activity act, LoginModel model, String bearer) {
       SharedPreferences pref = PrefStore.getPrefs(act);
        // writeBoolean commits synchronously, so the login flag reaches storage before the later
        // writes, which use apply.
        PrefStore.writeBoolean(pref, PrefStore.userLoginKey, true);
        // A null part becomes empty, so a missing last name leaves a trailing space after the
        // first name.
        PrefStore.writeString(pref, PrefStore.userNameKey,
                orEmpty(model.getFirstName()) + " " + orEmpty(model.getLastName()));
        PrefStore.writeString(pref, PrefStore.shopNameKey, orEmpty(model.getShopName()));
        PrefStore.writeString(pref, PrefStore.mobileNumberKey, orEmpty(model.getMobile()));
        PrefStore.writeString(pref, PrefStore.loginKeyPrefKey, orEmpty(model.getLoginKey()));
        // A non-numeric id throws here and leaves any previously stored shop id unchanged.
        try { PrefStore.writeInt(pref, PrefStore.shopIdKey, Integer.parseInt(model.getId())); }
        catch (Exception e) { /* id may be non-numeric; tolerate */ }
        PrefStore.writeString(pref, PrefStore.affiliateIdKey, orEmpty(model.getaffilicant_id()));
        PrefStore.writeString(pref, PrefStore.bypassMailKey, orEmpty(model.getbypass_mail()));
        PrefStore.writeString(pref, PrefStore.emailKey, orEmpty(model.getEmail()));
        // Prefer the given token; fall back to the model's login token.
        String token = (bearer != null && !bearer.trim().isEmpty()) ? bearer : orEmpty(model.getLogin_token());
        PrefStore.writeString(pref, PrefStore.loginTokenKey, token);
        // These three writes skip orEmpty, and a null value given to putString removes the key
        // instead of storing an empty string.
        PrefStore.writeString(pref, PrefStore.mpinKey, model.getMpin());
        PrefStore.writeString(pref, PrefStore.showReleaseKey, model.getShow_release());
        PrefStore.writeString(pref, PrefStore.profileImageKey, model.getProfile_image());
    }

    public static void goToDashboard(Activity act) {
        Intent i = new Intent(act, DashboardActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // If a dashboard is already in the task, CLEAR_TOP closes the activities above it;
        // finish() then drops the calling screen.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        act.startActivity(i);
        act.finish();
    }
}
