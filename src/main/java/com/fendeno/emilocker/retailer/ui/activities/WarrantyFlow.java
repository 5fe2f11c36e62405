/*
 * Drives warranty activation for the activity's current device as a fixed chain: plan list, then
 * key balance, then a picker with one button per plan. Picking a plan calls warrantyActivate, and
 * the server either activates it, asks for payment, or refuses with a message. The payment branch
 * requests a link, stores its id in linkId, opens the browser and shows a Verify dialog that
 * checks that id. The plan list stays cached across calls, while linkId is reset each time the
 * picker is rebuilt, so only the payment started from the latest picker can be verified.
 */
package com.fendeno.emilocker.retailer.ui.activities;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.fendeno.emilocker.coreui.BrandUi;
import com.fendeno.emilocker.coreui.PremiumDialog;
import com.fendeno.emilocker.retailer.data.api.Api;
import com.fendeno.emilocker.retailer.data.api.Retrofit_Client;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * "Activate Warranty" flow: loads the warranty plans and the retailer's warranty-key balance,
 * activates a picked plan, and offers a payment link when the server asks for payment.
 * Uses {@link UserDetailsActivity}'s ids, auth token and loader.
 */
final class WarrantyFlow {

    /**
     * Owning screen that supplies the retailer id, customer id, customer name, email, auth token
     * and IMEI, plus the loader and the context for dialogs, toasts and the browser.
     */
    private final UserDetailsActivity activity;
    /** Cached plan list; null until loaded. */
    private JsonArray plans;
    /** The payment link id while a warranty payment awaits verification. */
    private String linkId;

    WarrantyFlow(UserDetailsActivity activity) {
        this.activity = activity;
    }

    /** Clears the cached plan list. */
    void clearPlans() {
        // After this, the next loadWarrantyPlans requests the plans again before it fetches the
        // key balance.
        plans = null;
    }

    /** Replaces the cached plan list. */
    void setPlans(JsonArray newPlans) {
        // Null makes the next load fetch the plans again; an empty array is kept and leads to the
        // "No warranty plans available" toast.
        plans = newPlans;
    }

    void loadWarrantyPlans() {
        // The parse only checks that the retailer id is numeric and discards the value; a
        // non-numeric id ends the flow silently.
        try {
            Integer.parseInt(activity.retailerId);
        } catch (Exception ignore) {
            return;
        }
        // The first call loads the plans and chains into the key fetch from its callback, and
        // later calls reuse the cache and go straight to the key fetch. The return below keeps the
        // key fetch from running twice.
        if (plans == null) {
            activity.getLoader().show();
            Retrofit_Client.getInstance().getApi().warrantyPlans().enqueue(new Callback() {
                @Override
                public void onResponse(Call call, Response response) {
                    activity.getLoader().cancel();
                    JsonObject body = response.isSuccessful() ? (JsonObject) response.body() : null;
                    JsonArray list = ResponseHelper.getArray(body, "plans");
                    // The list is accepted only if the body exists, "ok" is true and "plans" is a
                    // non-empty array; otherwise nothing is cached and the next call tries again.
                    if (body == null || !ResponseHelper.getBoolean(body, "ok") || list == null || list.size() <= 0) {
                        BrandUi.toast(activity, "Warranty is not available for this device.");
                        return;
                    }
                    plans = list;
                    fetchWarrantyKeys();
                }

                @Override
                public void onFailure(Call call, Throwable t) {
                    activity.getLoader().cancel();
                    BrandUi.toast(activity, "Warranty is not available right now.");
                }
            });
            return;
        }
        fetchWarrantyKeys();
    }

    /** Fetches the retailer's warranty-key balance, then opens the plan picker. */
    private void fetchWarrantyKeys() {
        // Parsed again here because this step also runs directly on cached plans.
        int retailerId;
        try {
            retailerId = Integer.parseInt(activity.retailerId);
        } catch (Exception ignore) {
            return;
        }
        activity.getLoader().show();
        Retrofit_Client.getInstance().getApi().warrantyKeys(retailerId, activity.authToken)
                .enqueue(new Callback() {
                    @Override
                    public void onResponse(Call call, Response response) {
                        activity.getLoader().cancel();
                        JsonObject body = response.isSuccessful() ? (JsonObject) response.body() : null;
                        // A failed or not-ok answer still opens the picker, with the balance left
                        // empty and shown as "0".
                        String balance = (body != null && ResponseHelper.getBoolean(body, "ok"))
                                ? ResponseHelper.getString(body, "balance") : "";
                        showPlans(balance);
                    }

                    @Override
                    public void onFailure(Call call, Throwable t) {
                        activity.getLoader().cancel();
                        // A network failure also falls through to the picker, so the key count
                        // never blocks choosing a plan.
                        showPlans("");
                    }
                });
    }

