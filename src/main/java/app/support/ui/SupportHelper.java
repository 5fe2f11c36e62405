/*
 * Gathers support contact data and presents it, along with a few session and config helpers. Phone
 * numbers come from a cached support config JSON in default shared preferences, or else from the
 * brand value plus a stored number. showSupportDialog turns them into a bottom sheet whose buttons
 * dismiss it and launch dial, WhatsApp, mail or browser intents. fetchSupportConfigAsync refreshes
 * that cache on a background thread, while refreshAppConfig pulls app settings through Retrofit
 * into PrefStore and then runs the update check. Most steps swallow their exceptions, so failures
 * leave earlier cached values in place.
 */
package app.support.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.fendeno.emilocker.coreui.Brand;
import com.fendeno.emilocker.coreui.BrandUi;
import com.fendeno.emilocker.retailer.R;
import com.fendeno.emilocker.retailer.data.RetailerApp;
import com.fendeno.emilocker.retailer.data.api.Retrofit_Client;
import com.fendeno.emilocker.retailer.ui.activities.ApprovalPendingActivity;
import com.fendeno.emilocker.retailer.ui.activities.LoginActivity;

import app.prefs.PrefStore;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Support contacts, number normalization, and reusable support dialog.
 */
public abstract class SupportHelper {

    /** Mark approval as pending and navigate to ApprovalPendingActivity. */
    public static void openApprovalPending(Activity ctx) {
        // The pending flag is written before navigating, so it is already stored when
        // ApprovalPendingActivity starts; finish() then closes the current screen.
        SharedPreferences prefs = PrefStore.getPrefs(ctx);
        PrefStore.writeBoolean(prefs, PrefStore.approvalPendingKey, true);
        Intent intent = new Intent(ctx, ApprovalPendingActivity.class);
        ctx.startActivity(intent);
        ctx.finish();
    }

    /**
     * One support phone number and whether a WhatsApp button should be shown for it; the shown
     * code builds it only from trimmed numbers of at least six characters.
     */
    public static final class SupportContact {
        public final String number;
        public final boolean hasWhatsapp;
        SupportContact(String number, boolean hasWhatsapp) {
            this.number = number; this.hasWhatsapp = hasWhatsapp;
        }
    }

    /** Add all phone numbers parsed from a delimited string. */
    private static void addPhoneNumbers(Set<String> out, String data) {
        if (data == null) return;
        // Splits on runs of commas, semicolons, slashes, pipes or whitespace; pieces shorter than
        // six characters are dropped and the set drops repeats, so "12345, 1234567/1234567" adds
        // only "1234567".
        for (String piece : data.split("[,;/|\\s]+")) {
            String number = piece.trim();
            if (number.length() >= 6) out.add(number);
        }
    }

    /** Load the cached support config JSON from SharedPreferences. */
    private static JSONObject loadSupportConfig(Context ctx) {
        try {
            // Reads the same default-preferences key that fetchSupportConfig writes.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
            String json = prefs.getString("support_config_json", "");
            // Lengths of two or less, such as "" or "{}", hold no usable object and give null, as
            // does any parse error.
            if (json != null && json.length() > 2) {
                return new JSONObject(json);
            }
        } catch (Exception ignored) {}
        return null;
    }

