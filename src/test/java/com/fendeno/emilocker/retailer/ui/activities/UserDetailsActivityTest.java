/*
 * Tests UserDetailsActivity, the screen for one customer's device, against ApiStandIn after a
 * TestShop sign-in. open starts the screen with only a userId extra and waits for the customer to
 * load. Actions are taken by clicking screen buttons and dialog buttons found by label prefix.
 * Results are checked against recorded requests, toasts and the lock badge in the detail row.
 * Payment flows advance by marking the server's last payment link paid between Refresh or Verify
 * taps.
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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fendeno.emilocker.coreui.SignaturePadView;
import com.fendeno.emilocker.retailer.R;

import java.util.List;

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

/** One customer's device screen against the API stand-in: lock state, controls, unlock, warranty, agreement. */
@RunWith(RobolectricTestRunner.class)
public class UserDetailsActivityTest {
    /** Seeded customers: 201 Amit Sharma (active), 202 Priya Verma (locked). */
    private static final String ACTIVE = "201", LOCKED = "202";
    private ApiStandIn standIn;

    @Before
    public void start() {
        standIn = TestShop.startStandIn();
        SharedPreferences p = PrefStore.getPrefs(RuntimeEnvironment.getApplication());
        TestShop.signIn(p);
    }

    @After
    public void stop() {
        standIn.stop();
    }


