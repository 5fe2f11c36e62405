/*
 * Shows session dialogs on an activity: a plain notice, a blocking "signed in elsewhere" prompt
 * that ends the session, and a loader factory. The notice path checks that the activity is still
 * alive and moves to the UI thread before building the dialog, falling back to a toast if that
 * fails. The sign-out path clears stored preferences and restarts at the login screen on a fresh
 * task.
 */
package app.support.ui;

import android.app.Activity;
import android.content.Intent;

import com.fendeno.emilocker.coreui.AppLoader;
import com.fendeno.emilocker.coreui.BrandUi;
import com.fendeno.emilocker.coreui.PremiumDialog;
import com.fendeno.emilocker.retailer.R;
import com.fendeno.emilocker.retailer.ui.activities.LoginActivity;

import app.prefs.PrefStore;

/**
 * System dialogs — session conflict and notices.
 */
public abstract class SessionDialogs {
    public static void showNotice(Activity ctx, String message) {
        // A finishing or destroyed activity cannot host a dialog, so the notice is silently
        // dropped.
        if (ctx == null || ctx.isFinishing() || ctx.isDestroyed()) return;
        ctx.runOnUiThread(() -> showNoticeDialog(ctx, message));
    }

    public static void showSignedInElsewhere(Activity ctx) {
        PremiumDialog dialog = new PremiumDialog(ctx)
            .icon("\u26a0\ufe0f")
            .title("Signed in elsewhere")
            .subtitle(ctx.getResources().getString(R.string.signed_in_elsewhere_message));
        // Not cancelable, so back or outside taps cannot dismiss it; Logout is the only way out.
        dialog.raw().setCancelable(false);
        dialog.primary("Logout", () -> logoutAndRedirect(dialog, ctx))
            .show();
    }

    private static void showNoticeDialog(Activity ctx, String message) {
        try {
            PremiumDialog dialog = new PremiumDialog(ctx)
                .icon("\u2139\ufe0f").title("Notice").subtitle(message);
            dialog.primary("OK", dialog::dismiss).show();
        } catch (Throwable ignored) {
            // A null message is shown as an empty toast rather than passed through.
            try { BrandUi.toast(ctx, message == null ? "" : message); }
            catch (Throwable ignored2) { /* last resort — no fallback */ }
        }
    }

    private static void logoutAndRedirect(PremiumDialog dialog, Activity ctx) {
        dialog.dismiss();
        PrefStore.clearPrefs(ctx);
        Intent i = new Intent(ctx, LoginActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        ctx.startActivity(i);
        ctx.finish();
    }

    /** Create a loader dialog. */
    public static AppLoader createLoader(Activity ctx, String message) {
        return new AppLoader(ctx, message);
    }
}
