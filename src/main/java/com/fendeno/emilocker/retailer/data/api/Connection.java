/*
 * Holds shared constants for the retailer app's server endpoints, a preference name and the
 * Android managed-device provisioning action and extras, plus one helper that reports whether the
 * device has a usable network connection.
 */
package com.fendeno.emilocker.retailer.data.api;

import android.content.Context;
import android.net.ConnectivityManager;

public class Connection {

    public static final String TOKEN = "token";
    public static final String URL = "https://portal.vendor.example/api/v2/";
    public static final String SERVER_IMAGE_URL = "https://portal.vendor.example/";
    /**
     * Mutable static flag shared by every caller; nothing in this class sets or reads it.
     */
    public static boolean isLocal;
    public static final String TAG = "RETAILER";
    public final static String PREF_NAME= "tokenStatus";
    //Checks the Internet Connection
    //will return true if there is internet or else it will return false
    public static boolean checkConnection(Context context)
    {
        // A null context skips the check and falls through to false instead of throwing.
        if (context != null)
        {
            ConnectivityManager conMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // The active network must exist, be available and be connected; failing any one of the
            // three returns false.
            if (conMgr.getActiveNetworkInfo() != null
                    && conMgr.getActiveNetworkInfo().isAvailable()
                    && conMgr.getActiveNetworkInfo().isConnected()
            )

            {
                return true;
            }
        }
        return false;
    }

    /**
     * These strings repeat the platform's action and extra keys for provisioning a managed device,
     * so they can be used as intent action and extra names.
     */
    public static final String ACTION_PROVISION_MANAGED_DEVICE =
            "android.app.action.PROVISION_MANAGED_DEVICE";

    public static final String PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME =
            "android.app.extra.PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME";



    public static final String PROVISIONING_DEVICE_ADMIN_SIGNATURE_CHECKSUM =
            "android.app.extra.PROVISIONING_DEVICE_ADMIN_SIGNATURE_CHECKSUM";

    public static final String PROVISIONING_DEVICE_ADMIN_PACKAGE_DOWNLOAD_LOCATION =
            "android.app.extra.PROVISIONING_DEVICE_ADMIN_PACKAGE_DOWNLOAD_LOCATION";

    public static final String PROVISIONING_ADMIN_EXTRAS_BUNDLE =
            "android.app.extra.PROVISIONING_ADMIN_EXTRAS_BUNDLE";

    public static final String PROVISIONING_SKIP_ENCRYPTION =
            "android.app.extra.PROVISIONING_SKIP_ENCRYPTION";

    public static final String PROVISIONING_LEAVE_ALL_SYSTEM_APPS_ENABLED =
            "android.app.extra.PROVISIONING_LEAVE_ALL_SYSTEM_APPS_ENABLED";

    public static final String PROVISIONING_SKIP_EDUCATION_SCREENS =
            "android.app.extra.PROVISIONING_SKIP_EDUCATION_SCREENS";

    public static final String PROVISIONING_ALLOW_OFFLINE =
            "android.app.extra.PROVISIONING_ALLOW_OFFLINE";

}