    /** Shows the plan picker: key count + one action per plan (tenure / range / price). */
    private void showPlans(String balance) {
        // Guards the cached list, which can be empty when it was set through setPlans.
        if (plans == null || plans.size() == 0) {
            BrandUi.toast(activity, "No warranty plans available.");
            return;
        }
        // A new picker forgets any earlier warranty payment link.
        linkId = null;
        PremiumDialog d = new PremiumDialog(activity)
                .icon("🛡️").title("Activate Warranty")
                .subtitle("Warranty keys: " + (balance == null || balance.isEmpty() ? "0" : balance)
                        + "\nPick a plan to activate warranty for this device.");
        for (int i = 0; i < plans.size(); i++) {
            JsonObject p;
            // Entries that are not JSON objects are skipped, so the picker can have fewer buttons
            // than the array has items.
            try { p = plans.get(i).getAsJsonObject(); } catch (Exception e) { continue; }
            String pid = ResponseHelper.getString(p, "id");
            String tenure = ResponseHelper.getString(p, "tenure");
            String range = ResponseHelper.getString(p, "range");
            String price = ResponseHelper.getString(p, "price");
            // Missing fields show as empty text, and a plan with tenure "1 year", range "A" and
            // price "499" is labelled "1 year · A — ₹499". The lambda captures this iteration's
            // values, so each button activates its own plan.
            d.blockButton(tenure + " · " + range + " — ₹" + price)
                    .setOnClickListener(v -> onPlanClicked(d, pid, tenure, range, price, v));
        }
        d.secondary("Close", null);
        d.show();
    }

    private void onPlanClicked(PremiumDialog dialog, String planId, String tenure, String range,
                               String price, View v) {
        activateWarranty(dialog, planId, tenure, range, price);
    }

