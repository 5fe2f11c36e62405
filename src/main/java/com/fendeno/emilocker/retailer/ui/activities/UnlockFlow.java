/*
 * Runs the unlock dialog for one customer device, reading the retailer id, customer id and IMEI
 * from the owning activity. Unlock info comes from a cached JsonObject or an unlockInfo request,
 * and it decides which buttons the dialog offers. The code button spends a purchase code, while
 * Pay requests a payment link and stores its id in linkId. Refresh can verify only after Pay has
 * stored that id, and reopening the dialog clears it, so a payment has to be verified from the
 * dialog that started it. A successful unlock dismisses the dialog and reloads the activity's user
 * list.
 */
package com.fendeno.emilocker.retailer.ui.activities;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.fendeno.emilocker.coreui.BrandUi;
import com.fendeno.emilocker.coreui.PremiumDialog;
import com.fendeno.emilocker.retailer.data.api.Retrofit_Client;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.google.gson.JsonObject;

/**
 * "Activate / Unlock" flow for a customer device: unlock with a purchase code or through an
 * online payment link, then verify the payment. Uses {@link UserDetailsActivity}'s ids, loader
 * and reload.
 */
final class UnlockFlow {

    /**
     * Owning screen that supplies the retailer id, customer id and IMEI for each request, the
     * loader shown around each call, and the context for toasts, dialogs and the browser intent.
     */
    private final UserDetailsActivity activity;
    /** The payment link id while an online payment awaits verification. */
    private String linkId;
    /** Unlock info that opened the dialog; reused instead of refetching. */
    private JsonObject pendingInfo;

    UnlockFlow(UserDetailsActivity activity) {
        this.activity = activity;
    }

    /**
     * Stores unlock info obtained elsewhere, so the next loadActivation opens the dialog from it
     * without a network call.
     */
    void setPending(JsonObject info) {
        this.pendingInfo = info;
    }

    /**
     * Drops the cached info, so the next loadActivation fetches fresh data such as the remaining
     * code count.
     */
    void clearPending() {
        this.pendingInfo = null;
    }

    /**
     * Opens the activation dialog. Reuses the pending info when present instead of refetching.
     */
    void loadActivation() {
        if (pendingInfo != null) {
            showActivationDialog(pendingInfo);
            return;
        }
        // The retailer id is held as a string; if it does not parse as an int, the method returns
        // quietly with no loader and no message.
        int retailerId;
        try {
            retailerId = Integer.parseInt(activity.retailerId);
        } catch (Exception ignore) { return; }
        activity.getLoader().show();
        Retrofit_Client.getInstance().getApi()
                .unlockInfo(retailerId, activity.imei).enqueue(new Callback() {
            @Override public void onResponse(Call call, Response response) {
                activity. getLoader().cancel();
                // A non-2xx response is handled the same as a missing body, and the cast expects
                // the API to return a JsonObject body.
                JsonObject body = response.isSuccessful() ? (JsonObject) response.body() : null;
                // The flag is read through getBoolean, so a missing or null "ok" counts as false
                // and ends in the "not available" toast.
                if (body == null || !ResponseHelper.getBoolean(body, "ok")) {
                    BrandUi.toast(activity, "Activation is not available for this device.");
                    return;
                }
                // Only a successful answer is cached, so a failed fetch is tried again on the next
                // call.
                pendingInfo = body;
                showActivationDialog(body);
            }
            @Override public void onFailure(Call call, Throwable t) {
                activity.getLoader().cancel();
                BrandUi.toast(activity, "Activation is not available right now.");
            }
        });
    }

    /** The unlock-with-code / online Pay / refresh dialog. */
    private void showActivationDialog(JsonObject info) {
        boolean hasCode = ResponseHelper.getBoolean(info, "hasCode");
        String code = ResponseHelper.getString(info, "code");
        // Missing fields come back as "", so a missing "available" is shown as "0 left", and a
        // payAmount of "499" gives a "Pay ₹499 online" button.
        String available = ResponseHelper.getString(info, "available");
        String payAmount = ResponseHelper.getString(info, "payAmount");
        // Each new dialog forgets any earlier payment link, so Refresh in this dialog answers
        // "Start a payment first" until Pay succeeds again.
        linkId = null;
        PremiumDialog d = new PremiumDialog(activity)
                .icon("🔓").title("Activate / Unlock");
        if (hasCode) {
            d.subtitle("Purchase code available: " + code + " (" + (available.isEmpty() ? "0" : available)
                    + " left).\n"
                    + "Unlock instantly with a code, or take an online payment.");
        } else {
            d.subtitle("No purchase code left for this store.\n"
                    + "Take an online payment to unlock this device.");
        }
        // The code button is added only when the info reports a code; Pay and Refresh are always
        // added.
        if (hasCode) d.blockButton("Unlock with code").setOnClickListener(v -> onUnlockCodeClicked(d, v));
        String payLabel = payAmount.isEmpty() ? "Pay online" : "Pay ₹" + payAmount + " online";
        d.blockButton(payLabel).setOnClickListener(v -> onPayClicked(v));
        d.blockButton("Refresh / I've paid").setOnClickListener(v -> onRefreshClicked(d, v));
        d.secondary("Close", null);
        d.show();
    }

