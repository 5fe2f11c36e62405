/*
 * Checks how SplashActivity chooses its next screen from stored preferences, and the forced-update
 * screen it can lead to. route launches Splash, requires that it is finishing, and returns the
 * intent it started. The priority traced here runs from update required, to approval pending, to
 * the dashboard when logged in, and otherwise to login. Each step sets one more value on the same
 * preferences, so the screen with higher priority must win.
 */
package com.fendeno.emilocker.retailer.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.fendeno.emilocker.retailer.R;

import app.prefs.PrefStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    /**
     * The same store Splash reads, so the values written here decide its route.
     */
    private final SharedPreferences prefs = PrefStore.getPrefs(RuntimeEnvironment.getApplication());

    /** Launches Splash and returns the screen it started; Splash itself must be finishing. */
    private static Intent route() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity();
    }

    private static void assertRoute(Class<?> expected) {
        assertEquals(expected.getName(), route().getComponent().getClassName());
    }

    @Test
    public void routesByStoredStateInPriorityOrder() {
        // 471 is this app's own version: no forced update.
        PrefStore.writeInt(prefs, PrefStore.forceUpdateMinKey, 471);
        assertRoute(LoginActivity.class);
        // With the login flag set, the dashboard replaces login.
        PrefStore.writeBoolean(prefs, PrefStore.userLoginKey, true);
        assertRoute(DashboardActivity.class);
        // Approval pending now outranks the login flag set just before it.
        PrefStore.writeBoolean(prefs, PrefStore.approvalPendingKey, true);
        assertRoute(ApprovalPendingActivity.class);
        // 472 is above the app's version, so the update screen wins even with both flags still
        // set.
        PrefStore.writeInt(prefs, PrefStore.forceUpdateMinKey, 472);
        assertRoute(UpdateRequiredActivity.class);
    }

    @Test
    public void forcedUpdateShowsMessageAndUpdateOpensStoredUrl() {
        PrefStore.writeInt(prefs, PrefStore.forceUpdateMinKey, 480);
        PrefStore.writeString(prefs, PrefStore.updateMessageKey, "Version 4.8 is required");
        PrefStore.writeString(prefs, PrefStore.updateUrlKey, "https://downloads.example/retailer-480.apk");
        // A minimum of 480 forces the update route, and the started intent is reused to open the
        // update screen.
        Intent next = route();

        UpdateRequiredActivity screen = Robolectric.buildActivity(UpdateRequiredActivity.class, next).setup().get();
        assertEquals("Version 4.8 is required",
                ((TextView) screen.findViewById(R.id.update_message)).getText().toString());
        screen.findViewById(R.id.btn_update).performClick();
        Intent view = shadowOf(screen).getNextStartedActivity();
        // Update opens the stored URL with a view intent instead of an in-app screen.
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://downloads.example/retailer-480.apk", view.getDataString());

        // Back leaves the app rather than getting past the screen.
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }
}