    public static String getAppVersionName(Context ctx) {
        try {
            // Returns the installed versionName, or "" if the package lookup throws.
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** Get structured support contacts: phones with WhatsApp flags. */
    public static List<SupportContact> getSupportContacts(Activity ctx) {
        List<SupportContact> contacts = new ArrayList<>();
        JSONObject config = loadSupportConfig(ctx);
        if (config != null) {
            // Only entries of "phones" that are objects with a number of at least six characters
            // after trimming become contacts; a missing "whatsapp" flag counts as false.
            JSONArray phones = config.optJSONArray("phones");
            if (phones != null) {
                for (int i = 0; i < phones.length(); i++) {
                    JSONObject phone = phones.optJSONObject(i);
                    if (phone == null) continue;
                    String num = phone.optString("number", "").trim();
                    if (num.length() >= 6)
                        contacts.add(new SupportContact(num, phone.optBoolean("whatsapp", false)));
                }
            }
        }
        // A config that is absent, unparsable or without valid phones leaves the list empty, so
        // the brand and stored numbers are used instead and every one of them is marked as having
        // WhatsApp.
        if (contacts.isEmpty()) {
            // Fallback: use all known numbers, assume WhatsApp on
            for (String num : getSupportNumbers(ctx.getApplicationContext()))
                contacts.add(new SupportContact(num, true));
        }
        return contacts;
    }

    public static String getPrimarySupportNumber(Context ctx) {
        // The first number comes first in insertion order. That is Brand.support when it yields a
        // number, and the stored supportNumberKey otherwise.
        List<String> nums = getSupportNumbers(ctx);
        return nums.isEmpty() ? "" : nums.get(0);
    }

    public static List<String> getSupportNumbers(Context ctx) {
        // The LinkedHashSet keeps first-seen order and removes duplicates, so a stored number
        // equal to a brand number appears once, in the brand's position.
        Set<String> set = new LinkedHashSet<>();
        try {
            // An exception here ends collection but keeps the numbers already added, so a failure
            // reading preferences still returns the brand numbers.
            addPhoneNumbers(set, Brand.support(ctx));
            SharedPreferences prefs = PrefStore.getPrefs(ctx);
            addPhoneNumbers(set, PrefStore.readString(prefs, PrefStore.supportNumberKey));
        } catch (Exception ignored) {}
        if (set.isEmpty()) { }
        return new ArrayList<>(set);
    }

    private static void fetchSupportConfig(Context ctx) {
        int shopId = 0;
        try {
            SharedPreferences prefs = PrefStore.getPrefs(ctx);
            shopId = PrefStore.readInt(prefs, PrefStore.shopIdKey);
        } catch (Throwable ignored) {}
        HttpURLConnection conn = null;
        try {
            // The shop_id query parameter is added only for a positive id, so a missing or zero id
            // requests the config without it.
            String url = Retrofit_Client.baseUrl("https://support-host.example/api/v2/") + "Config/support"
                + (shopId > 0 ? "?shop_id=" + shopId : "");
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Eight-second connect and read limits bound how long the background thread can block.
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            conn.setRequestProperty("Accept", "application/json");
            // Only an HTTP 200 response is cached; any other status, timeout or I/O error leaves
            // the previous cached JSON untouched.
            if (conn.getResponseCode() == 200) {
                StringBuilder sb = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(conn.getInputStream()))) {
                    String line;
                    while ((line = reader.readLine()) != null) sb.append(line);
                }
                String json = sb.toString();
                // If parsing throws, the write below is skipped, so malformed text never replaces
                // the cached config.
                new JSONObject(json); // validate
                PreferenceManager.getDefaultSharedPreferences(ctx)
                    .edit().putString("support_config_json", json).apply();
            }
        } catch (Exception ignored) {
        } finally {
            // Disconnect runs on every path, including failures after the connection opened.
            if (conn != null) try { conn.disconnect(); } catch (Throwable ignored) {}
        }
    }