    /** Opens the screen as a push does (no userData) and waits for the customer to load. */
    private UserDetailsActivity open(String id) throws InterruptedException {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), UserDetailsActivity.class);
        i.putExtra("userId", id);
        UserDetailsActivity a = Robolectric.buildActivity(UserDetailsActivity.class, i).setup().get();
        // user is set once the single-customer request answers; the tests read it and imei
        // directly.
        waitFor(() -> a.user != null);
        return a;
    }

    /**
     * Counts every recorded request to a path, so a reload can be told apart from the first load.
     */
    private int count(String path) {
        int n = 0;
        for (ApiStandIn.Req r : standIn.requests()) if (r.path.equals(path)) n++;
        return n;
    }

    /** The button starting with the label in the newest showing dialog that has one, or null. */
    private static Button shown(String label) {
        // Searches newest dialog first and skips dialogs no longer showing.
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Button b = dialogs.get(i).isShowing() ? find(dialogs.get(i).getWindow().getDecorView(), label) : null;
            if (b != null) return b;
        }
        return null;
    }

    private static void click(String label) throws InterruptedException {
        // shown is called twice: once inside the wait and again to get the button to click.
        waitFor(() -> shown(label) != null);
        shown(label).performClick();
    }

    private static Button find(View v, String label) {
        // Returns the first Button in depth-first order whose text begins with the label, so
        // longer button text still matches.
        if (v instanceof Button && ((Button) v).getText().toString().startsWith(label)) return (Button) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = find(((ViewGroup) v).getChildAt(i), label);
                if (b != null) return b;
            }
        }
        return null;
    }

    private static void waitToast(String text) throws InterruptedException {
        // Compares only the latest toast, so a wait ends as soon as the newest message matches.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Which badge the detail row shows: locked or active. */
    private static boolean rowShowsLocked(UserDetailsActivity a) {
        RecyclerView list = a.findViewById(R.id.details_recycler);
        // RecyclerView creates its rows only after measure and layout, so the list is sized to
        // 1080 wide and at most 1920 tall before the first child is read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        View row = list.getChildAt(0);
        // Locked only when the locked badge is visible and the active badge is not.
        return row.findViewById(R.id.btn_locked).getVisibility() == View.VISIBLE
                && row.findViewById(R.id.btn_active).getVisibility() != View.VISIBLE;
    }

    @Test
    public void openedFromPushLoadsTheCustomerById() throws Exception {
        UserDetailsActivity a = open(ACTIVE);
        ApiStandIn.Req r = standIn.last("Retailer/SingleUserRetailer");
        assertEquals(ACTIVE, r.param("id"));
        // Opened by id alone, so the request carries no imei; the imei is then filled in from the
        // loaded customer.
        assertNull(r.param("imei"));
        assertEquals("Amit Sharma", ((TextView) a.findViewById(R.id.details_name)).getText().toString());
        assertEquals("356938035643809", a.imei);
    }

    @Test
    public void lockThenUnlockChangesTheShownState() throws Exception {
        UserDetailsActivity a = open(ACTIVE);
        assertFalse(rowShowsLocked(a));
        // Load count before locking, so the wait below needs a fresh load as well as the new lock
        // state.
        int loads = count("Retailer/SingleUserRetailer");
        a.findViewById(R.id.details_lock).performClick();
        waitFor(() -> count("Retailer/SingleUserRetailer") > loads && a.user.getIsLock().equals("1"));
        // Locking is sent through updateUser as is_lock 1.
        assertEquals("1", standIn.last("Retailer/updateUser").param("is_lock"));
        assertTrue(rowShowsLocked(a));

        a.findViewById(R.id.details_unlock).performClick();
        waitFor(() -> a.user.getIsLock().equals("0"));
        ApiStandIn.Req r = standIn.last("Retailer/updateUser");
        assertEquals("0", r.param("is_lock"));
        // A plain unlock sends no factory_reset parameter.
        assertNull(r.param("factory_reset"));
        assertFalse(rowShowsLocked(a));
    }

    @Test
    public void aControlSendsItsKey() throws Exception {
        UserDetailsActivity a = open(ACTIVE);
        ViewGroup controls = a.findViewById(R.id.details_controls);
        // Controls are buttons inside details_controls; each one sends its own key set to 1 and
        // leaves is_lock out.
        find(controls, "Social lock").performClick();
        waitToast("Social lock sent");
        ApiStandIn.Req r = standIn.last("Retailer/updateUser");
        assertEquals("1", r.param("social_lock"));
        assertNull(r.param("is_lock"));
    }

    @Test
    public void unlockWithACode() throws Exception {
        UserDetailsActivity a = open(LOCKED);
        assertTrue(rowShowsLocked(a));
        a.findViewById(R.id.details_activate).performClick();
        click("Unlock with code");
        waitToast("Device unlocked");
        // The code unlock names the user and leaves codesLeft at 1.
        assertEquals(LOCKED, standIn.last("unlock/code").param("user_id"));
        assertEquals(1, standIn.unlock.codesLeft);
        waitFor(() -> a.user.getIsLock().equals("0"));
        assertFalse(rowShowsLocked(a));
        // The reload dropped the cached info: Activate asks again and shows the count left.
        a.findViewById(R.id.details_activate).performClick();
        // A second unlock/info request shows that the info was fetched again after the reload
        // instead of being reused.
        waitFor(() -> count("unlock/info") == 2 && shown("Unlock with code") != null);
        assertTrue(shows(shown("Unlock with code").getRootView(), "(1 left)"));
    }

    /**
     * Substring search over the view tree, used here to find the remaining-code count shown with
     * the code option.
     */
    private static boolean shows(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        }
        return false;
    }

    @Test
    public void unlockThroughALinkAnswersUnpaidUntilPaid() throws Exception {
        // With no codes left, only the paid option is offered, as the null check below confirms.
        standIn.unlock.codesLeft = 0;
        UserDetailsActivity a = open(LOCKED);
        a.findViewById(R.id.details_activate).performClick();
        click("Pay ₹499 online");
        assertNull(shown("Unlock with code"));
        waitToast("Complete payment, then tap Refresh.");
        Intent page = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // The link answers with that payment's state.
        try (java.io.InputStream in = new java.net.URL(page.getDataString()).openStream()) {
            // The started link is fetched over HTTP, and before markPaid its body reports the
            // payment as unpaid.
            assertTrue(new String(in.readAllBytes()).contains("\"paid\":false"));
        }

        click("Refresh / I've paid");
        waitToast("Payment not completed yet.");
        // Marks the last payment link paid, so the next Refresh unlocks the device.
        standIn.unlock.markPaid(standIn.unlock.lastLinkId());
        click("Refresh / I've paid");
        waitToast("Payment received — device unlocked");
        waitFor(() -> a.user.getIsLock().equals("0"));
    }

    @Test
    public void warrantyActivatesWithAKeyElseAsksForPayment() throws Exception {
        UserDetailsActivity a = open(ACTIVE);
        a.findViewById(R.id.details_warranty).performClick();
        click("1 Year");
        // The first activation uses a key and the toast reports 0 keys left, so the second attempt
        // must ask for payment.
        waitToast("Warranty activated · 1 Year · 0-15000 (keys left: 0)");
        assertEquals("amit.sharma@mail.example", standIn.last("warranty/activate").param("customer_email"));

        // No key left: the server asks for payment, the link answers unpaid until paid.
        a.findViewById(R.id.details_warranty).performClick();
        click("1 Year");
        click("Pay ₹999");
        waitToast("Complete payment, then tap Verify.");
        // Warranty payment goes to warranty/pay with the user id; verification uses the same paid
        // marker as the unlock link.
        assertEquals(ACTIVE, standIn.last("warranty/pay").param("user_id"));
        click("Verify payment");
        waitToast("Payment not completed yet.");
        standIn.unlock.markPaid(standIn.unlock.lastLinkId());
        click("Verify payment");
        waitToast("Warranty activated");
    }

    @Test
    public void agreementWithoutSignatureAsksForOne() throws Exception {
        UserDetailsActivity a = open(ACTIVE);
        a.findViewById(R.id.details_agreement).performClick();
        // Saving an empty pad only shows a toast and sends no setSignature request.
        click("Save");
        assertEquals("Please sign to continue", ShadowToast.getTextOfLatestToast());
        assertEquals(0, count("Retailer/setSignature"));

        // Signed: the signature is sent, and the agreement generated again opens its URL.
        SignaturePadView pad = padIn(shown("Save").getRootView());
        // A down at (10,10) and an up at (40,30) draw one stroke, so the pad holds a signature.
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 40, 30, 0));
        click("Save");
        // generateAgreement must reach two calls: the earlier one plus the one after the signature
        // is saved, which then opens the agreement URL.
        waitFor(() -> count("Retailer/generateAgreement") == 2 && shadowOf(a).peekNextStartedActivity() != null);
        // The signature is sent as a PNG data URI.
        assertTrue(standIn.last("Retailer/setSignature").param("consent_signature").startsWith("data:image/png;base64,"));
        // The agreement URL is the server's base URL plus agreement/ and customer id 201.
        assertEquals(standIn.baseUrl() + "agreement/201.pdf", shadowOf(a).getNextStartedActivity().getDataString());
    }

    /**
     * Depth-first search for the first signature pad in the dialog's tree; answers null when there
     * is none.
     */
    private static SignaturePadView padIn(View v) {
        if (v instanceof SignaturePadView) return (SignaturePadView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                SignaturePadView p = padIn(((ViewGroup) v).getChildAt(i));
                if (p != null) return p;
            }
        }
        return null;
    }
}