    /**
     * Activates the plan. If the server answers {@code needsPayment}, opens the payment prompt;
     * otherwise confirms activation and the key balance.
     */
    private void activateWarranty(PremiumDialog dialog, String planId, String tenure, String range,
                                  String price) {
        int retailerId, customerId;
        try {
            // Both ids must parse as ints; otherwise the tap does nothing.
            retailerId = Integer.parseInt(activity.retailerId);
            customerId = Integer.parseInt(activity.customerId);
        } catch (Exception ignore) {
            return;
        }
        activity.getLoader().show();
        // A null customer name is sent as "", and the sixth argument is always an empty string.
        Retrofit_Client.getInstance().getApi().warrantyActivate(retailerId, activity.imei,
                customerId, planId, activity.customerName == null ? "" : activity.customerName,
                "", activity.getCustomerEmail(), activity.authToken).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                activity.getLoader().cancel();
                JsonObject body = response.isSuccessful() ? (JsonObject) response.body() : null;
                // The "ok" branch wins; "needsPayment" is checked only when "ok" is false or
                // missing.
                if (body != null && ResponseHelper.getBoolean(body, "ok")) {
                    String plan = ResponseHelper.getString(body, "plan");
                    String balance = ResponseHelper.getString(body, "keyBalance");
                    // The server's plan label is preferred, and when it is empty the picked tenure
                    // and range are shown. The key count is appended only when the server sent
                    // one.
                    String msg = "Warranty activated · "
                            + (plan.isEmpty() ? (tenure + " · " + range) : plan);
                    if (!balance.isEmpty()) msg += " (keys left: " + balance + ")";
                    BrandUi.toast(activity, msg);
                    dialog.dismiss();
                } else if (body != null && ResponseHelper.getBoolean(body, "needsPayment")) {
                    // Payment required: prefer the server's amount over the plan price.
                    String amount = ResponseHelper.getString(body, "amount");
                    // A plan price of "499" with a server amount of "599" shows 599; with no
                    // amount, 499 is shown.
                    String shownPrice = amount.isEmpty() ? price : amount;
                    showPaymentPrompt(dialog, tenure, range, planId, shownPrice);
                } else {
                    // Any other answer shows the server's message, or the generic text when there
                    // is none, and the picker stays open.
                    String msg = body != null ? ResponseHelper.getString(body, "message") : "";
                    BrandUi.toast(activity, msg.isEmpty() ? "Could not activate warranty." : msg);
                }
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                activity.getLoader().cancel();
                BrandUi.toast(activity, "Could not activate warranty.");
            }
        });
    }

    /** "No warranty key" → offer to pay the plan price. */
    private void showPaymentPrompt(PremiumDialog dialog, String tenure, String range, String planId,
                                   String price) {
        // A missing price is shown as "0" in both the text and the button.
        PremiumDialog d = new PremiumDialog(activity)
                .icon("💳").title("No warranty key")
                .subtitle("Pay ₹" + (price.isEmpty() ? "0" : price) + " to activate "
                        + tenure + " · " + range + "?");
        d.blockButton("Pay ₹" + (price.isEmpty() ? "0" : price))
                .setOnClickListener(v -> onPayPromptClicked(d, dialog, planId, v));
        d.secondary("Cancel", null);
        d.show();
    }

    private void onPayPromptClicked(PremiumDialog d, PremiumDialog dialog, String planId, View v) {
        // The prompt closes before the link request; the plan picker passed in is not dismissed
        // here.
        d.dismiss();
        startWarrantyPayment(dialog, planId);
    }

    /** Requests a payment link for the plan and opens it in the browser. */
    private void startWarrantyPayment(PremiumDialog dialog, String planId) {
        // If either id fails to parse, the prompt has already closed and nothing else happens.
        int retailerId, customerId;
        try {
            retailerId = Integer.parseInt(activity.retailerId);
            customerId = Integer.parseInt(activity.customerId);
        } catch (Exception ignore) {
            return;
        }
        activity.getLoader().show();
        Retrofit_Client.getInstance().getApi().warrantyPay(retailerId, activity.imei, customerId,
                planId).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                activity.getLoader().cancel();
                JsonObject body = response.isSuccessful() ? (JsonObject) response.body() : null;
                if (body == null || !ResponseHelper.getBoolean(body, "ok")) {
                    BrandUi.toast(activity, "Could not start the payment.");
                    return;
                }
                // The link id is stored before the URL check, so it stays available for
                // verification even if the page cannot be opened; the Verify dialog, though,
                // appears only after the browser launch succeeds.
                linkId = ResponseHelper.getString(body, "linkId");
                String linkUrl = ResponseHelper.getString(body, "linkUrl");
                if (linkUrl.isEmpty()) {
                    BrandUi.toast(activity, "Payment link unavailable.");
                    return;
                }
                try {
                    // A launch failure, such as no app for the URL, only shows a toast and
                    // returns.
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl)));
                } catch (Exception ignore) {
                    BrandUi.toast(activity, "Could not open the payment page.");
                    return;
                }
                BrandUi.toast(activity, "Complete payment, then tap Verify.");
                // The Verify dialog receives the plan id, but verification goes through linkId
                // alone.
                showVerifyDialog(planId);
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                activity.getLoader().cancel();
                BrandUi.toast(activity, "Could not start the payment.");
            }
        });
    }

    /** Shows "Verify payment" after the payment page is opened. */
    private void showVerifyDialog(String planId) {
        PremiumDialog d = new PremiumDialog(activity)
                .icon("🛡️").title("Verify payment")
                .subtitle("After completing the payment, tap Verify payment to activate the warranty.");
        // Each tap checks the same link again, so the user can retry until the server reports it
        // paid.
        d.blockButton("Verify payment")
                .setOnClickListener(v -> onVerifyClicked(d, v));
        d.secondary("Close", null);
        d.show();
    }

    private void onVerifyClicked(PremiumDialog dialog, View v) {
        verifyWarrantyPayment(dialog);
    }

    /** Asks the server whether the pending warranty payment is paid. */
    private void verifyWarrantyPayment(PremiumDialog dialog) {
        // linkId is set only by a successful payment-link answer and is cleared whenever the plan
        // picker is rebuilt.
        if (linkId == null || linkId.isEmpty()) {
            BrandUi.toast(activity, "Start a payment first.");
            return;
        }
        activity.getLoader().show();
        Retrofit_Client.getInstance().getApi().warrantyVerify(linkId).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                activity.getLoader().cancel();
                JsonObject body = response.isSuccessful() ? (JsonObject) response.body() : null;
                // Only a true "paid" flag closes the Verify dialog; any other answer keeps it
                // open. Unlike the unlock flow, no user list reload follows.
                if (body != null && ResponseHelper.getBoolean(body, "paid")) {
                    BrandUi.toast(activity, "Warranty activated");
                    dialog.dismiss();
                } else {
                    BrandUi.toast(activity, "Payment not completed yet.");
                }
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                // A network failure also leaves the dialog open for another try.
                activity.getLoader().cancel();
                BrandUi.toast(activity, "Could not check the payment.");
            }
        });
    }
}
