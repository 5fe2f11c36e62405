/*
 * Exercises the subscription, key-pack and payment-return screens under Robolectric against
 * ApiStandIn, with a TestShop sign-in before each test. Each test taps a plan or pack row and
 * picks a payment method in the dialog that follows. It then checks the request the server
 * recorded and the link or UPI intent the screen started. Payment is completed by marking the
 * server's last order paid, then pausing and resuming the screen so it reloads. Preference flags,
 * written as "1" or "0" before a screen opens, switch payment methods on or off.
 */
package com.fendeno.emilocker.retailer.ui.activities;

import com.fendeno.emilocker.retailer.TestShop;

import static com.fendeno.emilocker.retailer.TestShop.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fendeno.emilocker.retailer.R;

import app.prefs.PrefStore;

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

import standin.ApiStandIn;
import standin.PaymentRoutes;

/** SubscriptionActivity, BuyKeysActivity and PaymentReturnActivity against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionActivityTest {

    private ApiStandIn standIn;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        standIn = TestShop.startStandIn();
        prefs = PrefStore.getPrefs(RuntimeEnvironment.getApplication());
        // Signs in through TestShop before any screen is built, so the screens' first loads run
        // with a stored login.
        TestShop.signIn(prefs);
    }

    @After
    public void tearDown() {
        standIn.stop();
    }


    /**
     * Collects every view of the given type into out in depth-first order, including v itself, and
     * returns out so callers can use the result directly.
     */
    private static <T extends View> List<T> find(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), type, out);
        return out;
    }

    private static List<TextView> texts(Dialog d) {
        return find(d.getWindow().getDecorView(), TextView.class, new ArrayList<>());
    }

    /** The newest showing dialog holding the text, or null. */
    private static Dialog dialogWith(String text) {
        // Walks from the newest shown dialog backwards, so when an older dialog still shows the
        // same text, the newest one wins.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            if (!d.isShowing()) continue;
            for (TextView tv : texts(d))
                if (text.contentEquals(tv.getText())) return d;
        }
        return null;
    }

    /** Clicks the clickable view that holds the text in the newest dialog showing it. */
    private static void click(String text) throws InterruptedException {
        // The dialog may appear only after a network reply, so this waits first; dialogWith is
        // then called again because the wait does not hand back the dialog.
        waitFor(() -> dialogWith(text) != null);
        for (TextView tv : texts(dialogWith(text))) {
            if (!text.contentEquals(tv.getText())) continue;
            // The matching label is often not clickable itself, so the loop climbs parents until
            // one has a click listener; a label with no clickable ancestor ends in an exception at
            // the top of the tree.
            View v = tv;
            while (!v.hasOnClickListeners()) v = (View) v.getParent();
            v.performClick();
            // Idles the main looper so the click's effects, such as a dismissal, a new dialog or a
            // request, run before the caller continues.
            shadowOf(Looper.getMainLooper()).idle();
            return;
        }
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private ActivityController<SubscriptionActivity> openSubscription() throws InterruptedException {
        ActivityController<SubscriptionActivity> c = Robolectric.buildActivity(SubscriptionActivity.class).setup();
        // The screen counts as ready once the plan list holds two rows, the number of plans the
        // server offers here.
        waitFor(() -> ((LinearLayout) c.get().findViewById(R.id.plans_list)).getChildCount() == 2);
        return c;
    }

    /** The data of the next activity the screen started (a chooser's inner intent when it is one). */
    private static Uri nextStarted(Activity a) throws InterruptedException {
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent i = shadowOf(a).getNextStartedActivity();
        // A chooser wraps the real intent in EXTRA_INTENT; it is unwrapped so callers compare the
        // payment or share link directly.
        if (Intent.ACTION_CHOOSER.equals(i.getAction())) i = i.getParcelableExtra(Intent.EXTRA_INTENT);
        return i.getData();
    }

    @Test
    public void cardPlanOpensLinkAndTurnsActiveOnlyOncePaid() throws Exception {
        ActivityController<SubscriptionActivity> c = openSubscription();
        SubscriptionActivity a = c.get();
        LinearLayout plans = a.findViewById(R.id.plans_list);
        assertEquals("No active plan", text(a, R.id.tv_current_plan));
        // The row reference is kept so that the rebuild after resume can be detected by identity.
        View row = plans.getChildAt(0);
        row.performClick();
        click("Card / Net-banking (Razorpay)");

        Uri link = nextStarted(a);
        // The first row maps to plan 1 in the card order request.
        assertEquals("1", standIn.last("Retailer/subscription/order").param("plan_id"));
        // The opened link's return parameter is the app's return link with the sub suffix, which
        // PaymentReturnActivity routes back to subscriptions.
        assertEquals(PaymentRoutes.RETURN_LINK + "sub", link.getQueryParameter("return"));

        // Pausing and resuming before any payment reloads the status, yet it still shows no plan,
        // so an unpaid order activates nothing.
        c.pause().resume();
        // A new child object at position 0 means the rows were rebuilt from the reloaded status.
        waitFor(() -> plans.getChildAt(0) != row);   // the reloaded status rebuilt the rows
        assertEquals("No active plan", text(a, R.id.tv_current_plan));

        standIn.payment.markPaid(standIn.payment.lastOrder().id);
        c.pause().resume();
        // After markPaid, the next resume shows the plan name, and the end date line begins with
        // the server's expiresAt.
        waitFor(() -> text(a, R.id.tv_current_plan).equals("Monthly"));
        assertTrue(text(a, R.id.tv_plan_ends).startsWith("Valid till " + standIn.payment.expiresAt));
    }

    @Test
    public void upiPlanShowsQrAndOpensUpiApp() throws Exception {
        PrefStore.writeString(prefs, PrefStore.myapiPayEnabledKey, "1");
        SubscriptionActivity a = openSubscription().get();
        ((LinearLayout) a.findViewById(R.id.plans_list)).getChildAt(1).performClick();
        click("Pay via UPI");

        click("Pay via UPI app");
        // The second row is plan 2; UPI orders go to the upi-order route and not to the card order
        // route.
        assertEquals("2", standIn.last("Retailer/subscription/upi-order").param("plan_id"));
        Uri upi = nextStarted(a);
        assertEquals("upi", upi.getScheme());
        // The tr query parameter carries the server's order id, and the order stays unpaid because
        // nothing marks it.
        assertEquals(standIn.payment.lastOrder().id, upi.getQueryParameter("tr"));
        assertFalse(standIn.payment.lastOrder().paid);
    }

    @Test
    public void manualUpiPaysStoredIdThenSharesToWhatsapp() throws Exception {
        // Manual payment uses the UPI id and the chat number stored in these preferences.
        PrefStore.writeString(prefs, PrefStore.manualPayEnabledKey, "1");
        PrefStore.writeString(prefs, PrefStore.manualPayUpiKey, "shop@upi");
        PrefStore.writeString(prefs, PrefStore.manualPayWhatsappKey, "+91 98765 43210");
        ActivityController<SubscriptionActivity> c = openSubscription();
        ((LinearLayout) c.get().findViewById(R.id.plans_list)).getChildAt(0).performClick();
        click("Manual UPI / QR");
        click("Pay via UPI app");

        Uri upi = nextStarted(c.get());
        assertEquals("shop@upi", upi.getQueryParameter("pa"));
        // 499 is the first plan's amount; manual payment makes no upi-order request to the server.
        assertEquals("499", upi.getQueryParameter("am"));
        assertNull(standIn.last("Retailer/subscription/upi-order"));

        // Coming back to the screen after the UPI app opens a share link to the stored chat
        // number.
        c.pause().resume();
        Uri share = nextStarted(c.get());
        assertEquals("wa.me", share.getHost());
        // The stored number loses its plus sign and spaces in the link path, so "+91 98765 43210"
        // becomes /919876543210.
        assertEquals("/919876543210", share.getPath());
    }

    @Test
    public void switchedOffMethodsAreNotOffered() throws Exception {
        // Online payment is off and UPI is on, so only the UPI option should be offered.
        PrefStore.writeString(prefs, PrefStore.onlinePayEnabledKey, "0");
        PrefStore.writeString(prefs, PrefStore.myapiPayEnabledKey, "1");
        SubscriptionActivity a = openSubscription().get();
        ((LinearLayout) a.findViewById(R.id.plans_list)).getChildAt(0).performClick();
        waitFor(() -> dialogWith("Pay via UPI") != null);
        // Checked only after the UPI option is showing, so the absence is not simply the dialog
        // not having appeared yet.
        assertNull(dialogWith("Card / Net-banking (Razorpay)"));
        assertNull(dialogWith("Manual UPI / QR"));
    }

    @Test
    public void autopayTurnsOnOnceMandatePaidAndOff() throws Exception {
        // Starts with the first plan active on the server, and the screen then offers to turn
        // autopay on.
        standIn.payment.activePlan = standIn.payment.plans.get(0);
        ActivityController<SubscriptionActivity> c = openSubscription();
        SubscriptionActivity a = c.get();
        assertEquals("Turn on autopay", text(a, R.id.btn_autopay));
        a.findViewById(R.id.btn_autopay).performClick();
        // Turning autopay on opens a mandate link that returns through the sub flow.
        assertEquals(PaymentRoutes.RETURN_LINK + "sub", nextStarted(a).getQueryParameter("return"));

        // Marking the mandate order paid and resuming flips the button to its off label.
        standIn.payment.markPaid(standIn.payment.lastOrder().id);
        c.pause().resume();
        waitFor(() -> text(a, R.id.btn_autopay).equals("Turn off autopay"));
        a.findViewById(R.id.btn_autopay).performClick();
        waitFor(() -> text(a, R.id.btn_autopay).equals("Turn on autopay"));
        // Turning autopay off sends cancel-autopay and clears the server's autopay flag.
        assertNotNull(standIn.last("Retailer/subscription/cancel-autopay"));
        assertFalse(standIn.payment.autopay);
    }

    @Test
    public void buyKeysCardPackAddsKeysOncePaid() throws Exception {
        // The balance starts at zero, so after the purchase it must equal the first pack's 10
        // keys.
        standIn.customer.availableKeys = 0;
        ActivityController<BuyKeysActivity> c = Robolectric.buildActivity(BuyKeysActivity.class).setup();
        BuyKeysActivity a = c.get();
        LinearLayout packs = a.findViewById(R.id.packs_list);
        waitFor(() -> packs.getChildCount() == 2 && text(a, R.id.tv_key_balance).equals("0"));
        packs.getChildAt(0).performClick();
        click("Card / Net-banking (Razorpay)");

        // Key purchases return through the keys suffix, and the order names pack 1.
        assertEquals(PaymentRoutes.RETURN_LINK + "keys", nextStarted(a).getQueryParameter("return"));
        assertEquals("1", standIn.last("Retailer/keys/buy").param("pack_id"));
        standIn.payment.markPaid(standIn.payment.lastOrder().id);
        c.pause().resume();
        waitFor(() -> text(a, R.id.tv_key_balance).equals("10"));
        // The dashboard counts the same keys.
        DashboardActivity d = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // A freshly built dashboard reads the same balance from the server.
        waitFor(() -> text(d, R.id.tv_available_keys).equals("10"));
    }

    @Test
    public void buyKeysUpiPackShowsQr() throws Exception {
        PrefStore.writeString(prefs, PrefStore.myapiPayEnabledKey, "1");
        BuyKeysActivity a = Robolectric.buildActivity(BuyKeysActivity.class).setup().get();
        LinearLayout packs = a.findViewById(R.id.packs_list);
        waitFor(() -> packs.getChildCount() == 2);
        packs.getChildAt(1).performClick();
        click("Pay via UPI");

        waitFor(() -> dialogWith("Pay via UPI app") != null);
        // UPI key purchases go to upi-buy with the second pack's id.
        assertEquals("2", standIn.last("Retailer/keys/upi-buy").param("pack_id"));
        View qr = dialogWith("Pay via UPI app").getWindow().getDecorView();
        // The QR code counts as shown when some ImageView in the dialog holds a bitmap drawable.
        assertTrue(find(qr, ImageView.class, new ArrayList<>()).stream()
                .anyMatch(iv -> iv.getDrawable() instanceof BitmapDrawable));
    }

    @Test
    public void returnLinkReopensTheScreenOfItsFlow() {
        for (String flow : new String[] {"sub", "keys"}) {
            Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(PaymentRoutes.RETURN_LINK + flow));
            // Resolving through the package manager checks that the manifest routes both return
            // links to PaymentReturnActivity.
            ResolveInfo ri = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0);
            assertEquals(PaymentReturnActivity.class.getName(), ri.activityInfo.name);

            // create() alone is enough: the activity has already started its next screen and is
            // finishing once it is created.
            PaymentReturnActivity a = Robolectric.buildActivity(PaymentReturnActivity.class, link).create().get();
            Intent next = shadowOf(a).getNextStartedActivity();
            // The sub suffix reopens subscriptions and keys reopens the key-pack screen.
            Class<?> want = flow.equals("sub") ? SubscriptionActivity.class : BuyKeysActivity.class;
            assertEquals(want.getName(), next.getComponent().getClassName());
            assertTrue(a.isFinishing());
        }
    }
}
