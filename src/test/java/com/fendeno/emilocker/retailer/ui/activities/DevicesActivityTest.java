package com.fendeno.emilocker.retailer.ui.activities;

import com.fendeno.emilocker.retailer.TestShop;

import static com.fendeno.emilocker.retailer.TestShop.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fendeno.emilocker.coreui.DeviceLabel;
import com.fendeno.emilocker.retailer.R;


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

/** Devices, SIM alerts and termination password screens against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DevicesActivityTest {
    /**
     * These are the prefs the screens read. The FRP test also checks here for the account the
     * screen stores.
     */
    private final SharedPreferences prefs = PrefStore.getPrefs(RuntimeEnvironment.getApplication());
    private ApiStandIn standIn;

    @Before
    public void start() {
        standIn = TestShop.startStandIn();
        TestShop.signIn(prefs);
    }

    @After
    public void stop() {
        standIn.stop();
    }


    /**
     * -1 means that no adapter has been set. The stale-token test relies on this to show the list
     * was never filled.
     */
    private static int count(Activity a, int listId) {
        RecyclerView.Adapter<?> ad = ((RecyclerView) a.findViewById(listId)).getAdapter();
        return ad == null ? -1 : ad.getItemCount();
    }

    /** Row i of a laid-out list. */
    private static View row(Activity a, int listId, int i) {
        // Child rows exist only after measure and layout; a 1920 height fits the three-row lists
        // used here. getChildAt(i) matches item i only while the list is scrolled to the top.
        RecyclerView list = a.findViewById(listId);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.getChildAt(i);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void sessionsListedWithCurrentMarkedAndAnotherLoggedOut() throws Exception {
        Activity a = Robolectric.buildActivity(DevicesActivity.class).setup().get();
        waitFor(() -> count(a, R.id.rv_devices) == 3);
        assertEquals("3 of 3 devices", ((TextView) a.findViewById(R.id.tv_session_count)).getText().toString());
        // The first row is this device: its label comes from DeviceLabel, it carries the current
        // marker, and it has no logout button.
        View current = row(a, R.id.rv_devices, 0);
        assertEquals(DeviceLabel.get(a), text(current, R.id.tv_session_label));
        assertEquals(View.VISIBLE, current.findViewById(R.id.tv_session_current).getVisibility());
        assertEquals(View.GONE, current.findViewById(R.id.btn_session_logout).getVisibility());

        View other = row(a, R.id.rv_devices, 2);
        assertEquals("Xiaomi Redmi Note 10", text(other, R.id.tv_session_label));
        assertEquals(View.GONE, other.findViewById(R.id.tv_session_current).getVisibility());
        // Logging out the third row sends session id "2", and the list reloads with 2 rows; the
        // session in the second row stays listed.
        other.findViewById(R.id.btn_session_logout).performClick();
        waitFor(() -> count(a, R.id.rv_devices) == 2);
        assertEquals("2", standIn.last("Retailer/logoutSession").param("session_id"));
        assertEquals("samsung SM-A515F", text(row(a, R.id.rv_devices, 1), R.id.tv_session_label));
    }

    @Test
    public void alertsNewestFirstUnseenPostedAsSeenAndMutePostsFlag() throws Exception {
        Activity a = Robolectric.buildActivity(SimAlertsActivity.class).setup().get();
        // Waits for both the three rows and the seen post. The post lists the ids of the unseen
        // alerts, newest first ("13,12").
        waitFor(() -> count(a, R.id.rv_sim_alerts) == 3 && standIn.last("Retailer/markSimAlertsSeen") != null);
        assertEquals("13,12", standIn.last("Retailer/markSimAlertsSeen").param("ids"));
        View newest = row(a, R.id.rv_sim_alerts, 0);
        assertEquals("SIM changed to Airtel 99xxxxxx03", text(newest, R.id.tv_alert_message));
        assertEquals(View.VISIBLE, newest.findViewById(R.id.tv_alert_new).getVisibility());
        // Only unseen alerts carry the new marker; the third, older row has none.
        assertEquals(View.GONE, row(a, R.id.rv_sim_alerts, 2).findViewById(R.id.tv_alert_new).getVisibility());

        assertEquals("Mute", text(newest, R.id.btn_alert_mute));
        // Mute is sent with id 5 and flag 1; after the reload, rows 0 and 2 both offer Unmute.
        newest.findViewById(R.id.btn_alert_mute).performClick();
        waitFor(() -> standIn.last("Retailer/setSimAlert") != null);
        ApiStandIn.Req mute = standIn.last("Retailer/setSimAlert");
        assertEquals("5", mute.param("id"));
        assertEquals("1", mute.param("mute"));
        // After the reload both of that device's alerts offer Unmute, and none is new any more.
        waitFor(() -> "Unmute".equals(text(row(a, R.id.rv_sim_alerts, 0), R.id.btn_alert_mute)));
        assertEquals("Unmute", text(row(a, R.id.rv_sim_alerts, 2), R.id.btn_alert_mute));
        // After the reload no alert is marked new, since the earlier load posted them as seen.
        assertEquals(View.GONE, row(a, R.id.rv_sim_alerts, 0).findViewById(R.id.tv_alert_new).getVisibility());
    }

    @Test
    public void frpConfigShownAndAccountStored() throws Exception {
        Activity a = Robolectric.buildActivity(FrpAccountActivity.class).setup().get();
        TextView account = a.findViewById(R.id.tv_frp_account);
        // The config loads asynchronously; the account shown is also saved under frpMasterKey.
        waitFor(() -> account.getText().length() > 0);
        assertEquals("locks.ravimobiles@gmail.com", account.getText().toString());
        assertEquals("Term-4821", ((TextView) a.findViewById(R.id.tv_frp_password)).getText().toString());
        assertEquals("locks.ravimobiles@gmail.com", PrefStore.readString(prefs, PrefStore.frpMasterKey));
    }

    @Test
    public void emptyAlertListShowsEmptyStateAndPostsNothing() throws Exception {
        standIn.device.alerts.clear();
        Activity a = Robolectric.buildActivity(SimAlertsActivity.class).setup().get();
        waitFor(() -> count(a, R.id.rv_sim_alerts) == 0);
        assertEquals(View.VISIBLE, a.findViewById(R.id.tv_empty).getVisibility());
        assertEquals(null, standIn.last("Retailer/markSimAlertsSeen"));
    }

    @Test
    public void sessionsWithAStaleTokenShowSignedInElsewhere() throws Exception {
        // With a stale token the sessions request is still sent, a dialog appears, and the list
        // never gets an adapter.
        PrefStore.writeString(prefs, PrefStore.loginTokenKey, "old-token");
        Activity a = Robolectric.buildActivity(DevicesActivity.class).setup().get();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertNotNull(standIn.last("Retailer/sessions"));
        assertEquals(-1, count(a, R.id.rv_devices));
    }
}
