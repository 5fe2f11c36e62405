/*
 * Binds one JSON-built item into each list adapter's row and checks what is visible: formatted
 * dates, initials, state badges, the last-seen colour and which views are hidden. A second test
 * covers dates that fail to parse, and a recycled row that must drop its pending image load when
 * rebound to a user with no image. Rows come straight from onCreateViewHolder and onBindViewHolder
 * with a throwaway parent inside a set-up activity; no RecyclerView is laid out.
 */
package app.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.fendeno.emilocker.retailer.R;
import com.fendeno.emilocker.retailer.data.models.AllUserModel;
import com.fendeno.emilocker.retailer.data.models.NotificationModel;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Each adapter inflates its row and binds one item into it.
 */
@RunWith(RobolectricTestRunner.class)
public class AdaptersBindTest {

    /**
     * Creates a holder for view type 0 and binds position 0, so only the first item of the
     * adapter's list is exercised; returns the inflated row.
     */
    private static View bind(RecyclerView.Adapter adapter, FrameLayout parent) {
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(parent, 0);
        adapter.onBindViewHolder(holder, 0);
        return holder.itemView;
    }

    /**
     * Returns the text of the TextView with the given id in the row; this throws if the id is
     * missing or the view is not a TextView.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Parses one AllUserModel from JSON into a mutable ArrayList; the second test replaces the
     * item with set, which a singleton list would reject.
     */
    private static List<AllUserModel> user(String json) {
        return new ArrayList<>(Collections.singletonList(new Gson().fromJson(json, AllUserModel.class)));
    }

    @Test
    public void eachAdapterBindsARow() {
        // A set-up AppCompatActivity supplies a themed context for inflation and colour lookups.
        Activity a = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        FrameLayout parent = new FrameLayout(a);

        // List row: locked badge, initials, and the last-seen text in the colour of reporting state 2.
        View row = bind(new UserListAdapter(a, user("{\"name\":\"Asha Rao\",\"mobile\":\"9876543210\","
                + "\"imei\":\"1234\",\"model\":\"A1\",\"is_lock\":\"1\",\"added_date\":\"2024-03-01\","
                + "\"reporting_state\":2,\"last_seen\":\"today\"}"), u -> { }), parent);
        assertEquals("Asha Rao", text(row, R.id.tv_name));
        // Initials are the first letters of the two name words, so Asha Rao gives AR.
        assertEquals("AR", text(row, R.id.tv_initials));
        // The stored 2024-03-01 is reformatted as day, full month name and year.
        assertEquals("Added Date: 01 March 2024", text(row, R.id.tv_date));
        // An is_lock of "1" shows the locked button and hides the active one.
        assertEquals(View.VISIBLE, row.findViewById(R.id.btn_locked).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.btn_active).getVisibility());
        TextView seen = row.findViewById(R.id.tv_last_seen);
        assertEquals("Last seen today", seen.getText().toString());
        // Compares the resolved ARGB int of reporting_state_2, which matches reporting_state 2 in
        // the JSON.
        assertEquals(ContextCompat.getColor(a, R.color.reporting_state_2), seen.getCurrentTextColor());

        row = bind(new UserSummaryAdapter(a, user("{\"name\":\"Asha Rao\",\"imei\":\"1234\",\"model\":\"A1\","
                + "\"added_date\":\"2024-03-01 10:30:00\"}")), parent);
        assertEquals("User Name: Asha Rao", text(row, R.id.tv_name));
        assertEquals("A1", text(row, R.id.tv_device_model));
        // Summary dates carry a time, so only the date prefix is asserted.
        assertTrue(text(row, R.id.tv_date).startsWith("Added Date: 01 March 2024"));

