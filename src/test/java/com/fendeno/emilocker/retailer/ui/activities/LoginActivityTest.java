/*
 * Robolectric tests drive LoginActivity, ApprovalPendingActivity and DashboardActivity against an
 * ApiStandIn server that is started before each test and stopped after it. Each test checks three
 * things: which screen is launched next, which session values land in the PrefStore preferences,
 * and which requests reached the server. Helpers build a filled-in login screen, wait for a given
 * activity to be started, scan the latest dialog's text, and count recorded requests by path. The
 * tests cover password, OTP and Google sign-in, phone validation, OTP resend timing, the approval
 * poll, and the redirect to login after an unauthorized reply.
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
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.fendeno.emilocker.retailer.R;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.google.android.material.tabs.TabLayout;

import java.time.Duration;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.prefs.PrefStore;
import app.prefs.SessionExpiryGuard;
import standin.ApiStandIn;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * A new server per test, so the requests it records and the shop and account state the
     * assertions read start fresh each time.
     */
    private ApiStandIn standIn;
    /**
     * The preferences come from the same application context the activities use, so their writes
     * are visible to the assertions.
     */
    private SharedPreferences prefs;

    @Before
    public void start() {
        standIn = TestShop.startStandIn();
        prefs = PrefStore.getPrefs(RuntimeEnvironment.getApplication());
    }

    @After
    public void stop() {
        // Runs after every test, whether it passed or failed, because JUnit always calls @After
        // methods.
        standIn.stop();
    }

    private static <T extends Activity> T open(Class<T> type) {
        // setup() takes the activity through create, start and resume, so its views exist and
        // accept clicks as soon as this returns.
        return Robolectric.buildActivity(type, new Intent(RuntimeEnvironment.getApplication(), type)).setup().get();
    }


    /** Waits until a screen of this type was started (any started before it are passed over). */
    private static void startedNext(long ms, Class<?> type) {
        // A one-element array lets the lambda set the flag despite the effectively-final rule.
        // Once a match is seen, later polls stop draining the queue and keep returning true.
        boolean[] seen = {false};
        waitFor(ms, () -> {
            Intent i;
            // getNextStartedActivity removes each intent it returns, so earlier launches are
            // consumed and discarded. For example, if Login then Dashboard were queued, one poll
            // drops Login and stops at Dashboard.
            while (!seen[0] && (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
                seen[0] = i.getComponent() != null && i.getComponent().getClassName().equals(type.getName());
            return seen[0];
        });
    }

    private static boolean noticeShows(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        // Only the most recent dialog is checked, and only while it is showing. The text match is
        // a substring test over every TextView in its window.
        return d != null && d.isShowing() && texts(d.getWindow().getDecorView()).contains(text);
    }

    private static String texts(View v) {
        // Depth-first walk in which each TextView adds its text followed by a newline; Buttons
        // extend TextView, so their labels are included too.
        StringBuilder b = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() + "\n" : "");
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    /**
     * Matches the path exactly over every request recorded so far, giving 0 when none match.
     */
    private int count(String path) {
        int n = 0;
        for (ApiStandIn.Req r : standIn.requests()) if (r.path.equals(path)) n++;
        return n;
    }

    private static LoginActivity fill(String phone, String password) {
        LoginActivity a = open(LoginActivity.class);
        // A null password means OTP mode: the tab layout stays on its default tab and the password
        // field is left empty. Otherwise tab index 1 is selected before the password is typed.
        if (password != null) ((TabLayout) a.findViewById(R.id.tvLoginMean)).getTabAt(1).select();
        ((EditText) a.findViewById(R.id.et_phone)).setText(phone);
        if (password != null) ((EditText) a.findViewById(R.id.et_password)).setText(password);
        ((CheckBox) a.findViewById(R.id.cb_terms)).setChecked(true);
        return a;
    }

    /**
     * Waits up to 5 s for the dashboard, then requires the login screen to be finishing and the
     * stored session to match the server's shop record: id 101, its login token and its shop name.
     */
    private void assertSignedIn(Activity a) {
        startedNext(5000, DashboardActivity.class);
        assertTrue(a.isFinishing());
        assertTrue(PrefStore.readBoolean(prefs, PrefStore.userLoginKey));
        assertEquals(101, PrefStore.readInt(prefs, PrefStore.shopIdKey));
        assertEquals(standIn.shop.loginToken, PrefStore.readString(prefs, PrefStore.loginTokenKey));
        assertEquals("Ravi Mobiles", PrefStore.readString(prefs, PrefStore.shopNameKey));
    }

    @Test
    public void passwordLoginOpensDashboardWithSession() {
        LoginActivity a = fill("9876543210", "retailer123");
        a.findViewById(R.id.btn_login_retailer).performClick();
        assertSignedIn(a);
        // Confirms the typed password was actually sent, not just that a session appeared.
        assertEquals("retailer123", standIn.last("Retailer/loginRetailer").param("password"));
    }

    @Test
    public void passwordLogin406ShowsServerMessage() {
        LoginActivity a = fill("9876543210", "wrong");
        a.findViewById(R.id.btn_login_retailer).performClick();
        // The message checked here comes from the server's reply and is shown in a dialog; the
        // screen stays open and no login flag is written.
        waitFor(5000, () -> noticeShows("Invalid mobile number or password"));
        assertFalse(a.isFinishing());
        assertFalse(PrefStore.readBoolean(prefs, PrefStore.userLoginKey));
    }

    @Test
    public void emptyOrShortPhoneRefusedBeforeAnyRequest() {
        // An empty phone gives the "required" error. Nine digits ("987654321") give the "invalid"
        // error. After the error is cleared, the OTP button raises the same check, so both buttons
        // validate.
        LoginActivity a = fill("", "retailer123");
        EditText phone = a.findViewById(R.id.et_phone);
        a.findViewById(R.id.btn_login_retailer).performClick();
        assertEquals(a.getString(R.string.err_phone_required), String.valueOf(phone.getError()));
        phone.setText("987654321");
        a.findViewById(R.id.btn_login_retailer).performClick();
        assertEquals(a.getString(R.string.err_phone_invalid), String.valueOf(phone.getError()));
        phone.setError(null);
        a.findViewById(R.id.btnRequestOtp).performClick();
        assertEquals(a.getString(R.string.err_phone_invalid), String.valueOf(phone.getError()));
        // Running every queued main-looper task first means any request that had been scheduled
        // would be counted before the zero check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, count("Retailer/loginRetailer") + count("Auth/retailer/request-otp"));
    }

    private LoginActivity requestOtp() {
        LoginActivity a = fill("9876543210", null);
        a.findViewById(R.id.btnRequestOtp).performClick();
        // The OTP panel becoming visible marks the server's reply as handled; the login panel must
        // be hidden at the same moment.
        waitFor(5000, () -> a.findViewById(R.id.ll_otp_panel).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, a.findViewById(R.id.ll_login_panel).getVisibility());
        return a;
    }

    @Test
    public void otpRequestShowsCountdownAndVerifyOpensDashboard() {
        LoginActivity a = requestOtp();
        TextView resend = a.findViewById(R.id.tv_resend_otp);
        // Right after a request, the resend link shows a countdown and is disabled.
        assertTrue(resend.getText().toString().startsWith("Resend OTP in "));
        assertFalse(resend.isEnabled());
        ((EditText) a.findViewById(R.id.et_otp)).setText("123456");
        a.findViewById(R.id.btn_verify_otp).performClick();
        assertSignedIn(a);
    }

    @Test
    public void newNumberSignedInByOtpAwaitsApproval() {
        // Set before the screen opens. The number typed is not the seeded shop's, so verifying the
        // OTP signs in an account the server treats as new.
        PrefStore.writeString(prefs, PrefStore.appSelfRegisterKey, "1");
        LoginActivity a = fill("9123456780", null);
        a.findViewById(R.id.btnRequestOtp).performClick();
        waitFor(5000, () -> a.findViewById(R.id.ll_otp_panel).getVisibility() == View.VISIBLE);
        ((EditText) a.findViewById(R.id.et_otp)).setText("123456");
        a.findViewById(R.id.btn_verify_otp).performClick();
        startedNext(5000, DashboardActivity.class);
        // The new retailer's session holds: the dashboard's first read answers 403, not 401.
        open(DashboardActivity.class);
        startedNext(5000, ApprovalPendingActivity.class);
    }

    @Test
    public void resendAfterCountdownSendsAnotherRequest() {
        LoginActivity a = requestOtp();
        TextView resend = a.findViewById(R.id.tv_resend_otp);
        // Advances the main looper's clock by 61 s, past the countdown, so the resend link becomes
        // enabled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(resend.isEnabled());
        resend.performClick();
        // Two recorded OTP requests mean the first request plus this resend.
        waitFor(5000, () -> standIn.account.otpRequested.size() == 2);
        // The link turning disabled again shows that the countdown restarted after the resend.
        waitFor(5000, () -> !resend.isEnabled());
        assertEquals("9876543210", standIn.last("Auth/retailer/request-otp").param("phone"));
    }

    private static Intent googleResult(GoogleSignInAccount account, Status status) {
        // The account and status travel under these two extra keys, the same shape the sign-in
        // activity returns.
        return new Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", status);
    }

    @Test
    public void googleAccountSignsInThroughServer() {
        LoginActivity a = open(LoginActivity.class);
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnGoogle).getVisibility());
        // The account as the sign-in activity hands it back (id, ID token, email, ..., obfuscated id, scopes).
        GoogleSignInAccount acct = GoogleSignInAccount.zab("g-1", "google-id-token", "ravi@shop.example", null, null,
                null, null, Long.MAX_VALUE / 2000, "g-1", new HashSet<>());
        // Delivers the result directly, so no Google sign-in UI runs; a null status with an
        // account is the success case.
        a.onActivityResult(7101, Activity.RESULT_OK, googleResult(acct, null));
        assertSignedIn(a);
        assertEquals("google-id-token", standIn.last("Auth/retailer/google").param("idToken"));
    }

    @Test
    public void googleCancelSaysNothing() {
        LoginActivity a = open(LoginActivity.class);
        // Remembering the current dialog lets the identity check below prove that no new dialog
        // was opened.
        Dialog before = ShadowDialog.getLatestDialog();
        a.onActivityResult(7101, Activity.RESULT_CANCELED, googleResult(null, new Status(12501)));
        // Flushes any posted work so that a late dialog or request would show up before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog() == before);
        assertEquals(0, count("Auth/retailer/google"));
    }

    @Test
    public void approvalPollOpensDashboardOnceApproved() {
        // Seeds a session with the pending flag set, and marks the server's shop as approved
        // before the screen's first poll.
        PrefStore.writeInt(prefs, PrefStore.shopIdKey, 101);
        PrefStore.writeString(prefs, PrefStore.loginTokenKey, "seed-token");
        PrefStore.writeBoolean(prefs, PrefStore.approvalPendingKey, true);
        standIn.shop.approvalStatus = "approved";
        ApprovalPendingActivity a = open(ApprovalPendingActivity.class);
        // The screen polls every 10 s.
        startedNext(15000, DashboardActivity.class);
        assertTrue(a.isFinishing());
        // Moving to the dashboard also clears the pending flag.
        assertFalse(PrefStore.readBoolean(prefs, PrefStore.approvalPendingKey));
    }

    @Test
    public void unauthorizedBodySendsUserToLogin() throws Exception {
        // The guard redirects at most once in 8 s per process; earlier tests in this JVM may have used that window.
        java.lang.reflect.Field last = SessionExpiryGuard.class.getDeclaredField("lastRedirectMillis");
        // Setting the static field to 0 makes the last redirect look long past, so this test's
        // redirect is not suppressed.
        last.setAccessible(true);
        last.setLong(null, 0);
        // Seeds a full signed-in session with the token "old-token". The dashboard's request with
        // it must end with the login screen started, the dashboard finishing and the login flag
        // cleared.
        PrefStore.writeBoolean(prefs, PrefStore.userLoginKey, true);
        PrefStore.writeInt(prefs, PrefStore.shopIdKey, 101);
        PrefStore.writeString(prefs, PrefStore.loginTokenKey, "old-token");
        PrefStore.writeString(prefs, PrefStore.shopNameKey, "Ravi Mobiles");
        DashboardActivity a = open(DashboardActivity.class);
        startedNext(5000, LoginActivity.class);
        assertTrue(a.isFinishing());
        assertFalse(PrefStore.readBoolean(prefs, PrefStore.userLoginKey));
    }
}
