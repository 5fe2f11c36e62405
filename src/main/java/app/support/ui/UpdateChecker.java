/*
 * Decides between a forced and an optional update from integers kept in PrefStore, each compared
 * with the constant 471. checkForUpdate tests the forced case first and, when it holds, replaces
 * the task with UpdateRequiredActivity; otherwise it may show a one-time dialog whose Update
 * button opens the stored download link.
 */
package app.support.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.fendeno.emilocker.coreui.PremiumDialog;
import com.fendeno.emilocker.retailer.ui.activities.UpdateRequiredActivity;

import app.prefs.PrefStore;

/**
 * App update check. A forced update routes to
 * {@link UpdateRequiredActivity}; an optional update shows one dialog
 * per process.
 */
public abstract class UpdateChecker {

    /**
     * Static, so it resets only when the process restarts; it is set before the dialog is shown,
     * so a failed show is not retried.
     */
    private static boolean updateDialogShown = false;

    public static void checkForUpdate(Activity activity) {
        if (activity == null || activity.isFinishing()) return;
        try {
            SharedPreferences prefs = PrefStore.getPrefs(activity);
            int latest = PrefStore.readInt(prefs, PrefStore.forceUpdateLatestKey);
            if (isUpdateRequired(activity)) {
                // Restarting the update screen from itself would loop, so the check stops here.
                if (activity instanceof UpdateRequiredActivity) return;
                Intent intent = new Intent(activity, UpdateRequiredActivity.class);
                // NEW_TASK with CLEAR_TASK removes every other activity in the task, so back
                // cannot return past the update screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                activity.startActivity(intent);
                return;
            }
            if (latest > 471 && !updateDialogShown) {
                updateDialogShown = true;
                showUpdateDialog(activity);
            }
        } catch (Throwable ignored) {
        }
    }

    public static boolean isUpdateRequired(Context context) {
        try {
            SharedPreferences prefs = PrefStore.getPrefs(context);
            int minVersion = PrefStore.readInt(prefs, PrefStore.forceUpdateMinKey);
            // A minimum of 0 or less never forces an update; otherwise it is forced when 471 is
            // below it, e.g. 480 forces and 471 does not. Any failure counts as not required.
            return minVersion > 0 && 471 < minVersion;
        } catch (Throwable t) {
            return false;
        }
    }

    private static void onUpdateConfirmed(
            PremiumDialog dialog, Activity activity) {
        dialog.dismiss();
        openDownloadLink(activity);
    }

    /**
     * Opens the update download URL.
     */
    public static void openDownloadLink(Activity activity) {
        try {
            SharedPreferences prefs = PrefStore.getPrefs(activity);
            String url = PrefStore.readString(prefs, PrefStore.updateUrlKey);
            if (url == null || url.trim().isEmpty()) {
                // A blank stored address falls back to a fixed one; the URL is trimmed before
                // parsing, and a failure to open it, such as no app able to view it, is swallowed.
                url = "https://portal.example/retailer.apk";
            }
            if (!url.trim().isEmpty()) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.trim()));
                activity.startActivity(intent);
            }
        } catch (Throwable ignored) {
        }
    }

    private static void showUpdateDialog(Activity activity) {
        SharedPreferences prefs = PrefStore.getPrefs(activity);
        String message = PrefStore.readString(prefs, PrefStore.updateMessageKey);
        // A blank stored message falls back to built-in text.
        if (message == null || message.trim().isEmpty()) {
            message = "A new version is available. Update for the latest features and fixes.";
        }

        PremiumDialog dialog = new PremiumDialog(activity)
                .icon("⬆️")
                .title("Update available")
                .subtitle(message);

        dialog.primary("Update", () -> onUpdateConfirmed(dialog, activity))
                .secondary("Later", null)
                .show();
    }
}
