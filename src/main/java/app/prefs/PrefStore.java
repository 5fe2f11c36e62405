/*
 * Holds the name of the single private preferences file and the key strings other classes use with
 * it, plus typed read and write helpers. Callers fetch the SharedPreferences with getPrefs and
 * pass it to the helpers along with one of these keys. Booleans are written with commit, which
 * blocks until stored. Strings and ints use apply, which returns at once and writes in the
 * background. Readers never return null for a missing key: they give false, an empty string or 0.
 */
package app.prefs;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public abstract class PrefStore {

    /**
     * getPrefs and clearPrefs both open the file by this name. Changing it at runtime points them
     * at a different file and leaves the old values unread.
     */
    public static String prefsFileName = "RetailerSharedPref";
    public static String userLoginKey = "isUserLogin";
    public static String localeKey = "locale";
    public static String userNameKey = "userName";
    public static String shopNameKey = "shopName";
    public static String mobileNumberKey = "mobileNumber";
    public static String shopIdKey = "shopId";
    public static String loginKeyPrefKey = "loginKey";
    public static String affiliateIdKey = "affilicantId";
    public static String bypassMailKey = "bypassMail";
    public static String frpMasterKey = "frpMaster";
    public static String emailKey = "email";
    public static String loginTokenKey = "loginToken";
    public static String mpinKey = "mpin";
    public static String mpinUnlockedKey = "mpinUnlocked";
    public static String mpinBiometricKey = "mpinBiometric";
    public static String profileImageKey = "profileImage";
    public static String fcmTokenKey = "fcmToken";
    public static String notifAskedKey = "notifAsked";
    public static String notifNudgeAtKey = "notifNudgeAt";
    public static String forceUpdateMinKey = "forceUpdateMin";
    public static String forceUpdateLatestKey = "forceUpdateLatest";
    public static String updateMessageKey = "updateMessage";
    public static String updateUrlKey = "updateUrl";
    public static String referrerCapturedKey = "referrerCaptured";
    public static String utmSourceKey = "utmSource";
    public static String utmMediumKey = "utmMedium";
    public static String utmCampaignKey = "utmCampaign";
    public static String qrBitmapKey = "qrBitmap";
    public static String approvalPendingKey = "isApprovalPending";
    public static String supportNumberKey = "supportNumber";
    public static String showReleaseKey = "showRelease";
    // Per-method enrolment toggles.
    public static String enrollDirectKey = "enrollMethodDirect";
    public static String enrollPcKey = "enrollMethodPc";
    public static String enrollQr2Key = "enrollMethodQr2";
    public static String enrollSelfKey = "enrollMethodSelf";
    public static String enrollSelfOwnerKey = "enrollMethodSelfOwner";
    public static String enrollRunningKey = "enrollMethodRunning";
    public static String enrollRunningFrpKey = "enrollMethodRunningFrp";
    public static String appSelfRegisterKey = "appSelfRegister";
    public static String cibilEnabledKey = "cibilEnabled";
    public static String manualPayEnabledKey = "manualPayEnabled";
    public static String manualPayWhatsappKey = "manualPayWhatsapp";
    public static String manualPayUpiKey = "manualPayUpi";
    public static String manualPayQrKey = "manualPayQr";
    public static String onlinePayEnabledKey = "onlinePayEnabled";
    public static String myapiPayEnabledKey = "myapiPayEnabled";

    public static SharedPreferences getPrefs(Context context) {
        // Uses the context as passed rather than its application context. The same file name still
        // resolves to the same stored data.
        return context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
    }

    public static void writeBoolean(SharedPreferences sharedPreferences, String key, Boolean value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public static Boolean readBoolean(SharedPreferences sharedPreferences, String key) {
        // A stored false and an absent key both read as false, so callers cannot tell them apart.
        return sharedPreferences.getBoolean(key, false);
    }

    public static void writeString(SharedPreferences sharedPreferences, String key, String value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static String readString(SharedPreferences sharedPreferences, String key) {
        // An empty stored string and a missing key both read as an empty string.
        return sharedPreferences.getString(key, "");
    }

    public static void writeInt(SharedPreferences sharedPreferences, String key, int value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public static int readInt(SharedPreferences sharedPreferences, String key) {
        // A stored 0 and a missing key both give 0. DiagLogger sends that 0 as the shop id when
        // none is saved.
        return sharedPreferences.getInt(key, 0);
    }

    public static void clearPrefs(Activity activity) {
        SharedPreferences sharedPreferences = activity.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Removes every key in the file, including login, token and feature flags, not only the
        // session keys.
        editor.clear();
        editor.apply();
    }
}
