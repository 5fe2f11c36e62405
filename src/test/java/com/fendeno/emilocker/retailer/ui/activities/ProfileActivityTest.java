/*
 * Robolectric tests for ProfileActivity, its password and signature dialogs, and
 * ChangePasswordActivity, run against an ApiStandIn server after TestShop.signIn seeds a session.
 * The tests check that the fields load, that validation on the device stops requests before they
 * are sent, and what values the server records. They also check the toasts shown and the return to
 * login after a password change. Helpers read a TextView's text, find the first view of a given
 * type depth-first, and reach the latest dialog's root view.
 */
package com.fendeno.emilocker.retailer.ui.activities;

import com.fendeno.emilocker.retailer.TestShop;

import static com.fendeno.emilocker.retailer.ui.activities.AccountActivityTest.tap;
import static com.fendeno.emilocker.retailer.TestShop.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.fendeno.emilocker.coreui.SignaturePadView;
import com.fendeno.emilocker.retailer.R;
import com.google.android.material.textfield.TextInputLayout;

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
public class ProfileActivityTest {
    private ApiStandIn standIn;
    private SharedPreferences prefs;

    @Before
    public void signIn() {
        standIn = TestShop.startStandIn();
        prefs = PrefStore.getPrefs(RuntimeEnvironment.getApplication());
        TestShop.signIn(prefs);
        // Copies the shop's mobile number into prefs before any screen reads the session.
        PrefStore.writeString(prefs, PrefStore.mobileNumberKey, standIn.shop.mobile);
    }

    @After
    public void stop() {
        standIn.stop();
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Pre-order depth-first search: v itself is returned if it matches, otherwise the first match
     * among its descendants, or null if there is none.
     */
    private static <T> T first(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T f = first(((ViewGroup) v).getChildAt(i), type);
                if (f != null) return f;
            }
        return null;
    }

    private static View dialogRoot() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /**
     * The retailer name field being filled marks the profile reply as applied, so the tests that
     * follow see the loaded values.
     */
    private ProfileActivity openLoaded() {
        ProfileActivity p = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        waitFor(() -> "Ravi Kumar".equals(text(p, R.id.edRetailerName)));
        return p;
    }

    @Test
    public void profileLoadsAndUpdatesWithBothNamesRequired() {
        ProfileActivity p = openLoaded();
        assertEquals("Ravi Mobiles", text(p, R.id.edShop_name));
        assertEquals("12 Market Road, Pune", text(p, R.id.edAddress));
        assertEquals("9876543210", text(p, R.id.edMobile));

        ((EditText) p.findViewById(R.id.edShop_name)).setText(" ");
        p.findViewById(R.id.btnSave).performClick();
        assertEquals("Store name and retailer name are required", ShadowToast.getTextOfLatestToast());
        assertNull(standIn.last("Retailer/updateProfile"));

        ((EditText) p.findViewById(R.id.edShop_name)).setText("Ravi Phones");
        ((EditText) p.findViewById(R.id.edRetailerName)).setText("Ravi K");
        p.findViewById(R.id.btnSave).performClick();
        waitFor(() -> "Profile updated ✓".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Ravi Phones", standIn.shop.shopName);
        assertEquals("Ravi K", PrefStore.readString(prefs, PrefStore.userNameKey));
        assertEquals("ravi@upi", standIn.account.upiId);   // the loaded UPI id is resent
    }

    @Test
    public void aProfileTheServerFailsToGiveEndsTheLoader() {
        // Every profile read is answered with status 500 and no body.
        standIn.on("Retailer/getProfile", r -> ApiStandIn.status(500, null));
        Robolectric.buildActivity(ProfileActivity.class).setup();   // the loader shows while it asks
        // The latest dialog is the loader; the test passes once a failed reply hides it.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void passwordNeedsSixCharacters() {
        ProfileActivity p = openLoaded();
        p.findViewById(R.id.btnPasswordLink).performClick();
        // "abc12" is 5 characters, so the error appears on the TextInputLayout and the dialog
        // stays open; "abc123" reaches 6 and is saved on the server.
        first(dialogRoot(), EditText.class).setText("abc12");
        tap("Save");
        assertEquals("At least 6 characters", first(dialogRoot(), TextInputLayout.class).getError().toString());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        first(dialogRoot(), EditText.class).setText("abc123");
        tap("Save");
        waitFor(() -> "Password saved ✓".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("abc123", standIn.shop.password);
    }

    @Test
    public void drawnSignatureIsSavedAndShown() {
        ProfileActivity p = openLoaded();
        p.findViewById(R.id.btnSignature).performClick();
        // Runs queued main-looper work so the signature dialog is showing before its Save button
        // is tapped.
        shadowOf(Looper.getMainLooper()).idle();
        // Saving an empty pad is refused with a toast.
        tap("Save");
        assertEquals("Please sign to continue", ShadowToast.getTextOfLatestToast());

        SignaturePadView pad = first(dialogRoot(), SignaturePadView.class);
        // A down, move and up sequence from (10,10) to (60,40) over 90 ms gives the pad one
        // stroke, so the next Save has a drawing to send.
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 60, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, 60, 40, 0));
        tap("Save");
        waitFor(() -> "Signature saved ✓".equals(ShadowToast.getTextOfLatestToast()));
        // The server receives the drawing as a PNG data URL, and the profile then shows the
        // signature image.
        assertTrue(standIn.account.signature.startsWith("data:image/png;base64,"));
        assertEquals(View.VISIBLE, p.findViewById(R.id.imgSignature).getVisibility());
    }

