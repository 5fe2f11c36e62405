package com.fendeno.emilocker.retailer.ui.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.fendeno.emilocker.coreui.BrandUi;
import com.fendeno.emilocker.retailer.R;
import com.fendeno.emilocker.retailer.data.api.Retrofit_Client;

import app.prefs.AnalyticsEvents;
import app.support.ui.ActivityHelper;
import app.support.ui.ToolbarHelper;

import java.util.Map;

/**
 * The shop's subscription: the current plan and its end, autopay on / off, and the plans to buy
 * by card (payment link), UPI (QR / UPI app) or manual UPI. Payment is the server's; the status
 * reloads on every resume, so a plan paid in the browser shows when the return link reopens this
 * screen (PaymentReturnActivity, flow=sub).
 */
public class SubscriptionActivity extends PaymentScreen {

    TextView          currentPlan, planEnds, autopayView;
    Button            autopayButton;
    LinearLayout      plansList;

    /** Null until the first status arrives; afterwards whether that plan was active. */
    Boolean           wasActive;
    boolean           autopayOn;
    /** The plan last picked, for the purchase event. */
    JsonObject        pickedPlan;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription);
        ActivityHelper.applyWindowInsets(this);
        ToolbarHelper.setupToolbar(this, getString(R.string.pay_title_subscription));

        readSession();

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
        loadStatus();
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
        pay(name, price, name + " plan · ₹" + price, name + " plan", "the " + name + " plan",
                () -> Retrofit_Client.getInstance().getApi().subOrder(planFields(plan)),
                () -> Retrofit_Client.getInstance().getApi().subUpiOrder(planFields(plan)));
    }

    private Map<String, String> planFields(JsonObject plan) {
        Map<String, String> f = fields();
        f.put("plan_id", ResponseHelper.getString(plan, "id"));
        return f;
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
