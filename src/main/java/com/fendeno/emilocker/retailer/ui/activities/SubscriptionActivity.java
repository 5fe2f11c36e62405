package com.fendeno.emilocker.retailer.ui.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.fendeno.emilocker.coreui.AppLoader;
import com.fendeno.emilocker.coreui.Brand;
import com.fendeno.emilocker.coreui.BrandUi;
import com.fendeno.emilocker.retailer.R;
import com.fendeno.emilocker.retailer.data.api.Retrofit_Client;

import app.payment.PaymentDialogs;
import app.prefs.AnalyticsEvents;
import app.prefs.PrefStore;
import app.support.ui.ActivityHelper;
import app.support.ui.SessionDialogs;
import app.support.ui.SupportHelper;
import app.support.ui.ToolbarHelper;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The shop's subscription: the current plan and its end, autopay on / off, and the plans to buy
 * by card (payment link), UPI (QR / UPI app) or manual UPI. Payment is the server's; the status
 * reloads on every resume, so a plan paid in the browser shows when the return link reopens this
 * screen (PaymentReturnActivity, flow=sub).
 */
public class SubscriptionActivity extends AppCompatActivity {

    AppLoader         loader;
    SharedPreferences prefs;
    int               shopId;
    String            token;
    TextView          currentPlan, planEnds, autopayView;
    Button            autopayButton;
    LinearLayout      plansList;

