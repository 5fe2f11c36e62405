/*
 * Drives the retailer sign-up form and the OTP screen under Robolectric against an ApiStandIn
 * server, which start() creates before each test and stop() shuts down after it. Helpers type into
 * fields, read field errors, pick spinner positions and search shown dialogs for text. waitFor
 * pumps the main looper and also sleeps, so that replies arriving on another thread can post their
 * callbacks. The tests check the exact form the server received, the intents each screen starts,
 * and the preferences written after OTP verification. They also check that invalid input is
 * refused before any request is sent.
 */
package com.fendeno.emilocker.retailer.ui.activities;

import com.fendeno.emilocker.retailer.TestShop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.fendeno.emilocker.retailer.R;

import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.prefs.PrefStore;
import standin.ApiStandIn;

/** Sign-up (RegisterActivity) and the OTP screen it leads to (OtpVerifyActivity), against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {
    /**
     * Created fresh for each test; its recorded requests (read through last) and its seeded
     * account and shop are what the assertions compare against.
     */
    private ApiStandIn standIn;
    /**
     * The same preference store the activities read and write, so a test can seed the push token
     * and the source before the form opens.
     */
    private SharedPreferences prefs;

    @Before
    public void start() {
        standIn = TestShop.startStandIn();
        prefs = PrefStore.getPrefs(RuntimeEnvironment.getApplication());
    }

    @After
    public void stop() {
        standIn.stop();
    }

    /**
     * Polls at most 250 rounds. Each round advances the main looper by 20 ms of clock and then
     * sleeps 20 ms of real time, so the wait lasts about 5 seconds. Both steps are needed: replies
     * come from another thread and only take effect once their posted callbacks run on the looper.
     */
    private static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        // Checked once more after the loop, so a condition that first holds on the final round
        // still passes; otherwise the assertion fails with "timed out".
        assertTrue("timed out", done.getAsBoolean());
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Answers null when the field has no error, so assertEquals and assertNull can compare a
     * missing error directly.
     */
    private static String error(Activity a, int id) {
        CharSequence e = ((EditText) a.findViewById(id)).getError();
        return e == null ? null : e.toString();
    }

    /**
     * Only dialogs still showing are searched, so a dismissed notice with the same text does not
     * end a wait.
     */
    private static boolean noticeShows(String text) {
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && shows(d.getWindow().getDecorView(), text)) return true;
        return false;
    }

    /**
     * Depth-first walk of the view tree that matches a substring of any TextView's text, so
     * message text and button labels both count.
     */
    private static boolean shows(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    /**
     * Spinner items come from a network load, so this first waits until the adapter holds more
     * than position entries. It then idles 50 ms so the selection listener runs; for the state
     * spinner, that listener triggers the city reload.
     */
    private static void select(Spinner s, int position) {
        waitFor(() -> s.getCount() > position);
        s.setSelection(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Opens the form, fills every field and picks Gujarat / Surat. */
    private RegisterActivity filledForm() {
        RegisterActivity a = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // Each key is the suffix of a view id and is resolved at runtime as et_ plus the key.
        // getIdentifier answers 0 for a name with no matching id, findViewById then gives null,
        // and setText fails on it.
        String[][] fields = {{"first_name", "Asha"}, {"last_name", "Patel"}, {"email", "asha@shop.example"},
                {"mobile", "9123456780"}, {"address", "4 Ring Road"}, {"pincode", "395003"},
                {"gst_no", "24ABCDE1234F1Z5"}, {"reg_password", "secret1"}, {"shop_name", "Asha Mobiles"},
                {"gumasta", "GUM-778"}, {"referral_code", "REF42"}};
        for (String[] f : fields)
            type(a, a.getResources().getIdentifier("et_" + f[0], "id", a.getPackageName()), f[1]);
        // Position 2 in both spinners; the registration test expects these picks to reach the
        // server as state_id 2 and city_id 22.
        select(a.findViewById(R.id.sp_state), 2);
        select(a.findViewById(R.id.sp_city), 2);
        return a;
    }

    @Test
    public void newRetailerRegistersVerifiesOtpAndReachesDashboard() {
        // Seeded before the form opens; the submitted form must carry these values as token and
        // utm_source.
        PrefStore.writeString(prefs, PrefStore.fcmTokenKey, "fcm-new");
        PrefStore.writeString(prefs, PrefStore.utmSourceKey, "flyer");
        RegisterActivity a = filledForm();
        a.findViewById(R.id.btn_submit_register).performClick();
        // The form finishing is used as the signal that both the registration request and the OTP
        // request have been made.
        waitFor(() -> a.isFinishing());

        Map<String, String> form = standIn.last("Retailer/registerRetailer").form;
        // Fifteen fields are joined in a fixed order, so one assertion shows every mismatch
        // together; String.join writes an absent field as the text null.
        assertEquals("Asha|Patel|asha@shop.example|9123456780|4 Ring Road|22|2|395003|24ABCDE1234F1Z5|secret1|"
                        + "Asha Mobiles|GUM-778|fcm-new|REF42|flyer",
                String.join("|", form.get("first_name"), form.get("last_name"), form.get("email"),
                        form.get("mobile"), form.get("address"), form.get("city_id"), form.get("state_id"),
                        form.get("pincode"), form.get("gst_no"), form.get("password"), form.get("shop_name"),
                        form.get("gumasta"), form.get("token"), form.get("referral_code"), form.get("utm_source")));
        assertEquals("9123456780", standIn.last("Auth/retailer/request-otp").param("phone"));
        Intent otp = shadowOf(a).getNextStartedActivity();
        assertEquals(OtpVerifyActivity.class.getName(), otp.getComponent().getClassName());
        assertEquals("9123456780", otp.getStringExtra("phone"));
        // getIntExtra falls back to 0, so a missing ttl extra fails this check instead of passing
        // unnoticed.
        assertEquals(60, otp.getIntExtra("ttl", 0));

        OtpVerifyActivity v = Robolectric.buildActivity(OtpVerifyActivity.class, otp).setup().get();
        // Types the code the server holds for its account, so verification succeeds.
        type(v, R.id.otp_input, standIn.account.otp);
        v.findViewById(R.id.verify_button).performClick();
        waitFor(() -> v.isFinishing());
        android.content.Intent home = shadowOf(v).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), home.getComponent().getClassName());
        // After verification, the shop id and login token from the server's shop are stored in
        // preferences.
        assertEquals(standIn.shop.shopId, PrefStore.readInt(prefs, PrefStore.shopIdKey));
        assertEquals(standIn.shop.loginToken, PrefStore.readString(prefs, PrefStore.loginTokenKey));
        // Not approved yet: the dashboard's first read answers 403 and the approval screen takes over.
        DashboardActivity d = Robolectric.buildActivity(DashboardActivity.class, home).setup().get();
        // peek leaves the intent in the queue, so the next assertion can still take it with
        // getNextStartedActivity.
        waitFor(() -> shadowOf(d).peekNextStartedActivity() != null);
        assertEquals(ApprovalPendingActivity.class.getName(),
                shadowOf(d).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void missingFieldAndShortMobileAreRefusedWithoutRequest() {
        // Every other field stays valid, so the only possible refusal is the blank shop name.
        RegisterActivity a = filledForm();
        type(a, R.id.et_shop_name, "");
        a.findViewById(R.id.btn_submit_register).performClick();
        assertEquals(a.getString(R.string.reg_err_required), error(a, R.id.et_shop_name));

        // Nine digits where ten are needed. The shop name is still blank at this point, so the
        // mobile error is checked on its own field.
        type(a, R.id.et_mobile, "912345678");
        a.findViewById(R.id.btn_submit_register).performClick();
        assertEquals(a.getString(R.string.reg_err_mobile), error(a, R.id.et_mobile));
        // Waits 200 ms of real time, so that a background request would have time to be recorded
        // before the null check.
        try { Thread.sleep(200); } catch (InterruptedException e) { throw new RuntimeException(e); }
        assertNull(standIn.last("Retailer/registerRetailer"));
    }

    @Test
    public void citiesReloadWhenStateChanges() {
        RegisterActivity a = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        Spinner state = a.findViewById(R.id.sp_state), city = a.findViewById(R.id.sp_city);
        select(state, 1);
        // State 1 lists three cities with Pune third; after the switch to state 2, the list must
        // rebuild to four entries.
        waitFor(() -> city.getCount() == 3 && "Pune".equals(city.getItemAtPosition(2)));
        select(state, 2);
        waitFor(() -> city.getCount() == 4 && "Vadodara".equals(city.getItemAtPosition(3)));
        // Reads the latest cities request, showing that the second load asked for state 2 instead
        // of keeping the first list.
        assertEquals(2, standIn.last("geo/cities").intParam("state_id"));
    }

    @Test
    public void otpScreenRefusesShortCodeAndNewAccountWhenSignUpIsOff() {
        // Built directly with phone and ttl extras, so the OTP screen is tested without going
        // through sign-up.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), OtpVerifyActivity.class)
                .putExtra("phone", "9000000001").putExtra("ttl", 60);
        OtpVerifyActivity v = Robolectric.buildActivity(OtpVerifyActivity.class, i).setup().get();
        // Three digits are refused locally: the error is set and no verify request is recorded.
        type(v, R.id.otp_input, "123");
        v.findViewById(R.id.verify_button).performClick();
        assertEquals("Enter the OTP", error(v, R.id.otp_input));
        assertNull(standIn.last("Auth/retailer/verify-otp"));

        // A number the server does not know comes back as a new account; sign-up is off (flag unset).
        standIn.account.otpRequested.add("9000000001");
        // This time the correct code reaches the server, so the refusal that follows comes from
        // the sign-up flag and not from the code.
        type(v, R.id.otp_input, standIn.account.otp);
        v.findViewById(R.id.verify_button).performClick();
        waitFor(() -> noticeShows("Sign-up is disabled"));
        // The screen stays open and the logged-in flag stays false.
        assertFalse(v.isFinishing());
        assertFalse(PrefStore.readBoolean(prefs, PrefStore.userLoginKey));
    }
}
