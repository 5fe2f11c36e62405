/*
 * Robolectric tests of AllUsersActivity against ApiStandIn's seeded customers. Each test starts
 * the server and signs in through TestShop, then opens the activity with an optional "type" extra
 * and waits for counts to arrive. It then checks pill counts, the names on the visible rows and
 * the request parameters the server recorded. It also checks the installment summary line for a
 * picked date, the cached list when the server is gone, and which screen a row opens. names()
 * forces a layout pass so the RecyclerView binds rows without a drawn window.
 */
package com.fendeno.emilocker.retailer.ui.activities;

import com.fendeno.emilocker.retailer.TestShop;

import static com.fendeno.emilocker.retailer.TestShop.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fendeno.emilocker.retailer.R;

import java.util.ArrayList;
import java.util.Calendar;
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

/** The customer list against the stand-in's seeded customers 201-206 (with_ext=1 lists all six). */
@RunWith(RobolectricTestRunner.class)
public class AllUsersActivityTest {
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


    private static AllUsersActivity open(String type) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), AllUsersActivity.class);
        // A null type leaves the extra out, which gives the default list. "Installments" and
        // "Lock" open other modes.
        if (type != null) i.putExtra("type", type);
        return Robolectric.buildActivity(AllUsersActivity.class, i).setup().get();
    }

    private static String text(AllUsersActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The names on the rows the list shows now. */
    private static List<String> names(AllUsersActivity a) {
        RecyclerView list = a.findViewById(R.id.userRecycler);
        // A fixed 1080x4000 measure and layout make the RecyclerView create and bind rows. Only
        // rows that fit in those 4000 pixels become children, so a longer list would be cut short
        // here.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_name)).getText().toString());
        }
        return out;
    }

    private static View row(AllUsersActivity a, String name) {
        // When the name is not shown, indexOf gives -1 and getChildAt has no row to return.
        int at = names(a).indexOf(name);
        return ((RecyclerView) a.findViewById(R.id.userRecycler)).getChildAt(at);
    }

    private static AllUsersActivity loaded(String type) throws InterruptedException {
        AllUsersActivity a = open(type);
        // The active pill reading "Active 4" marks the seeded list as loaded.
        waitFor(() -> "Active 4".equals(text(a, R.id.filter_active)));
        return a;
    }

    @Test
    public void filtersByStatusAndSearchesByNameAndImei() throws Exception {
        AllUsersActivity a = loaded(null);
        // The default list asks the server for every customer, with with_ext=1.
        assertEquals("1", standIn.last("Retailer/allUsers").param("with_ext"));
        assertEquals("Locked 1", text(a, R.id.filter_locked));
        assertEquals("Deactivated 1", text(a, R.id.filter_deactivated));
        // The active pill is selected at start and shows the four active customers in server
        // order.
        assertEquals(List.of("Amit Sharma", "Neha Gupta", "Rahul Singh", "Kavita Rao"), names(a));
        a.findViewById(R.id.filter_locked).performClick();
        assertEquals(List.of("Priya Verma"), names(a));
        a.findViewById(R.id.filter_deactivated).performClick();
        assertEquals(List.of("Suresh Patel"), names(a));

        EditText search = a.findViewById(R.id.search_input);
        // Upper-case input still finds a mixed-case name. waitFor is used because the filtered
        // rows may appear only after later looper work.
        search.setText("NEHA");
        waitFor(() -> names(a).equals(List.of("Neha Gupta")));
        // Digits from the middle of an IMEI select the one customer whose IMEI contains them.
        search.setText("643817");
        waitFor(() -> names(a).equals(List.of("Priya Verma")));
    }

    @Test
    public void installmentTabsFollowThePickedDate() throws Exception {
        AllUsersActivity a = open("Installments");
        // Today: 201 is overdue; it, 202, 204, 205 and 206 have one falling due.
        waitFor(() -> text(a, R.id.summary_text).startsWith("1 customer(s) with overdue"));
        a.findViewById(R.id.install_due_on).performClick();
        // Switching to the due-on tab counts the five customers with an installment due today.
        assertTrue(text(a, R.id.summary_text).startsWith("5 installment(s) due on"));
        assertEquals(5, names(a).size());

        // Tomorrow: nothing falls due, and all five are overdue.
        a.findViewById(R.id.date_label).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, 1);
        // Calendar.add moves to tomorrow and rolls the month or year over at their ends.
        // updateDate then sets the picker to that date.
        picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the refresh that the positive button posted before the summary is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(text(a, R.id.summary_text), text(a, R.id.summary_text).startsWith("0 installment(s) due on"));
        // A picked date that is not today drops "Today" from the label.
        assertTrue(text(a, R.id.date_label).indexOf("Today") < 0);
        a.findViewById(R.id.install_due_as_of).performClick();
        // As of tomorrow, all five of those customers count as overdue.
        assertTrue(text(a, R.id.summary_text).startsWith("5 customer(s) with overdue"));
        assertEquals(5, names(a).size());
    }

    @Test
    public void showsTheCachedListWhenTheServerIsGone() throws Exception {
        loaded(null);
        // With the server stopped, the second open can only show what the first load cached.
        standIn.stop();
        AllUsersActivity again = open(null);
        assertEquals("Active 4", text(again, R.id.filter_active));
        assertEquals(4, names(again).size());
        // The empty-state view stays hidden because the cached rows are shown.
        assertEquals(View.GONE, again.findViewById(R.id.empty).getVisibility());
        // The whole list is cached, not only the pill that showed.
        assertEquals("Deactivated 1", text(again, R.id.filter_deactivated));
        again.findViewById(R.id.filter_locked).performClick();
        assertEquals(List.of("Priya Verma"), names(again));
    }

    @Test
    public void anUnlistedCodeOrAMissingListEndsTheLoading() throws Exception {
        // No cached list: an unlisted code still hides the placeholder.
        standIn.on("Retailer/allUsers", r -> ApiStandIn.code(500, "Try later"));
        AllUsersActivity a = open(null);
        View shimmer = a.findViewById(R.id.shimmer_view);
        // Even that unhandled code must end the loading placeholder.
        waitFor(() -> shimmer.getVisibility() == View.GONE);
        // A 200 without its list, then the next load.
        standIn.on("Retailer/allUsers", r -> ApiStandIn.ok(ApiStandIn.map("code", 200)));
        // Two rounds show that a 200 with no list ends loading and that a later fetch ends loading
        // again.
        for (int i = 0; i < 2; i++) {
            a.fetchUsers();
            waitFor(() -> shimmer.getVisibility() == View.GONE);
        }
    }

    @Test
    public void lockListOpensOnTheLockedCustomers() throws Exception {
        AllUsersActivity a = open("Lock");
        waitFor(() -> "Locked 1".equals(text(a, R.id.filter_locked)));
        // The Lock type asks the server with is_lock=1 and shows only the locked customer.
        assertEquals("1", standIn.last("Retailer/allUsers").param("is_lock"));
        assertEquals(List.of("Priya Verma"), names(a));
    }

    @Test
    public void opensUserDetailsOrTheExternalLockScreen() throws Exception {
        AllUsersActivity a = loaded(null);
        // A regular customer's row opens UserDetailsActivity with its id, 201.
        row(a, "Amit Sharma").findViewById(R.id.item_layout).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(UserDetailsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("201", next.getStringExtra("userId"));

        // An external customer's row opens ExtlockDetailActivity instead, with id 205.
        row(a, "Rahul Singh").findViewById(R.id.item_layout).performClick();
        next = shadowOf(a).getNextStartedActivity();
        assertEquals(ExtlockDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("205", next.getStringExtra("userId"));
    }
}