    private static void dialNumber(BottomSheetDialog dlg, Activity ctx, String num, View v) {
        // Each launcher dismisses the sheet first, then starts its intent; a missing handler is
        // ignored for dial, mail and web, while WhatsApp failures show a toast instead.
        dlg.dismiss();
        try { ctx.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + num))); } catch (Exception ignored) {}
    }
    private static void openWhatsAppNumber(BottomSheetDialog dlg, Activity ctx, String num, View v) {
        dlg.dismiss();
        // toWhatsAppDigits strips formatting before the number is placed in the web link path.
        try { ctx.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://wa.me/" + toWhatsAppDigits(num)))); }
        catch (Exception e) { BrandUi.toast(ctx, "WhatsApp not installed"); }
    }
    private static void dialContact(BottomSheetDialog dlg, Activity ctx, SupportContact sc, View v) {
        dlg.dismiss();
        try { ctx.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + sc.number))); } catch (Exception ignored) {}
    }
    private static void openWhatsAppContact(BottomSheetDialog dlg, Activity ctx, SupportContact sc, View v) {
        dlg.dismiss();
        try { ctx.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://wa.me/" + toWhatsAppDigits(sc.number)))); }
        catch (Exception e) { BrandUi.toast(ctx, "WhatsApp not installed"); }
    }
    private static void sendEmail(BottomSheetDialog dlg, Activity ctx, String email, View v) {
        dlg.dismiss();
        try { ctx.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email))); } catch (Exception ignored) {}
    }
    private static void openWebsite(BottomSheetDialog dlg, Activity ctx, String url, View v) {
        dlg.dismiss();
        try { ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch (Exception ignored) {}
    }

    /** Clear session and navigate to LoginActivity. */
    public static void logoutToLogin(Activity ctx) {
        // Clears all stored preferences, then NEW_TASK with CLEAR_TASK replaces the whole back
        // stack with the login screen, so back cannot return to signed-in screens; finish() also
        // closes the caller.
        PrefStore.clearPrefs(ctx);
        Intent i = new Intent(ctx, LoginActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        ctx.startActivity(i);
        ctx.finish();
    }

    /**
     * Refresh cached config values from the API and store them locally,
     * then run the update check on the visible activity.
     */
    public static void refreshAppConfig(Context ctx) {
        int shopId = 0;
        // A shop id that cannot be read falls back to 0 and is still passed to getAppConfig.
        try { shopId = PrefStore.readInt(PrefStore.getPrefs(ctx), PrefStore.shopIdKey); } catch (Throwable ignored) {}
        try {
            // enqueue runs the request asynchronously; onFailure ignores errors, so a failed call
            // leaves every stored setting as it was.
            Retrofit_Client.getInstance().getApi().getAppConfig(shopId).enqueue(new Callback() {
                @Override
                public void onResponse(Call call, Response response) {
                    try {
                        if (response.body() == null) return;
                        // The body of the raw Callback is read as text and parsed; a null body or
                        // a missing "settings" object ends the update before anything is written.
                        JSONObject root = new JSONObject(((okhttp3.ResponseBody) response.body()).string());
                        JSONObject settings = root.optJSONObject("settings");
                        if (settings == null) return;
                        SharedPreferences prefs = PrefStore.getPrefs(ctx);
                        String supportNumber = settings.optString("support_number", "");
                        // The support number is only replaced by a trimmed value of six or more
                        // characters, so a blank server value keeps the old number.
                        if (supportNumber != null && supportNumber.trim().length() >= 6) PrefStore.writeString(prefs, PrefStore.supportNumberKey, supportNumber.trim());
                        // Every other setting is overwritten on each successful response; a key
                        // missing from "settings" writes the default given here, e.g. "0" for
                        // app_self_register and "1" for enroll_method_direct.
                        PrefStore.writeString(prefs, PrefStore.appSelfRegisterKey, settings.optString("app_self_register", "0"));
                        PrefStore.writeString(prefs, PrefStore.enrollDirectKey, settings.optString("enroll_method_direct", "1"));
                        PrefStore.writeString(prefs, PrefStore.enrollPcKey, settings.optString("enroll_method_pc", "1"));
                        PrefStore.writeString(prefs, PrefStore.enrollQr2Key, settings.optString("enroll_method_qr2", "1"));
                        PrefStore.writeString(prefs, PrefStore.enrollSelfKey, settings.optString("enroll_method_self", "0"));
                        PrefStore.writeString(prefs, PrefStore.enrollSelfOwnerKey, settings.optString("enroll_method_self_owner", "0"));
                        PrefStore.writeString(prefs, PrefStore.enrollRunningKey, settings.optString("enroll_method_running", "0"));
                        PrefStore.writeString(prefs, PrefStore.enrollRunningFrpKey, settings.optString("enroll_method_running_frp", "0"));
                        PrefStore.writeString(prefs, PrefStore.cibilEnabledKey, settings.optString("cibil_enabled", "0"));
                        PrefStore.writeString(prefs, PrefStore.manualPayEnabledKey, settings.optString("manual_pay_enabled", "0"));
                        PrefStore.writeString(prefs, PrefStore.manualPayWhatsappKey, settings.optString("manual_pay_whatsapp", ""));
                        PrefStore.writeString(prefs, PrefStore.manualPayUpiKey, settings.optString("manual_pay_upi", ""));
                        PrefStore.writeString(prefs, PrefStore.manualPayQrKey, settings.optString("manual_pay_qr", ""));
                        PrefStore.writeString(prefs, PrefStore.onlinePayEnabledKey, settings.optString("online_pay_enabled", "1"));
                        PrefStore.writeString(prefs, PrefStore.myapiPayEnabledKey, settings.optString("myapi_pay_enabled", "0"));
                        JSONObject forceUpdate = root.optJSONObject("force_update");
                        // Only the "retailer-sideload" entry under "force_update" is read; if
                        // either level is missing, an empty object is used, so both version limits
                        // become 0 and the message and URL become "".
                        JSONObject retailer = forceUpdate != null ? forceUpdate.optJSONObject("retailer-sideload") : null;
                        if (retailer == null) retailer = new JSONObject();
                        PrefStore.writeInt(prefs, PrefStore.forceUpdateMinKey, retailer.optInt("min_app_version", 0));
                        PrefStore.writeInt(prefs, PrefStore.forceUpdateLatestKey, retailer.optInt("latest_app_version", 0));
                        PrefStore.writeString(prefs, PrefStore.updateMessageKey, retailer.optString("update_message", ""));
                        PrefStore.writeString(prefs, PrefStore.updateUrlKey, retailer.optString("update_url", ""));
                        // The update check runs only when an activity is currently visible, and is
                        // posted to that activity's UI thread.
                        Activity visible = RetailerApp.currentActivity();
                        if (visible != null) {
                            visible.runOnUiThread(() -> UpdateChecker.checkForUpdate(visible));
                        }
                    } catch (Exception ignored) {}
                }
                @Override public void onFailure(Call call, Throwable t) {}
            });
        } catch (Exception ignored) {}
    }

    /** Fetch support config from API in background (for support dialog use). */
    public static void fetchSupportConfigAsync(Context ctx) {
        // The application context is captured so the thread holds no reference to the activity
        // passed in.
        final Context app = ctx.getApplicationContext();
        // A separate thread is used because fetchSupportConfig does blocking network I/O, which
        // Android does not allow on the main thread.
        new Thread(() -> fetchSupportConfig(app)).start();
    }

    /** Show the support bottom sheet; falls back to dialing the primary number on failure. */
    public static void showSupportDialog(Activity ctx) {
        try {
            // Launch config fetch in background (for caching)
            fetchSupportConfigAsync(ctx);

            // The fetch is not awaited, so contacts and config below are read from the cache as it
            // stands at this moment.
            List<SupportContact> contacts = getSupportContacts(ctx);
            JSONObject config = loadSupportConfig(ctx);
            // Density converts the dp sizes below into pixels; at density 2, 14 dp of padding
            // becomes 28 px.
            float dp = ctx.getResources().getDisplayMetrics().density;
            BottomSheetDialog dialog = new BottomSheetDialog(ctx);
            View content = ctx.getLayoutInflater().inflate(R.layout.bottom_sheet_support, null);

            // ── Company name ──
            String companyName = config != null ? config.optString("name", "").trim() : "";
            TextView tvBrand = content.findViewById(R.id.tvSupportBrandName);
            // A view missing from the layout, or an empty config value, leaves the layout's own
            // text in place.
            if (tvBrand != null && !companyName.isEmpty()) tvBrand.setText(companyName);

            // ── Timing ──
            String timing = config != null ? config.optString("timing", "").trim() : "";
            TextView tvTiming = content.findViewById(R.id.tvSupportTiming);
            if (tvTiming != null && !timing.isEmpty()) tvTiming.setText(timing);

            // ── Primary number + buttons ──
            String firstNum = contacts.isEmpty() ? getPrimarySupportNumber(ctx) : contacts.get(0).number;
            // With no contacts the primary number is used and WhatsApp is assumed available;
            // otherwise the first contact supplies both the number and the WhatsApp flag.
            boolean firstWa = contacts.isEmpty() || contacts.get(0).hasWhatsapp;
            TextView primaryNum = content.findViewById(R.id.tvPrimaryNumber);
            if (primaryNum != null) primaryNum.setText(firstNum);
            View btnCall = content.findViewById(R.id.btnCallPrimary);
            if (btnCall != null) btnCall.setOnClickListener(v -> dialNumber(dialog, ctx, firstNum, v));
            View btnWa = content.findViewById(R.id.btnWhatsAppPrimary);
            if (btnWa != null) {
                // The WhatsApp button is hidden rather than removed, and gets its listener either
                // way.
                btnWa.setVisibility(firstWa ? View.VISIBLE : View.GONE);
                btnWa.setOnClickListener(v -> openWhatsAppNumber(dialog, ctx, firstNum, v));
            }

            // ── Remaining phone numbers ──
            LinearLayout phoneList = content.findViewById(R.id.supportPhoneList);
            if (phoneList != null) {
                // Starts at index 1 because the first contact is already shown in the primary
                // slot; each further contact gets a row with a Call button and, only if flagged, a
                // WhatsApp button.
                for (int i = 1; i < contacts.size(); i++) {
                    final SupportContact sc = contacts.get(i);
                    LinearLayout row = new LinearLayout(ctx);
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    row.setGravity(android.view.Gravity.CENTER_VERTICAL);
                    row.setBackground(ContextCompat.getDrawable(ctx, R.drawable.support_phone_row_bg));
                    int hPad = (int)(14 * dp), vPad = (int)(12 * dp);
                    row.setPadding(hPad, vPad, hPad, vPad);
                    LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    rowLp.topMargin = (int)(9 * dp); row.setLayoutParams(rowLp);

                    TextView numTv = new TextView(ctx);
                    numTv.setText(sc.number);
                    numTv.setTextColor(ContextCompat.getColor(ctx, R.color.text_primary));
                    numTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, numTv.getResources().getDimension(R.dimen.font_body));
                    numTv.setTypeface(numTv.getTypeface(), Typeface.BOLD);
                    // Zero width with weight 1 lets the number take the space left over after the
                    // buttons.
                    numTv.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
                    row.addView(numTv);

                    row.addView(createActionButton(ctx, dp, "Call", ContextCompat.getColor(ctx, R.color.brand), v -> dialContact(dialog, ctx, sc, v)));
                    if (sc.hasWhatsapp) {
                        row.addView(createActionButton(ctx, dp, "WhatsApp", 0xFF25D366, v -> openWhatsAppContact(dialog, ctx, sc, v)));
                    }
                    phoneList.addView(row);
                }
            }

            // ── Email (clickable) ──
            String email = config != null ? config.optString("email", "").trim() : "";
            View emailRow = content.findViewById(R.id.row_email);
            TextView emailTv = content.findViewById(R.id.tvSupportEmail);
            // The email and website rows are made visible only when the config supplies a value
            // and both views exist.
            if (emailRow != null && emailTv != null && !email.isEmpty()) {
                emailTv.setText(email); emailRow.setVisibility(View.VISIBLE);
                emailRow.setOnClickListener(v -> sendEmail(dialog, ctx, email, v));
            }

            // ── Website (clickable) ──
            String website = config != null ? config.optString("website", "").trim() : "";
            View webRow = content.findViewById(R.id.row_website);
            TextView webTv = content.findViewById(R.id.tvSupportWebsite);
            if (webRow != null && webTv != null && !website.isEmpty()) {
                String url = website.startsWith("http") ? website : "https://" + website;
                webTv.setText(website); webRow.setVisibility(View.VISIBLE);
                webRow.setOnClickListener(v -> openWebsite(dialog, ctx, url, v));
            }

            dialog.setContentView(content);
            dialog.show();
        } catch (Exception ignored) {
            try {
                // Any failure while building the sheet falls back to opening the dialer with the
                // primary number, which may be empty.
                ctx.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + getPrimarySupportNumber(ctx))));
            } catch (Exception ignored2) {}
        }
    }

    /**
     * Builds a rounded, bold, white-text button; sizes are given in dp and scaled by density, so
     * at density 3 the corner radius is 30 px and the start margin 24 px.
     */
    private static TextView createActionButton(Activity ctx, float dp, String label, int bgColor, View.OnClickListener click) {
        TextView btn = new TextView(ctx);
        btn.setText(label);
        btn.setTextColor(Color.WHITE);
        btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, btn.getResources().getDimension(R.dimen.font_small));
        btn.setTypeface(btn.getTypeface(), Typeface.BOLD);
        btn.setGravity(android.view.Gravity.CENTER);
        int hPad = (int)(12 * dp), vPad = (int)(9 * dp);
        btn.setPadding(hPad, vPad, hPad, vPad);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(bgColor); bg.setCornerRadius(10 * dp);
        btn.setBackground(bg);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMarginStart((int)(8 * dp)); btn.setLayoutParams(lp);
        btn.setOnClickListener(click);
        return btn;
    }

    private static String toWhatsAppDigits(String num) {
        // Removes every non-digit, then prefixes "91" only to exactly ten digits: "(012) 345-6789"
        // becomes "910123456789", while an eleven-digit result is returned as is.
        String cleaned = num.replaceAll("[^0-9]", "");
        return (cleaned.length() == 10) ? "91" + cleaned : cleaned;
    }
}