        // Detail row: deleted wins over locked.
        row = bind(new UserDetailAdapter(a, user("{\"imei\":\"1234\",\"imei2\":\"5678\",\"emi_duration\":\"12\","
                + "\"is_lock\":\"1\",\"isDeleted\":\"1\",\"added_date\":\"2024-03-01\","
                + "\"updated_date\":\"2024-03-05 09:00:00\"}")), parent);
        // An emi_duration of 12 is shown with a Months suffix.
        assertEquals("12 Months", text(row, R.id.tv_duration));
        assertEquals("5678", text(row, R.id.tv_imei2));
        // The detail row's main date comes from updated_date with the time dropped, so 2024-03-05
        // 09:00:00 gives 05 March 2024.
        assertEquals("05 March 2024", text(row, R.id.tv_date));
        assertEquals(View.VISIBLE, row.findViewById(R.id.btn_deleted).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.btn_locked).getVisibility());

        // Notification row: no body and no image hide those views; no link leaves the row inert.
        List<NotificationModel> notes = new ArrayList<>(Collections.singletonList(
                new Gson().fromJson("{\"title\":\"Offer\",\"created_at\":\"x\"}", NotificationModel.class)));
        row = bind(new NotificationAdapter(a, notes), parent);
        assertEquals("Offer", text(row, R.id.notification_title));
        // created_at is shown as given; "x" is not parsed or reformatted.
        assertEquals("x", text(row, R.id.notification_time));
        assertEquals(View.GONE, row.findViewById(R.id.notification_body).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.notification_image_display).getVisibility());
        // There is no link in the JSON, and the row stays unclickable.
        assertFalse(row.isClickable());
    }

    @Test
    public void unreadableDatesShowADashAndAnImagelessRowDropsThePendingLoad() {
        Activity a = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        FrameLayout parent = new FrameLayout(a);

        // A plain updated date is a date; an added date that does not parse shows a dash, as does the
        // summary's added date without its time.
        String states = "\"is_lock\":\"0\",\"isDeleted\":\"0\",";
        View row = bind(new UserDetailAdapter(a, user("{" + states
                + "\"added_date\":\"2024-03-01\",\"updated_date\":\"2024-03-05\"}")), parent);
        // A date-only added_date parses in the detail row, unlike in the summary row further down.
        assertEquals("01 March 2024", text(row, R.id.tv_added_date));
        assertEquals("05 March 2024", text(row, R.id.tv_date));
        row = bind(new UserDetailAdapter(a, user("{" + states
                + "\"added_date\":\"soon\",\"updated_date\":\"2024-03-05\"}")), parent);
        assertEquals("—", text(row, R.id.tv_added_date));
        row = bind(new UserSummaryAdapter(a, user("{\"name\":\"Asha Rao\",\"added_date\":\"2024-03-01\"}")), parent);
        assertEquals("Added Date: —", text(row, R.id.tv_date));

        // A recycled row rebound to a user without an image no longer waits on the last user's image.
        List<AllUserModel> users = user("{\"name\":\"Asha Rao\",\"profile_img\":\"a.jpg\"}");
        // The click callback does nothing, because only binding is under test.
        UserListAdapter list = new UserListAdapter(a, users, u -> { });
        // One holder is bound twice to mimic RecyclerView reusing a row.
        RecyclerView.ViewHolder holder = list.onCreateViewHolder(parent, 0);
        list.onBindViewHolder(holder, 0);
        ImageView image = holder.itemView.findViewById(R.id.iv_profile);
        // A new DrawableImageViewTarget over the same ImageView reads the request Glide keeps on
        // that view, so non-null means the a.jpg load is attached.
        assertNotNull(new DrawableImageViewTarget(image).getRequest());
        // Replacing the item in place and rebinding the same holder is what a recycled row sees.
        users.set(0, user("{\"name\":\"Ben Roy\"}").get(0));
        list.onBindViewHolder(holder, 0);
        // Null shows the rebind cleared the earlier request instead of letting it finish into this
        // row.
        assertNull(new DrawableImageViewTarget(image).getRequest());
        // Without an image, the initials view is shown instead.
        assertEquals(View.VISIBLE, holder.itemView.findViewById(R.id.tv_initials).getVisibility());
    }
}
