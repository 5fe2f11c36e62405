package app;

import com.fendeno.emilocker.retailer.TestShop;

import static com.fendeno.emilocker.retailer.TestShop.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fendeno.emilocker.retailer.R;
import com.fendeno.emilocker.retailer.data.api.Retrofit_Client;
import com.fendeno.emilocker.retailer.ui.activities.DashboardActivity;
import com.fendeno.emilocker.retailer.ui.activities.LoginActivity;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.prefs.PrefStore;
import app.support.ui.UpdateChecker;
import standin.ApiStandIn;

/** The crash reporter, the service status dot and the optional update dialog. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {
    private ApiStandIn standIn;
    /**
     * Preferences from PrefStore for the Robolectric application; sign-in state is written here.
     */
    private SharedPreferences prefs;

    @Before
    public void start() {
        standIn = TestShop.startStandIn();
        prefs = PrefStore.getPrefs(RuntimeEnvironment.getApplication());
    }

    @After
    public void stop() {
        standIn.stop();
    }


    private void signIn() {
        TestShop.signIn(prefs);
        PrefStore.writeString(prefs, PrefStore.shopNameKey, standIn.shop.shopName);
        PrefStore.writeString(prefs, PrefStore.userNameKey, standIn.shop.name);
    }

    /**
     * Returns the first diag-log entry that is a crash carrying the worker's message, or null
     * while none has arrived; the scan holds the list's monitor.
     */
    private Map<String, String> crashLogged() {
        synchronized (standIn.account.diagLog) {
            for (Map<String, String> e : standIn.account.diagLog) {
                if ("crash".equals(e.get("event")) && e.get("detail").contains("boom in worker")) return e;
            }
        }
        return null;
    }

    @Test
    public void anUncaughtCrashIsPostedToDiagLog() throws Exception {
        signIn();
        // Nothing catches this throw on the worker, so it goes to whatever uncaught-exception
        // handler the process has installed.
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("boom in worker");
        }, "worker-7");
        worker.start();
        // The join waits at most ten seconds, and the post to the log may still be in flight
        // afterwards, hence the waitFor below.
        worker.join(10000);
        waitFor(() -> crashLogged() != null);
        Map<String, String> e = crashLogged();
        assertEquals("error", e.get("level"));
        assertEquals("retailer", e.get("role"));
        // The detail starts with the thread name, a newline and then the exception's toString, so
        // one prefix check covers both the thread and the message.
        assertTrue(e.get("detail").startsWith("thread=worker-7\njava.lang.IllegalStateException: boom in worker"));
        // Log fields are strings, so the shop id is compared as "101".
        assertEquals("101", e.get("shop_id"));
    }

    /**
     * Reads the solid colour of the service dot's GradientDrawable background; the cast fails if
     * the background is any other drawable type.
     */
    private static int dotColor(LoginActivity a) {
        return ((GradientDrawable) a.findViewById(R.id.dot_service).getBackground()).getColor().getDefaultColor();
    }

    private static LoginActivity statusShown(String label) throws InterruptedException {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TextView status = a.findViewById(R.id.tv_service_status);
        waitFor(() -> label.equals(status.getText().toString()));
        return a;
    }

    @Test
    public void serviceStatusDotIsGreenAmberOrRed() throws Exception {
        assertEquals(0xFF16A34A, dotColor(statusShown("All systems operational")));
        // Taking the database down makes the status read "Service degraded" and the dot amber.
        standIn.account.dbUp = false;
        assertEquals(0xFFD97706, dotColor(statusShown("Service degraded")));
        ApiStandIn gone = ApiStandIn.start(0);
        gone.stop();
        Retrofit_Client.setBaseUrl(gone.baseUrl());
        assertEquals(0xFFDC2626, dotColor(statusShown("Can't reach — check your connection")));
    }

    /**
     * Counts the dialogs still showing whose view tree contains "Update available"; dismissed
     * dialogs stay in ShadowDialog's list but fail isShowing.
     */
    private static int updateDialogs() {
        int n = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && has(d.getWindow().getDecorView(), "Update available")) n++;
        }
        return n;
    }

    /**
     * Depth-first search for a TextView whose text equals the given string; contentEquals compares
     * against any CharSequence, including styled text.
     */
    private static boolean has(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (has(((ViewGroup) v).getChildAt(i), text)) return true;
        }
        return false;
    }

    private long configRequests() {
        return standIn.requests().stream().filter(r -> r.path.equals("Config/app")).count();
    }

    @Test
    public void optionalUpdateDialogShowsOncePerProcess() throws Exception {
        // Another test in this JVM may have shown it already: start from a fresh process's state.
        Field shown = UpdateChecker.class.getDeclaredField("updateDialogShown");
        shown.setAccessible(true);
        shown.set(null, false);
        signIn();
        // Only a latest version and a message are set, with no minimum, so the dashboard offers
        // the optional dialog.
        standIn.account.forceUpdate.put("latest_app_version", 480);
        standIn.account.forceUpdate.put("update_message", "Version 4.8 is out");
        ActivityController<DashboardActivity> c = Robolectric.buildActivity(DashboardActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DashboardActivity.class)).setup();
        waitFor(() -> updateDialogs() == 1);
        assertTrue(has(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Version 4.8 is out"));

        // Dismiss the dialog, then record the request count so the wait below proves that a second
        // config fetch happened after the dialog was seen.
        ShadowDialog.getLatestDialog().dismiss();
        long configs = configRequests();
        // Pausing and resuming the dashboard triggers another config fetch, which the waitFor
        // confirms.
        c.pause().resume();
        waitFor(() -> configRequests() > configs);
        // About half a second of main-looper idling lets any dialog posted from that reply appear
        // before the count is checked.
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // No dialog is showing, so updateDialogShown held back the second offer.
        assertEquals(0, updateDialogs());
    }
}