    @Test
    public void changePasswordChecksItsFieldsAndTheOldPassword() {
        ChangePasswordActivity c = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        EditText old = c.findViewById(R.id.edit_text_old_password);
        EditText neu = c.findViewById(R.id.edit_text_new_password);
        EditText confirm = c.findViewById(R.id.edit_text_confirm_password);
        old.setText("retailer123");
        neu.setText("New@1234");
        confirm.setText("New@1235");
        c.findViewById(R.id.text_view_submit).performClick();
        // A confirmation that differs from the new password puts the mismatch error on the confirm
        // field.
        assertEquals(c.getString(R.string.password_does_not_match), confirm.getError().toString());
        neu.setText("newpass1");
        confirm.setText("newpass1");
        c.findViewById(R.id.text_view_submit).performClick();
        // "newpass1" matches its confirmation but still earns an error on the new-password field,
        // and no change request has been sent.
        assertTrue(neu.getError() != null);
        assertNull(standIn.last("Retailer/changePassword"));

        old.setText("wrong");
        neu.setText("New@1234");
        confirm.setText("New@1234");
        c.findViewById(R.id.text_view_submit).performClick();
        // A wrong old password does reach the server; its reply appears in a dialog, and the
        // stored password stays the same.
        waitFor(() -> AccountActivityTest.find(dialogRoot(), "Old password is wrong") != null);
        assertEquals("retailer123", standIn.shop.password);
    }

    @Test
    public void changedPasswordSendsTheRetailerBackToLogin() {
        ChangePasswordActivity c = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        ((EditText) c.findViewById(R.id.edit_text_old_password)).setText("retailer123");
        ((EditText) c.findViewById(R.id.edit_text_new_password)).setText("New@1234");
        ((EditText) c.findViewById(R.id.edit_text_confirm_password)).setText("New@1234");
        c.findViewById(R.id.text_view_submit).performClick();
        waitFor(c::isFinishing);
        assertEquals("New@1234", standIn.shop.password);
        Intent login = shadowOf(c).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // After a successful change, login opens with FLAG_ACTIVITY_CLEAR_TASK and the shop id
        // reads back as 0, showing the session was cleared.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertEquals(0, PrefStore.readInt(prefs, PrefStore.shopIdKey));
    }
}
