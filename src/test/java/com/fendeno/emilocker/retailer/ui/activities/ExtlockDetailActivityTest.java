package com.fendeno.emilocker.retailer.ui.activities;

import com.fendeno.emilocker.retailer.TestShop;

import static com.fendeno.emilocker.retailer.TestShop.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.fendeno.emilocker.retailer.R;
import com.fendeno.emilocker.retailer.data.models.AllUserModel;
import com.google.gson.Gson;

import java.time.LocalDate;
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

import app.prefs.PrefStore;
import standin.ApiStandIn;

/** The external-lock device screen against the API stand-in: 205 is DLC-7001, 206 is IOS-8001. */
@RunWith(RobolectricTestRunner.class)
public class ExtlockDetailActivityTest {
    private ApiStandIn standIn;
    private ExtlockDetailActivity a;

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


    /** Opens the row as AllUsersActivity does: the allUsers row, read by Gson, as "userData"; waits for the schedule. */
    private void open(String id) throws InterruptedException {
        AllUserModel row = new Gson().fromJson(ApiStandIn.json(standIn.customer.find(id)), AllUserModel.class);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ExtlockDetailActivity.class);
        i.putExtra("userId", id).putExtra("userData", row);
        a = Robolectric.buildActivity(ExtlockDetailActivity.class, i).setup().get();
        waitFor(() -> texts(a.findViewById(R.id.scheduleContainer)).contains("Loan summary"));
    }

    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    /** The view whose text is the label (or an emoji then the label). */
    private static TextView find(View v, String label) {
        if (v instanceof TextView) {
            String t = ((TextView) v).getText().toString();
            if (t.equals(label) || t.endsWith("  " + label)) return (TextView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView f = find(((ViewGroup) v).getChildAt(i), label);
                if (f != null) return f;
            }
        }
        return null;
    }

    private static void tap(View root, String label) {
        View v = find(root, label);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
    }

    private void tap(String label) {
        tap(a.getWindow().getDecorView(), label);
    }

    /** The showing dialog that holds the label. */
    private static View dialog(String label) throws InterruptedException {
        waitFor(() -> { Dialog d = ShadowDialog.getLatestDialog(); return d != null && d.isShowing() && find(d.getWindow().getDecorView(), label) != null; });
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private static void type(View dialog, String hint, String text) {
        for (View v : dialog.getTouchables()) {
            if (v instanceof EditText && hint.equals(String.valueOf(((EditText) v).getHint()))) ((EditText) v).setText(text);
        }
    }

    /** Runs the tap and returns the request it posts to the path. */
    private ApiStandIn.Req posts(String path, Runnable tap) throws InterruptedException {
        int before = count(path);
        tap.run();
        waitFor(() -> count(path) > before);
        ApiStandIn.Req r = standIn.last(path);
        assertTrue(standIn.authorized(r));
        return r;
    }

    private int count(String path) {
        int n = 0;
        for (ApiStandIn.Req r : standIn.requests()) if (r.path.equals(path)) n++;
        return n;
    }

    private int scheduleRows(String ending) {
        int n = 0;
        for (String t : texts(a.findViewById(R.id.scheduleContainer))) if (t.startsWith("₹") && t.endsWith(ending)) n++;
        return n;
    }

    @Test
    public void dlcControlsPostTheirRoutesAndFields() throws Exception {
        open("205");
        tap("Controls");
        ApiStandIn.Req r = posts("Retailer/extlockDlcAction", () -> tap("Lock"));
        assertEquals("3", r.param("action"));
        assertEquals("DLC-7001", r.param("deviceRegistrationNumber"));
        waitFor(() -> texts(a.findViewById(R.id.summaryContainer)).contains("LOCKED"));
        assertEquals("4", posts("Retailer/extlockDlcAction", () -> tap("Unlock")).param("action"));
        r = posts("Retailer/extlockDlcAction", () -> tap("Notify (reminder)"));
        assertEquals("1", r.param("action"));
        assertEquals("EMI Payment Reminder", r.param("title"));
        tap("App lock");
        View d = dialog("Restrict apps");
        r = posts("Retailer/extlockDlcAppLock", () -> tap(d, "Restrict apps"));
        assertEquals("DLC-7001", r.param("deviceRegistrationNumber"));
        assertEquals("1", r.param("applockFlag"));
        tap("Temporary unlock");
        View t = dialog("Unlock temporarily");
        String date = LocalDate.now().plusDays(3).toString();
        type(t, "Extend until (YYYY-MM-DD)", date);
        assertEquals(date, posts("Retailer/extlockDlcTempUnlock", () -> tap(t, "Unlock temporarily")).param("extendedDate"));
        tap("Unregister");
        View u = dialog("Unregister");
        assertEquals("DLC-7001", posts("Retailer/extlockDlcUnregister", () -> tap(u, "Unregister")).param("deviceRegistrationNumber"));
        waitFor(() -> a.isFinishing());
    }

    @Test
    public void iphoneControlsPostTheirRoutesAndFields() throws Exception {
        open("206");
        tap("Controls");
        ApiStandIn.Req r = posts("Retailer/extlockIosAction", () -> tap("Lock"));
        assertEquals("LOCK", r.param("action"));
        assertEquals("IOS-8001", r.param("deviceRegNum"));
        assertEquals("UNLOCK", posts("Retailer/extlockIosAction", () -> tap("Unlock")).param("action"));
        tap("App lock");
        View d = dialog("Release apps");
        r = posts("Retailer/extlockIosAppLock", () -> tap(d, "Release apps"));
        assertEquals("IOS-8001", r.param("deviceRegNum"));
        assertEquals("0", r.param("flag"));
        assertEquals("IOS-8001", posts("Retailer/extlockIosLocation", () -> tap("Locate")).param("deviceRegNum"));
        dialog("28.6139, 77.2090");
        tap("Record payment");
        View p = dialog("Pay");
        type(p, "Loan number", "LN-8001");
        type(p, "Amount", "4500");
        r = posts("Retailer/extlockEmiPay", () -> tap(p, "Pay"));
        assertEquals("IOS-8001", r.param("deviceRegNum"));
        waitFor(() -> scheduleRows("PAID") == 1);
        tap("Uninstall");
        View u = dialog("Uninstall");
        assertEquals("IOS-8001", posts("Retailer/extlockIosUninstall", () -> tap(u, "Uninstall")).param("deviceRegNum"));
        waitFor(() -> a.isFinishing());
    }

    @Test
    public void scheduleRendersFromBothDataShapes() throws Exception {
        open("205");
        assertEquals(8, scheduleRows("₹2000  PENDING"));
        assertEquals("DLC-7001", standIn.last("Retailer/extlockEmiPlan").param("deviceId"));
        // Only the picked tab reads bold.
        tap("Installments");
        tap("Controls");
        android.graphics.Typeface left = find(a.getWindow().getDecorView(), "Installments").getTypeface();
        assertTrue(left == null || left.getStyle() == android.graphics.Typeface.NORMAL);
        assertEquals(android.graphics.Typeface.BOLD, find(a.getWindow().getDecorView(), "Controls").getTypeface().getStyle());
        standIn.extlock.nestedPlan = true;
        open("205");
        assertEquals(8, scheduleRows("₹2000  PENDING"));
    }

    @Test
    public void addLoanPayEmiAndEditCustomerPostAndRefresh() throws Exception {
        open("205");
        tap("Add / edit loan");
        View d = dialog("Add");
        String due = LocalDate.now().plusMonths(1).toString();
        String[][] fields = {{"Loan number", "LN-9001"}, {"Bank ID", "7"}, {"Product price", "12000"}, {"Down payment", "2000"},
                {"Balance financed", "10000"}, {"Tenure (installments)", "2"}, {"Per-installment amount", "5000"},
                {"Total EMI amount", "10000"}, {"Interest rate %", "12"}, {"First due date (YYYY-MM-DD)", due}};
        for (String[] f : fields) type(d, f[0], f[1]);
        ApiStandIn.Req r = posts("Retailer/extlockEmiAdd", () -> tap(d, "Add"));
        assertEquals("DLC-7001", r.param("deviceId"));
        assertEquals("5000", r.param("perMonthEmi"));
        assertEquals("10000", r.param("totalEmiAmount"));
        assertEquals("12", r.param("interestRate"));
        assertEquals(due, r.param("dueDate"));
        waitFor(() -> scheduleRows("₹5000  PENDING") == 2);

        tap("Record payment");
        View p = dialog("Pay");
        type(p, "Loan number", "LN-9001");
        type(p, "Amount", "5000");
        type(p, "Transaction reference", "TX-1");
        r = posts("Retailer/extlockEmiPay", () -> tap(p, "Pay"));
        assertEquals("CASH", r.param("PaymentMode"));
        assertEquals("TX-1", r.param("transactionReference"));
        assertNull(r.param("deviceRegNum"));
        waitFor(() -> scheduleRows("₹5000  PAID") == 1);

        tap("Edit customer");
        View e = dialog("Save");
        type(e, "Customer name", "Rahul K Singh");
        type(e, "Customer mobile", "9811100099");
        r = posts("Retailer/extlockUpdateCustomer", () -> tap(e, "Save"));
        assertEquals("DLC-7001", r.param("reg_num"));
        assertEquals("9811100099", r.param("customerMobile"));
        waitFor(() -> texts(a.findViewById(R.id.summaryContainer)).contains("Rahul K Singh"));
        // The next read of the device gives the saved customer.
        posts("Retailer/extlockSingle", () -> tap("Lock"));
        waitFor(() -> texts(a.findViewById(R.id.summaryContainer)).contains("LOCKED"));
        assertTrue(texts(a.findViewById(R.id.summaryContainer)).contains("Reg DLC-7001  ·  9811100099"));
    }
}
