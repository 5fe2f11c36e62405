package com.fendeno.emilocker.retailer.ui.activities;

import com.fendeno.emilocker.retailer.TestShop;

import static com.fendeno.emilocker.retailer.TestShop.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

import java.util.ArrayList;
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

@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {
    private ApiStandIn standIn;
    private SharedPreferences prefs;

    @Before
    public void signIn() {
        standIn = TestShop.startStandIn();
        prefs = PrefStore.getPrefs(RuntimeEnvironment.getApplication());
        TestShop.signIn(prefs);
        PrefStore.writeString(prefs, PrefStore.userNameKey, standIn.shop.name);
        PrefStore.writeString(prefs, PrefStore.emailKey, standIn.shop.email);
        PrefStore.writeString(prefs, PrefStore.shopNameKey, standIn.shop.shopName);
    }

    @After
    public void stop() {
        standIn.stop();
    }

    /**
     * The extra is set to true under the given name ("open_enroll" or "open_inactive"); null opens
     * a plain dashboard.
     */
    private static DashboardActivity open(String extra) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), DashboardActivity.class);
        if (extra != null) i.putExtra(extra, true);
        return Robolectric.buildActivity(DashboardActivity.class, i).setup().get();
    }


    private int count(String path) {
        int n = 0;
        for (ApiStandIn.Req r : standIn.requests()) if (r.path.equals(path)) n++;
        return n;
    }

    /**
     * Collects depth-first into out and returns the same list, so callers can pass a new list
     * inline.
     */
    private static <T extends View> List<T> find(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), type, out);
        return out;
    }

    /**
     * This can be a dialog that has already been dismissed, so dialogShows also checks isShowing.
     */
    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /**
     * A substring match on any text in the showing dialog; false when no dialog is up.
     */
    private static boolean dialogShows(String text) {
        Dialog d = dialog();
        if (d == null || !d.isShowing()) return false;
        for (TextView tv : find(d.getWindow().getDecorView(), TextView.class, new ArrayList<>()))
            if (tv.getText().toString().contains(text)) return true;
        return false;
    }

    /** Clicks the nearest clickable view holding exactly this text in the latest dialog. */
    private static void click(String text) {
        for (TextView tv : find(dialog().getWindow().getDecorView(), TextView.class, new ArrayList<>())) {
            if (!text.contentEquals(tv.getText())) continue;
            // The text may sit inside a clickable row or button, so the search climbs parents
            // until one has a click listener. The idle that follows lets posted work run before
            // the test goes on.
            View v = tv;
            while (!v.hasOnClickListeners()) v = (View) v.getParent();
            v.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            return;
        }
        throw new AssertionError("no view with text " + text);
    }

    /**
     * Fields come in tree order; the tests index them by that order, such as index 3 for the field
     * left blank.
     */
    private static List<EditText> inputs() {
        return find(dialog().getWindow().getDecorView(), EditText.class, new ArrayList<>());
    }

    private static String text(DashboardActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void showsCountsAndKeysAndSendsRetailerData() {
        PrefStore.writeString(prefs, PrefStore.fcmTokenKey, "fcm-abc");
        DashboardActivity a = open(null);
        assertEquals("Ravi Mobiles", text(a, R.id.shop_name));
        // The counts arrive asynchronously, so the test waits for them; the active and locked
        // counts are read only after the total is in.
        waitFor(() -> text(a, R.id.tv_available_keys).equals("25"));
        waitFor(() -> text(a, R.id.tv_total_count).equals("6"));
        // Seeded: 201, 204 and the external-lock 205, 206 active, 202 locked, 203 deactivated (in neither).
        assertEquals("4", text(a, R.id.tv_active_count));
        assertEquals("1", text(a, R.id.tv_locked_count));
        waitFor(() -> "fcm-abc".equals(standIn.account.fcmToken));
        assertTrue(standIn.account.appVersion.length() > 0);
    }

    @Test
    public void entriesOpenTheirScreens() {
        // "1" makes the CIBIL entry visible. Each entry is checked for its target screen and for
        // its "type" extra, which is null for entries without one.
        PrefStore.writeString(prefs, PrefStore.cibilEnabledKey, "1");
        DashboardActivity a = open(null);
        Object[][] entries = {{R.id.entry_customers, AllUsersActivity.class, null},
                {R.id.entry_lock, AllUsersActivity.class, "Lock"}, {R.id.entry_unlock, AllUsersActivity.class, "Unlock"},
                {R.id.entry_installments, AllUsersActivity.class, "Installments"},
                {R.id.entry_notifications, NotificationActivity.class, null},
                {R.id.entry_key_report, LicenseHistoryActivity.class, null}, {R.id.entry_cibil, CibilCheckActivity.class, null},
                {R.id.entry_buy_keys, BuyKeysActivity.class, null}, {R.id.entry_about, AppInformationActivity.class, null}};
        for (Object[] e : entries) {
            // getNextStartedActivity removes the intent it returns, so each pass sees only the
            // intent from its own click.
            a.findViewById((Integer) e[0]).performClick();
            Intent next = shadowOf(a).getNextStartedActivity();
            assertEquals(((Class<?>) e[1]).getName(), next.getComponent().getClassName());
            assertEquals(e[2], next.getStringExtra("type"));
        }
    }

    @Test
    public void cibilEntryHiddenUnlessEnabled() {
        // "0" hides the entry.
        PrefStore.writeString(prefs, PrefStore.cibilEnabledKey, "0");
        assertEquals(View.GONE, open(null).findViewById(R.id.entry_cibil).getVisibility());
    }

    @Test
    public void enrolFromDraftShowsCreatedIdAndClearsDraft() {
        // The draft is written straight into the form's own draft prefs; commit() writes it
        // synchronously before the form opens with these values filled in.
        RuntimeEnvironment.getApplication().getSharedPreferences("customer_draft", 0).edit().putString("draft_json",
                "{\"name\":\"Meena Iyer\",\"mobile\":\"9123456780\",\"mobile_amount\":\"15000\",\"down_payment\":\"3000\","
                        + "\"processing_fee\":\"500\",\"emi_duration\":\"6\",\"finance_name_id\":\"2\",\"imei\":\"356938035643866\"}")
                .commit();
        DashboardActivity a = open("open_enroll");
        // The stored finance company is picked once the names arrive.
        waitFor(() -> find(dialog().getWindow().getDecorView(), Spinner.class, new ArrayList<>()).get(0).getCount() == 4);
        click("Create");
        waitFor(() -> dialogShows("Customer added"));
        assertTrue(dialogShows("Meena Iyer is added with ID 501"));
        ApiStandIn.Req req = standIn.last("Retailer/createCustomer");
        assertEquals("15000", req.param("mobile_amount"));
        assertEquals("2", req.param("finance_name_id"));
        assertEquals("356938035643866", req.param("imei"));
        // A successful create clears the stored draft.
        assertNull(app.prefs.CustomerDraftStore.loadDraft(a));
    }

    @Test
    public void emptyEnrolFieldIsRefusedBeforeAnyRequest() {
        open("open_enroll");
        // Seven values in field order, with the fourth left empty.
        String[] values = {"Meena Iyer", "9123456780", "15000", "", "500", "6", "356938035643866"};
        List<EditText> fields = inputs();
        for (int i = 0; i < values.length; i++) fields.get(i).setText(values[i]);
        click("Create");
        // The blank field gets an error, no create request is sent, and the form stays open.
        assertEquals("Required", String.valueOf(fields.get(3).getError()));
        assertEquals(0, count("Retailer/createCustomer"));
        assertTrue(dialogShows("Enrol customer"));

        // Cancelled, the form keeps its fields as a draft for the next time it opens.
        click("Cancel");
        // A new dashboard shows the same seven values, so the draft is kept in prefs and not only
        // in the closed dialog.
        open("open_enroll");
        List<EditText> again = inputs();
        for (int i = 0; i < values.length; i++) assertEquals(values[i], again.get(i).getText().toString());
    }

    /**
     * Entries differ only by id and name, so they can be found by clicking the name.
     */
    private void seedPending(String id, String name) {
        standIn.customer.pending.add(ApiStandIn.map("id", id, "name", name, "mobile", "9123456780", "mobile_amount", "15000",
                "down_payment", "3000", "processing_fee", "500", "emi_duration", "6", "imei", "356938035643866"));
    }

    @Test
    public void pendingRemoveDeletesAndRefreshes() {
        seedPending("501", "Meena Iyer");
        seedPending("502", "Arjun Das");
        open("open_inactive");
        waitFor(() -> dialogShows("Arjun Das"));
        // The read count is taken before the removal, so a further allUsers request shows that the
        // list was refreshed after the delete.
        int reads = count("Retailer/allUsers");
        click("Arjun Das");
        click("Remove");
        waitFor(() -> count("Retailer/allUsers") > reads);
        // The id is sent as a number, 502, and one of the two pending entries remains.
        assertEquals(502, standIn.last("Retailer/deletePendingCustomer").intParam("id"));
        assertEquals(1, standIn.customer.pending.size());
        assertEquals("Removed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void submitForApprovalMovesPendingIntoCounts() {
        seedPending("501", "Meena Iyer");
        DashboardActivity a = open("open_inactive");
        waitFor(() -> dialogShows("Meena Iyer"));
        click("Meena Iyer");
        // Submitting moves the entry out of pending; the refresh then counts 7 customers instead
        // of 6 and 24 available keys instead of 25, one key for the new customer.
        click("Submit for approval");
        // The refresh after submitting shows the new customer and the key it took.
        waitFor(() -> text(a, R.id.tv_total_count).equals("7") && text(a, R.id.tv_available_keys).equals("24"));
        assertEquals(501, standIn.last("Retailer/submitForApproval").intParam("id"));
        assertTrue(standIn.customer.pending.isEmpty());
    }

    @Test
    public void shopNamePromptSavesName() {
        // A blank shop name brings up the name prompt as soon as the dashboard opens.
        PrefStore.writeString(prefs, PrefStore.shopNameKey, "");
        DashboardActivity a = open(null);
        assertTrue(dialogShows("Your shop name"));
        inputs().get(0).setText("Ravi Telecom");
        click("Save");
        waitFor(() -> "Ravi Telecom".equals(PrefStore.readString(prefs, PrefStore.shopNameKey)));
        assertEquals("Ravi Telecom", text(a, R.id.shop_name));
        // The profile update carries the new shop name with the retailer name and email taken from
        // prefs.
        ApiStandIn.Req req = standIn.last("Retailer/updateProfile");
        assertEquals("Ravi Telecom", req.param("shop_name"));
        assertEquals("Ravi Kumar", req.param("retailer_name"));
        assertEquals("ravi@shop.example", req.param("email"));
        // Address and UPI are left untouched: not sent at all.
        assertNull(req.param("address"));
        assertNull(req.param("upi_id"));

        // A save the server refuses keeps the name unsaved.
        standIn.on("Retailer/updateProfile", r -> ApiStandIn.code(406, "Shop name taken"));
        PrefStore.writeString(prefs, PrefStore.shopNameKey, "");
        open(null);
        inputs().get(0).setText("Ravi Phones");
        click("Save");
        waitFor(() -> "Couldn't save — add it later in Account".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", PrefStore.readString(prefs, PrefStore.shopNameKey));
    }

    @Test
    public void staleTokenShowsSignedInElsewhere() {
        PrefStore.writeString(prefs, PrefStore.loginTokenKey, "old-token");
        DashboardActivity a = open(null);
        waitFor(() -> dialogShows("Signed in elsewhere"));
        assertEquals("0", text(a, R.id.tv_total_count));
    }
}
