/*
 * Robolectric tests for AccountActivity against the ApiStandIn server. @Before starts the server
 * through TestShop and writes a signed-in session plus the seeded shop's mobile number into the
 * app prefs. Only then does it build the activity, so creation sees that session; @After stops the
 * server. Tests click rows by id and act on dialogs through find and tap. They use waitFor until
 * replies land on the main looper, then check prefs, started intents, toasts and the state the
 * server recorded.
 */
package com.fendeno.emilocker.retailer.ui.activities;

import com.fendeno.emilocker.retailer.TestShop;

import static com.fendeno.emilocker.retailer.TestShop.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.fendeno.emilocker.retailer.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.prefs.PrefStore;
import standin.ApiStandIn;

@RunWith(RobolectricTestRunner.class)
public class AccountActivityTest {
    private ApiStandIn standIn;
    private SharedPreferences prefs;
    private AccountActivity account;

    @Before
    public void signIn() {
        standIn = TestShop.startStandIn();
        prefs = PrefStore.getPrefs(RuntimeEnvironment.getApplication());
        TestShop.signIn(prefs);
        // Written before the activity is built, alongside the session TestShop.signIn sets.
        PrefStore.writeString(prefs, PrefStore.mobileNumberKey, standIn.shop.mobile);
        account = Robolectric.buildActivity(AccountActivity.class).setup().get();
    }

    @After
    public void stop() {
        standIn.stop();
    }

    /** The first view under v showing this text, or null. */
    static View find(View v, String text) {
        // contentEquals compares the CharSequence directly. It also matches an EditText's current
        // contents, which is how the UPI field is found by its loaded value.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        return null;
    }

    /** Clicks the label in the latest dialog (a choice row takes the click on its row). */
    static void tap(String label) {
        // Searches only the most recent dialog. If the label is absent, find returns null and the
        // climb below fails.
        View v = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), label);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }

    private Intent nextStarted() {
        // Each call takes the next queued started intent, so consecutive calls see successive
        // launches.
        return shadowOf(account).getNextStartedActivity();
    }

    @Test
    public void signOutClearsTheSessionAndOpensLogin() {
        account.findViewById(R.id.rowSignOut).performClick();
        // Sign-out clears the login flag, and the shop id reads back as 0.
        assertFalse(PrefStore.readBoolean(prefs, PrefStore.userLoginKey));
        assertEquals(0, PrefStore.readInt(prefs, PrefStore.shopIdKey));
        Intent login = nextStarted();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);   // Back can't reach the signed-in screens
        assertTrue(account.isFinishing());
    }

    @Test
    public void appLockSetsUpAPinOrDisablesIt() {
        account.findViewById(R.id.rowAppLock).performClick();   // no PIN yet: straight to set-up
        assertEquals("SET", nextStarted().getStringExtra("mode"));

        // A PIN in both the prefs and the server makes the row offer choices instead of going
        // straight to set-up.
        PrefStore.writeString(prefs, PrefStore.mpinKey, "1234");
        standIn.shop.mpin = "1234";
        account.findViewById(R.id.rowAppLock).performClick();
        tap("Disable app lock");
        // The first tap picks the choice and the second confirms in the dialog it opens.
        tap("Disable");
        assertEquals("", PrefStore.readString(prefs, PrefStore.mpinKey));
        // Disabling both empties the PIN and marks the lock as unlocked with "1".
        assertEquals("1", PrefStore.readString(prefs, PrefStore.mpinUnlockedKey));
        // The server clears its copy only when the async request arrives, so this waits for it.
        waitFor(() -> standIn.shop.mpin.isEmpty());
    }

    @Test
    public void upiEditorLoadsTheSavedUpiAndSavesTheNewOne() {
        account.findViewById(R.id.rowUpi).performClick();
        // The editor fills in the saved UPI only after the profile loads, so this waits until a
        // dialog shows that value.
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "ravi@upi") != null);
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) find(d.getWindow().getDecorView(), "ravi@upi")).setText(" new@upi ");
        tap("Save");
        waitFor(() -> "UPI saved".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("new@upi", standIn.account.upiId);
        assertEquals("Ravi Kumar", standIn.shop.name);   // the rest of the profile is resent as loaded
        assertEquals("Ravi Mobiles", standIn.shop.shopName);

        // A save the server refuses is not reported as saved.
        standIn.on("Retailer/updateProfile", r -> ApiStandIn.code(406, "Invalid UPI"));
        account.findViewById(R.id.rowUpi).performClick();
        waitFor(() -> find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "new@upi") != null);
        tap("Save");
        // A refused save must give the failure toast, not the saved one.
        waitFor(() -> "Save failed — try again".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void pickedPhotoIsUploadedAndItsPathKept() throws Exception {
        // A real 40x40 PNG in the cache directory serves as the picked photo.
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "me.png");
        try (FileOutputStream os = new FileOutputStream(png)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        account.findViewById(R.id.avatarContainer).performClick();
        // Tapping the avatar starts a chooser for a result. The test answers it with the file's
        // URI as if it had been picked.
        Intent chooser = shadowOf(account).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(account).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));

        waitFor(() -> "Photo updated ✓".equals(ShadowToast.getTextOfLatestToast()));
        // The upload request carried a non-empty image part.
        assertTrue(standIn.last("Retailer/updateProfilePhoto").param("image").length() > 0);
        // The path the server stored for the photo is kept in prefs under profileImageKey.
        assertEquals(standIn.account.profileImage, PrefStore.readString(prefs, PrefStore.profileImageKey));
        assertEquals(View.VISIBLE, account.findViewById(R.id.imgAvatar).getVisibility());
    }
}
