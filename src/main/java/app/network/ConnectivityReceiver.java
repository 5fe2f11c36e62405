package app.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fendeno.emilocker.coreui.BrandUi;
import com.fendeno.emilocker.retailer.data.api.Connection;

/** Registered by the screens for CONNECTIVITY_CHANGE: tells the user when the connection drops. */
public class ConnectivityReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Connection.checkConnection(context)) {
            BrandUi.toast(context, "No internet connection");
        }
    }
}
