/*
 * Robolectric tests for MpinActivity's set, verify and reset flows, and for the PIN gate that
 * AccountActivity applies after the app goes to the background. Each test starts an ApiStandIn
 * server and seeds a session through TestShop.signIn. It then checks the PIN saved in PrefStore,
 * the unlocked flag, and the PIN the server holds. Helpers open the screen with a mode extra, type
 * and confirm a PIN, read the status message, and fill the reset dialog by collecting its
 * EditTexts in layout order.
 */
package com.fendeno.emilocker.retailer.ui.activities;

import com.fendeno.emilocker.retailer.TestShop;

import static com.fendeno.emilocker.retailer.TestShop.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.fendeno.emilocker.retailer.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.prefs.PrefStore;
import standin.ApiStandIn;

@RunWith(RobolectricTestRunner.class)
public class MpinActivityTest {
    private ApiStandIn standIn;
    private SharedPreferences prefs;

    @Before
    public void signIn() {
        standIn = TestShop.startStandIn();
        prefs = PrefStore.getPrefs(RuntimeEnvironment.getApplication());
        // The session is seeded before any screen opens, so server calls made from these screens
        // carry it.
        TestShop.signIn(prefs);
    }

    @After
    public void stop() {
        standIn.stop();
    }


    private static MpinActivity open(String mode) {
        // The mode travels as the "mode" string extra; the reset test passes null to open the
        // screen with no mode.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MpinActivity.class).putExtra("mode", mode);
        return Robolectric.buildActivity(MpinActivity.class, i).setup().get();
    }

    private static void enter(MpinActivity a, String pin, String confirm) {
        ((EditText) a.findViewById(R.id.et_pin)).setText(pin);
        // A null confirm leaves the confirm field untouched, as in VERIFY mode, where only one PIN
        // is typed.
        if (confirm != null) ((EditText) a.findViewById(R.id.et_confirm)).setText(confirm);
        a.findViewById(R.id.btn_confirm).performClick();
    }

    private static String msg(MpinActivity a) {
        return ((TextView) a.findViewById(R.id.tv_msg)).getText().toString();
    }

    private static void edits(View v, List<EditText> out) {
        // Pre-order depth-first walk, so EditTexts are collected in layout order; reset relies on
        // index 0 being the password field and index 1 the new PIN.
        if (v instanceof EditText) out.add((EditText) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) edits(((ViewGroup) v).getChildAt(i), out);
    }

    /** Opens "Forgot MPIN", fills password and new PIN and presses Reset. */
    private static void reset(MpinActivity a, String password, String pin) {
        a.findViewById(R.id.tv_reset).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        List<EditText> in = new ArrayList<>();
        edits(d.getWindow().getDecorView(), in);
        in.get(0).setText(password);
        in.get(1).setText(pin);
        // Presses the dialog button labelled "Reset" through the shared tap helper.
        AccountActivityTest.tap("Reset");
    }

    @Test
    public void setMpinStoresItHereAndOnTheServer() {
        MpinActivity a = open("SET");
        // "1234" against "1243" must show the mismatch message and leave the stored MPIN empty.
        enter(a, "1234", "1243");
        assertEquals("PINs don't match", msg(a));
        assertEquals("", PrefStore.readString(prefs, PrefStore.mpinKey));

        enter(a, "1234", "1234");
        // The local PIN and the unlocked flag are written during the click, but the server copy
        // arrives asynchronously, hence the wait below.
        assertEquals("1234", PrefStore.readString(prefs, PrefStore.mpinKey));
        assertEquals("1", PrefStore.readString(prefs, PrefStore.mpinUnlockedKey));
        assertTrue(a.isFinishing());
        waitFor(() -> "1234".equals(standIn.shop.mpin));
    }

    @Test
    public void unlockRefusesAWrongPinAndPassesTheRightOne() {
        PrefStore.writeString(prefs, PrefStore.mpinKey, "1234");
        MpinActivity a = open("VERIFY");
        // A wrong PIN clears the field and keeps the screen open for another try.
        enter(a, "9999", null);
        assertEquals("Wrong MPIN, try again", msg(a));
        assertEquals("", ((EditText) a.findViewById(R.id.et_pin)).getText().toString());
        assertFalse(a.isFinishing());

        enter(a, "1234", null);
        assertTrue(a.isFinishing());
        assertEquals("1", PrefStore.readString(prefs, PrefStore.mpinUnlockedKey));
    }

    @Test
    public void resetNeedsTheAccountPassword() {
        PrefStore.writeString(prefs, PrefStore.mpinKey, "1234");
        MpinActivity a = open(null);
        reset(a, "wrong", "5678");
        // A wrong account password produces only a toast; the stored PIN and the screen stay as
        // they were.
        waitFor(() -> "Wrong password".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("1234", PrefStore.readString(prefs, PrefStore.mpinKey));
        assertFalse(a.isFinishing());

        // This password matches the seeded shop's, so the reset goes through both locally and on
        // the server.
        reset(a, "retailer123", "5678");
        waitFor(a::isFinishing);
        assertEquals("5678", PrefStore.readString(prefs, PrefStore.mpinKey));
        assertEquals("5678", standIn.shop.mpin);
    }

    @Test
    public void comingBackFromTheBackgroundAsksForTheMpin() {
        PrefStore.writeString(prefs, PrefStore.mpinKey, "1234");
        PrefStore.writeString(prefs, PrefStore.mpinUnlockedKey, "1");
        ActivityController<AccountActivity> c = Robolectric.buildActivity(AccountActivity.class).setup();
        // With the unlocked flag already "1", the first display starts no gate.
        assertNull(shadowOf(c.get()).getNextStartedActivity());
        c.recreate();   // a rotation stops and restarts the screen without leaving the app
        assertEquals("1", PrefStore.readString(prefs, PrefStore.mpinUnlockedKey));
        assertNull(shadowOf(c.get()).getNextStartedActivity());

        // Stopping the only visible screen counts as going to the background and clears the
        // unlocked flag. The next resume then launches MpinActivity in VERIFY mode.
        c.pause().stop();   // the app's last visible screen: the app went to the background
        assertEquals("", PrefStore.readString(prefs, PrefStore.mpinUnlockedKey));
        c.restart().resume();
        Intent gate = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(MpinActivity.class.getName(), gate.getComponent().getClassName());
        assertEquals("VERIFY", gate.getStringExtra("mode"));
    }
}
