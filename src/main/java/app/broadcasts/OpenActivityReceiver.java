package app.broadcasts;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fendeno.emilocker.retailer.ui.activities.NotificationActivity;

/**
 * Registered by the screens for "OPEN_NEW_ACTIVITY", which MyFirebaseMessagingService broadcasts
 * after each push: opens the notification list, where the pushed message is listed.
 */
public class OpenActivityReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent open = new Intent(context, NotificationActivity.class);
        // Single-top: an open list is reused and reloads in onResume.
        open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (!(context instanceof Activity)) open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(open);
    }
}
