/*
 * Checks UserListAdapter's static isPendingOn and isOverdueOn against customers built from JSON
 * with a start date, month count, installment amount and amount paid. Whole installments covered
 * by the amount paid are skipped. The next installment is pending on its due day and overdue from
 * the day after. Each due day is counted from the start date and clamped to shorter months.
 */
package app.adapters;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fendeno.emilocker.retailer.data.models.AllUserModel;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;

/** The due (pending today) and overdue rules the customer list's installment tabs filter by. */
public class UserListAdapterDueTest {
    /**
     * All four plan fields are written into the JSON as strings.
     */
    private static AllUserModel customer(String start, int months, int amount, int paid) {
        String json = "{\"emi_date\":\"" + start + "\",\"emi_duration\":\"" + months + "\",\"emi_amount\":\""
                + amount + "\",\"amount_paid\":\"" + paid + "\"}";
        return new Gson().fromJson(json, AllUserModel.class);
    }

    private static Date day(String ymd) throws Exception {
        // Every day is taken at 15:30, so the checks must compare calendar days rather than exact
        // times.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse(ymd + " 15:30");
    }

    @Test
    public void paidInstallmentsAreNeitherDueNorOverdue() throws Exception {
        // 2 of 6 paid (2500 / 1000): installment 2 falls due on 2026-03-10.
        AllUserModel m = customer("2026-01-10", 6, 1000, 2500);
        // The installment due on Feb 10 is covered by payment, so it is not pending; the leftover
        // 500 does not count as a third installment.
        assertFalse(UserListAdapter.isPendingOn(m, day("2026-02-10")));
        assertFalse(UserListAdapter.isOverdueOn(m, day("2026-03-10")));
        assertTrue(UserListAdapter.isPendingOn(m, day("2026-03-10")));
        // From the day after the due date, the unpaid installment is overdue.
        assertTrue(UserListAdapter.isOverdueOn(m, day("2026-03-11")));
    }

    @Test
    public void monthEndStartClampsEachMonthFromTheStart() throws Exception {
        // Started on Jan 31: February's installment is on the 28th, March's on the 31st (not the 28th).
        AllUserModel m = customer("2026-01-31", 6, 1000, 1000);
        assertTrue(UserListAdapter.isPendingOn(m, day("2026-02-28")));
        AllUserModel twoPaid = customer("2026-01-31", 6, 1000, 2000);
        // March 28 is not the due day, because March's date is two months on from Jan 31 and March
        // has a 31st.
        assertFalse(UserListAdapter.isPendingOn(twoPaid, day("2026-03-28")));
        assertTrue(UserListAdapter.isPendingOn(twoPaid, day("2026-03-31")));
    }

    @Test
    public void missingPlanIsNeverDue() throws Exception {
        // An empty start date, zero months or a zero amount each mean there is no plan, so nothing
        // comes due.
        assertFalse(UserListAdapter.isOverdueOn(customer("", 6, 1000, 0), day("2027-01-01")));
        assertFalse(UserListAdapter.isOverdueOn(customer("2026-01-10", 0, 1000, 0), day("2027-01-01")));
        assertFalse(UserListAdapter.isPendingOn(customer("2026-01-10", 6, 0, 0), day("2026-01-10")));
    }
}
