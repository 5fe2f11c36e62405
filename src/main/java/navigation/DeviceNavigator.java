/*
 * Starts DevicesActivity from the given activity with an explicit intent; the calling activity is
 * not finished.
 */
package navigation;

import android.app.Activity;
import android.content.Intent;

import com.fendeno.emilocker.retailer.ui.activities.DevicesActivity;

/** Opens the signed-in devices screen. */
public abstract class DeviceNavigator {
    public static void openDevices(Activity activity) {
        activity.startActivity(new Intent(activity, DevicesActivity.class));
    }
}
