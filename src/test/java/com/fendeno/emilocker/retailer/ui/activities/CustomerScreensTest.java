package com.fendeno.emilocker.retailer.ui.activities;

import com.fendeno.emilocker.retailer.TestShop;

import static com.fendeno.emilocker.retailer.TestShop.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fendeno.emilocker.coreui.Brand;
import com.fendeno.emilocker.retailer.R;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import app.prefs.PrefStore;
import standin.ApiStandIn;

/** Key report, notifications, CIBIL check and About against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CustomerScreensTest {
    private ApiStandIn standIn;

    @Before
    public void signIn() {
        standIn = TestShop.startStandIn();
        SharedPreferences p = PrefStore.getPrefs(RuntimeEnvironment.getApplication());
        TestShop.signIn(p);
    }

    @After
    public void stop() {
        standIn.stop();
    }

    /**
     * setup() takes the activity through create, start and resume, so the screen's first requests
     * are already sent when this returns.
     */
    private static <T extends Activity> ActivityController<T> open(Class<T> cls) {
        return Robolectric.buildActivity(cls, new Intent(RuntimeEnvironment.getApplication(), cls)).setup();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * -1 means the screen has not set an adapter yet, which keeps it apart from a loaded list with
     * zero rows; the waits that expect 0 rows rely on this.
     */
    private static int rows(Activity a, int id) {
        RecyclerView list = a.findViewById(id);
        return list.getAdapter() == null ? -1 : list.getAdapter().getItemCount();
    }

    @Test
    public void keyReportCountsNamedCustomersAndAddsTheKeys() throws Exception {
        // The copy keeps the seeded customer 201 unchanged. The added row differs only in its id
        // (299) and a blank name, so the counts below stay at 6 only if the screen skips
        // blank-named rows.
        Map<String, Object> nameless = new LinkedHashMap<>(standIn.customer.find("201"));
        nameless.put("id", "299");
        nameless.put("name", "");
        standIn.customer.customers.add(nameless);

        LicenseHistoryActivity a = open(LicenseHistoryActivity.class).get();
        // 201-206, the external-lock 205 and 206 among them; the nameless row is not counted.
        waitFor(() -> "31".equals(text(a, R.id.total_key_text)));
        // The total of 31 asserted above is the 25 available keys plus these 6 counted customers.
        assertEquals("6", text(a, R.id.user_count_text));
        assertEquals("25", text(a, R.id.key_text));
        assertEquals(6, rows(a, R.id.history_list));

        // An HTTP error on the keys or the list, or a reply that can't be read, still ends the loading.
        View shimmer = a.findViewById(R.id.shimmer_view);
        // loadUsers is called directly on the open screen. Waiting for the shimmer to go GONE
        // shows that a failed call still hides the loading effect.
        standIn.on("Retailer/availableKey", r -> ApiStandIn.status(500, null));
        a.loadUsers();
        waitFor(() -> shimmer.getVisibility() == View.GONE);
        standIn.on("Retailer/allUsers", r -> ApiStandIn.status(500, null));
        a.loadUsers();
        waitFor(() -> shimmer.getVisibility() == View.GONE);
        // Refreshing is turned on by hand so that the wait below proves the unreadable "down"
        // reply clears it.
        SwipeRefreshLayout swipe = a.findViewById(R.id.swipe_refresh);
        swipe.setRefreshing(true);
        standIn.on("Retailer/allUsers", r -> ApiStandIn.ok("down"));
        a.loadUsers();
        waitFor(() -> !swipe.isRefreshing());
    }

    @Test
    public void notificationsListOpenALinkAndShowEmpty() throws Exception {
        // The controller is kept so that pause().resume() can bring the screen back; the reload
        // checks below rely on resume fetching the list again.
        ActivityController<NotificationActivity> c = open(NotificationActivity.class);
        NotificationActivity a = c.get();
        waitFor(() -> rows(a, R.id.rv_notifications) == 3);
        RecyclerView list = a.findViewById(R.id.rv_notifications);
        // A RecyclerView creates no child rows until it is measured and laid out; a height of 4000
        // leaves room for all three rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        // The first notification has no link, so clicking it starts nothing; the third opens its
        // link with ACTION_VIEW.
        list.getChildAt(0).performClick();
        assertNull(shadowOf(a).getNextStartedActivity());
        list.getChildAt(2).performClick();
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://example.com/help", open.getDataString());

        standIn.account.notifications.clear();
        c.pause().resume();
        waitFor(() -> rows(a, R.id.rv_notifications) == 0);
        assertEquals(View.VISIBLE, a.findViewById(R.id.tv_empty).getVisibility());

        // An HTTP error still ends the loading.
        standIn.on("Retailer/notifications", r -> ApiStandIn.status(500, null));
        c.pause().resume();
        waitFor(() -> a.findViewById(R.id.shimmer_view).getVisibility() == View.GONE);
    }

    @Test
    public void cibilRefusesBadInputBeforeAsking() {
        CibilCheckActivity a = open(CibilCheckActivity.class).get();
        ((EditText) a.findViewById(R.id.etPan)).setText("ABCD1234F");
        ((EditText) a.findViewById(R.id.etMobile)).setText("9876543210");
        ((EditText) a.findViewById(R.id.etName)).setText("Amit Sharma");
        a.findViewById(R.id.btnSubmit).performClick();
        assertEquals("Enter a valid PAN (ABCDE1234F)", ShadowToast.getTextOfLatestToast());
        ((EditText) a.findViewById(R.id.etPan)).setText("abcde1234f");
        ((EditText) a.findViewById(R.id.etMobile)).setText("5876543210");
        a.findViewById(R.id.btnSubmit).performClick();
        assertEquals("Enter a valid 10-digit mobile", ShadowToast.getTextOfLatestToast());
        ((EditText) a.findViewById(R.id.etMobile)).setText("9876543210");
        a.findViewById(R.id.btnSubmit).performClick();
        assertEquals("Customer consent is required", ShadowToast.getTextOfLatestToast());
        assertNull(standIn.last("Retailer/cibilSoftPull"));
    }

    /** Pulls the PAN's report and answers the report's text. */
    private String pull(CibilCheckActivity a, String pan) {
        ((EditText) a.findViewById(R.id.etPan)).setText(pan);
        a.findViewById(R.id.btnSubmit).performClick();
        // The screen shows its result card once a report comes back.
        waitFor(() -> a.findViewById(R.id.resultCard).getVisibility() == View.VISIBLE);
        StringBuilder all = new StringBuilder();
        // Joins the text of every line of the report with '|', so an assertion can match a heading
        // followed by its rows as one substring.
        collect(a.findViewById(R.id.reportDetailContainer), all);
        return all.toString();
    }

    @Test
    public void cibilRendersTheReportOfThePanAsked() throws Exception {
        CibilCheckActivity a = open(CibilCheckActivity.class).get();
        ((EditText) a.findViewById(R.id.etMobile)).setText("9876543210");
        ((EditText) a.findViewById(R.id.etName)).setText("Amit Sharma");
        ((CheckBox) a.findViewById(R.id.cbConsent)).setChecked(true);
        String report = pull(a, "abcde1234f");
        assertEquals("ABCDE1234F", standIn.last("Retailer/cibilSoftPull").param("panNumber"));
        assertEquals("742", text(a, R.id.tvScore));
        // The enquiry that this pull adds is listed under the shop with the current date, so the
        // expected text is built from today's date.
        String today = java.time.LocalDate.now().toString();
        assertTrue(report, report.contains("On-time payments|96%|"));
        assertTrue(report, report.contains("Accounts (2)|City Finance  ·  Consumer loan|Balance ₹12000  ·  Open  ·  Current  ·  since 2023-04|"));
        assertTrue(report, report.contains("Recent enquiries (2)|Ravi Mobiles  " + today + "|Shree Capital · Consumer loan · ₹25000  2024-11-02|"));
        // Each pull is one more enquiry on that PAN's record; another PAN has its own record, an unknown one none.
        assertTrue(pull(a, "ABCDE1234F").contains("Recent enquiries (3)|"));
        assertTrue(pull(a, "PQRSV5678K").contains("Accounts (1)|Shree Capital"));
        assertEquals("618", text(a, R.id.tvScore));
        // An unknown PAN gives a report area that holds only this single line.
        assertEquals("Enquiry completed, but no report was returned.|", pull(a, "ZZZZZ9999Z"));

        // A refusal whose message is null shows the screen's own error.
        standIn.on("Retailer/cibilSoftPull", r -> ApiStandIn.ok(ApiStandIn.map("ok", false, "message", null)));
        // The submit is repeated with the refusal route in place. Once the button is enabled
        // again, the result card shown by the earlier pulls is hidden.
        a.findViewById(R.id.btnSubmit).performClick();
        waitFor(() -> a.findViewById(R.id.btnSubmit).isEnabled());
        assertEquals(View.GONE, a.findViewById(R.id.resultCard).getVisibility());
    }

    /**
     * Visits depth-first, each parent before its children. Buttons and other TextView subclasses
     * are included.
     */
    private static void collect(View v, StringBuilder out) {
        if (v instanceof TextView) out.append(((TextView) v).getText()).append('|');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    @Test
    public void aboutShowsTheFetchedBrandName() throws Exception {
        Brand.fetchAsync(RuntimeEnvironment.getApplication(), "1", standIn.baseUrl());
        waitFor(() -> Brand.has(RuntimeEnvironment.getApplication()));
        AppInformationActivity a = open(AppInformationActivity.class).get();
        assertEquals("Made by Demo Finance", text(a, R.id.creator_name));
    }
}