    /** Null until the first status arrives; afterwards whether that plan was active. */
    Boolean           wasActive;
    boolean           autopayOn;
    /** The plan last picked, for the purchase event. */
    JsonObject        pickedPlan;
    /** Set when a manual UPI payment was opened: the WhatsApp share follows on return. */
    String            shareOnReturn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription);
        ActivityHelper.applyWindowInsets(this);
        ToolbarHelper.setupToolbar(this, getString(R.string.pay_title_subscription));

        prefs  = PrefStore.getPrefs(this);
        shopId = PrefStore.readInt(prefs, PrefStore.shopIdKey);
        token  = PrefStore.readString(prefs, PrefStore.loginTokenKey);
        loader = SessionDialogs.createLoader(this, getString(R.string.loading));

        currentPlan   = findViewById(R.id.tv_current_plan);
        planEnds      = findViewById(R.id.tv_plan_ends);
        autopayView   = findViewById(R.id.tv_autopay);
        autopayButton = findViewById(R.id.btn_autopay);
        plansList     = findViewById(R.id.plans_list);
        autopayButton.setOnClickListener(v -> toggleAutopay());

        AnalyticsEvents.logPlanView(this, "subscription");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (shareOnReturn != null) {
            String text = shareOnReturn;
            shareOnReturn = null;
            shareToWhatsapp(text);
        }
        loadStatus();
    }

    private Map<String, String> fields() {
        Map<String, String> f = new HashMap<>();
        f.put("shop_id", String.valueOf(shopId));
        f.put("login_token", token);
        return f;
    }

    /** The app's usual answer to 401, 403 and 406; true when the code was one of them. */
    private boolean handleCode(int code, String message) {
        switch (code) {
            case 401:
                SessionDialogs.showSignedInElsewhere(this);
                return true;
            case 403:
                SupportHelper.openApprovalPending(this);
                return true;
            case 406:
                SessionDialogs.showNotice(this, message);
                return true;
        }
        return false;
    }

    /** Runs a route and hands a code-200 body to onOk; other codes and failures end here. */
    private void call(Call<JsonObject> call, boolean showLoader, OnOk onOk) {
        if (showLoader) loader.show();
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> c, Response<JsonObject> response) {
                loader.cancel();
                JsonObject body = response.body();
                if (body == null) {
                    BrandUi.error(SubscriptionActivity.this, "Something went wrong — try again");
                    return;
                }
                int code = ResponseHelper.parseInt(ResponseHelper.getString(body, "code"));
                if (code == 200) onOk.run(body);
                else if (!handleCode(code, ResponseHelper.getString(body, "message")))
                    BrandUi.error(SubscriptionActivity.this, "Something went wrong — try again");
            }

            @Override
            public void onFailure(Call<JsonObject> c, Throwable t) {
                loader.cancel();
                Log.d("Emi Locker subscription", t.toString());
                BrandUi.error(SubscriptionActivity.this, "Network error — try again");
            }
        });
    }

    interface OnOk {
        void run(JsonObject body);
    }

    // ── Status ───────────────────────────────────────────────────

    public void loadStatus() {
        call(Retrofit_Client.getInstance().getApi().subStatus(fields()), false, this::showStatus);
    }

    private void showStatus(JsonObject body) {
        boolean active = ResponseHelper.getBoolean(body, "active");
        String name = ResponseHelper.getString(body, "plan_name");
        // A plan that turned active since the last load was just bought.
        if (active && Boolean.FALSE.equals(wasActive)) {
            double value = pickedPlan != null ? ResponseHelper.parseFloat(ResponseHelper.getString(pickedPlan, "price")) : 0;
            AnalyticsEvents.logPurchase(this, name, value);
        }
        wasActive = active;
        autopayOn = ResponseHelper.getBoolean(body, "autopay");

        currentPlan.setText(active ? name : "No active plan");
        planEnds.setText(active ? "Valid till " + ResponseHelper.getString(body, "expires_at")
                : "Pick a plan below to continue");
        // Autopay is offered for an active plan only.
        autopayView.setVisibility(active ? View.VISIBLE : View.GONE);
        autopayButton.setVisibility(active ? View.VISIBLE : View.GONE);
        autopayView.setText(autopayOn ? "Autopay: on" : "Autopay: off");
        autopayButton.setText(autopayOn ? "Turn off autopay" : "Turn on autopay");

        plansList.removeAllViews();
        JsonArray plans = ResponseHelper.getArray(body, "plans");
        if (plans == null) return;
        for (JsonElement el : plans) {
            if (!el.isJsonObject()) continue;
            JsonObject plan = el.getAsJsonObject();
            View row = getLayoutInflater().inflate(R.layout.row_payment_item, plansList, false);
            ((TextView) row.findViewById(R.id.tv_item_title)).setText(ResponseHelper.getString(plan, "name"));
            ((TextView) row.findViewById(R.id.tv_item_detail)).setText(ResponseHelper.getString(plan, "days") + " days");
            ((TextView) row.findViewById(R.id.tv_item_price)).setText("₹" + ResponseHelper.getString(plan, "price"));
            row.setOnClickListener(v -> pickPlan(plan));
            plansList.addView(row);
        }
    }

    // ── Buying a plan ────────────────────────────────────────────

    private void pickPlan(JsonObject plan) {
        pickedPlan = plan;
        String name = ResponseHelper.getString(plan, "name");
        String price = ResponseHelper.getString(plan, "price");
        AnalyticsEvents.logBeginCheckout(this, name, ResponseHelper.parseFloat(price));
        // The stored switches: card unless switched off ("1" is the config's default), UPI and
        // manual UPI only when switched on.
        boolean card = !"0".equals(PrefStore.readString(prefs, PrefStore.onlinePayEnabledKey));
        boolean upi = "1".equals(PrefStore.readString(prefs, PrefStore.myapiPayEnabledKey));
        boolean manual = "1".equals(PrefStore.readString(prefs, PrefStore.manualPayEnabledKey));
        String blurb = name + " plan · ₹" + price;
        PaymentDialogs.showPaymentMethodDialog(this, brandColor(), blurb, card, upi, manual,
                () -> payByCard(plan), () -> payByUpi(plan, blurb), () -> payManually(name, price, blurb));
    }

    private int brandColor() {
        return Brand.color(this, ContextCompat.getColor(this, R.color.brand));
    }

    private Map<String, String> planFields(JsonObject plan) {
        Map<String, String> f = fields();
        f.put("plan_id", ResponseHelper.getString(plan, "id"));
        return f;
    }

    private void payByCard(JsonObject plan) {
        call(Retrofit_Client.getInstance().getApi().subOrder(planFields(plan)), true,
                body -> openLink(ResponseHelper.getString(body, "payment_link")));
    }

    private void payByUpi(JsonObject plan, String blurb) {
        call(Retrofit_Client.getInstance().getApi().subUpiOrder(planFields(plan)), true,
                body -> PaymentDialogs.showUpiQrDialog(this, brandColor(), blurb,
                        ResponseHelper.getString(body, "upi_url"), null));
    }

    /** Pay the stored manual UPI id, then share the screenshot to the stored WhatsApp number. */
    private void payManually(String name, String price, String blurb) {
        String upiId = PrefStore.readString(prefs, PrefStore.manualPayUpiKey);
        String url = "upi://pay?pa=" + Uri.encode(upiId)
                + "&pn=" + Uri.encode(Brand.name(this, getString(R.string.app_name)))
                + "&am=" + Uri.encode(price) + "&cu=INR&tn=" + Uri.encode(name + " plan");
        String text = "Paid ₹" + price + " for the " + name + " plan. Store ID " + shopId + ". Screenshot attached.";
        // The share waits for the return from the UPI app, so it does not cover the payment.
        PaymentDialogs.showUpiQrDialog(this, brandColor(), blurb, url, () -> shareOnReturn = text);
    }

    private void shareToWhatsapp(String text) {
        String number = PrefStore.readString(prefs, PrefStore.manualPayWhatsappKey).replaceAll("[^0-9]", "");
        try {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://wa.me/" + number + "?text=" + Uri.encode(text))));
        } catch (Exception notFound) {
            BrandUi.toast(this, "Send the payment screenshot to " + number);
        }
    }

    private void openLink(String link) {
        if (link.isEmpty()) {
            BrandUi.error(this, "Payment link unavailable");
            return;
        }
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        } catch (Exception notFound) {
            BrandUi.error(this, "Could not open the payment page");
        }
    }

    // ── Autopay ──────────────────────────────────────────────────

    /** On: the server returns a mandate link to approve; off: cancelled at once, then reloaded. */
    private void toggleAutopay() {
        if (autopayOn) {
            call(Retrofit_Client.getInstance().getApi().subCancelAutopay(fields()), true, body -> {
                BrandUi.success(this, "Autopay turned off");
                loadStatus();
            });
        } else {
            call(Retrofit_Client.getInstance().getApi().subAutopay(fields()), true,
                    body -> openLink(ResponseHelper.getString(body, "payment_link")));
        }
    }
}