    /** Unlocks the device by spending a purchase code; reloads on success. */
    private void onUnlockCodeClicked(PremiumDialog dialog, View v) {
        // Both ids must parse as ints; otherwise the tap does nothing.
        int retailerId, customerId;
        try {
            retailerId = Integer.parseInt(activity.retailerId);
            customerId = Integer.parseInt(activity.customerId);
        } catch (Exception ignore) { return; }
        activity.getLoader().show();
        Retrofit_Client.getInstance().getApi()
                .unlockCode(retailerId, activity.imei, customerId).enqueue(new Callback() {
            @Override public void onResponse(Call call, Response response) {
                activity. getLoader().cancel();
                JsonObject body = response.isSuccessful() ? (JsonObject) response.body() : null;
                // Only an ok answer dismisses the activation dialog and reloads the user list;
                // otherwise the dialog stays open and the server's message, when present, replaces
                // the generic text.
                if (body != null && ResponseHelper.getBoolean(body, "ok")) {
                    BrandUi.toast(activity, "Device unlocked");
                    dialog.dismiss();
                    activity.loadUsers();
                } else {
                    String msg = body != null ? ResponseHelper.getString(body, "message") : "";
                    BrandUi.toast(activity, msg.isEmpty() ? "Could not unlock with a code." : msg);
                }
            }
            @Override public void onFailure(Call call, Throwable t) {
                activity.getLoader().cancel();
                BrandUi.toast(activity, "Could not unlock with a code.");
            }
        });
    }

    /**
     * The clicked view is ignored; each tap on Pay sends a new payment request.
     */
    private void onPayClicked(View v) {
        startPayment();
    }

    /** Requests a payment link and opens it in the browser. */
    private void startPayment() {
        int retailerId;
        try {
            retailerId = Integer.parseInt(activity.retailerId);
        } catch (Exception e) { return; }
        activity.getLoader().show();
        Retrofit_Client.getInstance().getApi()
                .unlockPay(retailerId, activity.imei).enqueue(new Callback() {
            @Override public void onResponse(Call call, Response response) {
                activity. getLoader().cancel();
                JsonObject body = response.isSuccessful() ? (JsonObject) response.body() : null;
                if (body == null || !ResponseHelper.getBoolean(body, "ok")) {
                    BrandUi.toast(activity, "Could not start the payment.");
                    return;
                }
                // The link id is stored before the URL is checked, so a later Refresh verifies
                // against this id even if the page could not be opened.
                linkId = ResponseHelper.getString(body, "linkId");
                String linkUrl = ResponseHelper.getString(body, "linkUrl");
                if (linkUrl.isEmpty()) {
                    BrandUi.toast(activity, "Payment link unavailable.");
                    return;
                }
                // Opening the link can throw when no app handles the URL; that case only shows a
                // toast.
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl)));
                } catch (Exception ignore) {
                    BrandUi.toast(activity, "Could not open the payment page.");
                    return;
                }
                // The dialog stays open so the user can come back and tap Refresh after paying.
                BrandUi.toast(activity, "Complete payment, then tap Refresh.");
            }
            @Override public void onFailure(Call call, Throwable t) {
                activity.getLoader().cancel();
                BrandUi.toast(activity, "Could not start the payment.");
            }
        });
    }

    /**
     * Asks the server whether the pending payment is paid; on success confirms and reloads.
     */
    private void verifyPayment(PremiumDialog dialog) {
        // linkId is set only by a successful Pay answer and is cleared whenever the dialog is
        // rebuilt.
        if (linkId == null || linkId.isEmpty()) {
            BrandUi.toast(activity, "Start a payment first.");
            return;
        }
        activity.getLoader().show();
        Retrofit_Client.getInstance().getApi().unlockVerify(linkId).enqueue(new Callback() {
            @Override public void onResponse(Call call, Response response) {
                activity.getLoader().cancel();
                JsonObject body = response.isSuccessful() ? (JsonObject) response.body() : null;
                // Only a true "paid" flag counts; a missing flag, an error status or an unpaid
                // link all give the same message, and the user can tap Refresh again.
                if (body != null && ResponseHelper.getBoolean(body, "paid")) {
                    BrandUi.toast(activity, "Payment received — device unlocked");
                    dialog.dismiss();
                    activity.loadUsers();
                } else {
                    BrandUi.toast(activity, "Payment not completed yet.");
                }
            }
            @Override public void onFailure(Call call, Throwable t) {
                activity.getLoader().cancel();
                BrandUi.toast(activity, "Could not check the payment.");
            }
        });
    }

    /** "Refresh / I've paid" — verifies the pending online payment. */
    private void onRefreshClicked(PremiumDialog dialog, View v) {
        // Refresh sends no payment request of its own; it only checks the link stored by the last
        // Pay.
        verifyPayment(dialog);
    }
}
