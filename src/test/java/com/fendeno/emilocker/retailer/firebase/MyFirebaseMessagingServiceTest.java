/*
 * Feeds RemoteMessage data payloads straight to the service's onMessageReceived and onNewToken
 * under Robolectric, then reads back what the app did. That can be posted notifications and the
 * intent inside each one's content PendingIntent, taken from the shadow NotificationManager. It
 * can also be a dialog shown over a resumed activity, or a token stored in PrefStore. A new
 * service is created before each test, but notifications persist for the length of one test.
 */
package com.fendeno.emilocker.retailer.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fendeno.emilocker.retailer.ui.activities.AppInformationActivity;
import com.fendeno.emilocker.retailer.ui.activities.NotificationActivity;
import com.fendeno.emilocker.retailer.ui.activities.UserDetailsActivity;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.prefs.PrefStore;

/** Pushes as Firebase hands them to the service: which screen a notification opens, the lockshot dialog, the token. */
@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {
    private MyFirebaseMessagingService service;

    @Before
    public void start() {
        // create() runs the service's onCreate before any message is delivered.
        service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    }

    private static RemoteMessage push(String... kv) {
        RemoteMessage.Builder b = new RemoteMessage.Builder("retailer@fcm.googleapis.com");
        // Arguments are read as key/value pairs. The bound i + 1 < kv.length drops a trailing key
        // that has no value.
        for (int i = 0; i + 1 < kv.length; i += 2) b.addData(kv[i], kv[i + 1]);
        return b.build();
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The intent the notification posted under this id opens when tapped. */
    private static Intent opens(int id) {
        // Looks up the notification by its id, then the intent saved in its content PendingIntent,
        // which is what a tap would start.
        Notification n = shadowOf(notifications()).getNotification(id);
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    @Test
    public void notificationOpensCustomerLinkOrNotificationList() {
        // A new_customer push carrying id 201 is posted under id 201. Its tap opens
        // UserDetailsActivity with that id as userId and the imei as userImei.
        service.onMessageReceived(push("title", "New customer", "body", "Amit Sharma added", "action", "new_customer",
                "id", "201", "imei", "356938035643809"));
        Intent customer = opens(201);
        assertEquals(UserDetailsActivity.class.getName(), customer.getComponent().getClassName());
        assertEquals("201", customer.getStringExtra("userId"));
        assertEquals("356938035643809", customer.getStringExtra("userImei"));
        assertEquals("New customer", String.valueOf(shadowOf(notifications()).getNotification(201).extras
                .getCharSequence(Notification.EXTRA_TITLE)));

        // A push with a link and no id. It is found by title, and tapping it must fire ACTION_VIEW
        // on the link.
        service.onMessageReceived(push("title", "Offer", "body", "Keys at half price", "link", "https://shop.example/offer"));
        Notification link = null;
        // Keeps the last notification whose title matches.
        for (Notification n : shadowOf(notifications()).getAllNotifications()) {
            if ("Offer".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) link = n;
        }
        Intent view = shadowOf(link.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://shop.example/offer", view.getDataString());

        // With no action, link or id, the notification is posted under id 0 and opens the
        // notification list.
        service.onMessageReceived(push("title", "Hello", "body", "Plain notice"));
        assertEquals(NotificationActivity.class.getName(), opens(0).getComponent().getClassName());
    }

    @Test
    public void lockshotInForegroundShowsTheDialogOverTheScreen() {
        // A resumed activity puts the app in the foreground, so a lockshot push becomes a dialog
        // over this screen.
        Activity screen = Robolectric.buildActivity(AppInformationActivity.class).setup().get();
        // The count before the push proves the foreground lockshot posts no notification.
        int before = shadowOf(notifications()).size();
        service.onMessageReceived(push("type", "lockshot", "title", "Locked", "body", "Priya Verma's phone is locked",
                "id", "202", "imei", "356938035643817"));
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals(before, shadowOf(notifications()).size());
        View root = d.getWindow().getDecorView();
        assertTrue(find(root, "Priya Verma's phone is locked") != null);
        // The dialog's button starts UserDetailsActivity from the host screen with the pushed id
        // and dismisses itself.
        find(root, "View Device").performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(UserDetailsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("202", next.getStringExtra("userId"));
        assertTrue(!d.isShowing());
    }

    @Test
    public void onNewTokenStoresIt() {
        service.onNewToken("fcm-token-1");
        // The new token is kept under fcmTokenKey in the app prefs.
        assertEquals("fcm-token-1", PrefStore.readString(PrefStore.getPrefs(service), PrefStore.fcmTokenKey));
    }

    /**
     * Depth-first search for the first TextView whose text equals exactly, or null when none does.
     */
    private static View find(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }
}
