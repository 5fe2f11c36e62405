/*
 * Handles the reply to the add-loan request that ExtlockDetailActivity.submitAddLoan sends. The
 * dialog's busy state is cleared whatever the outcome. A failure leaves the dialog open and shows
 * an error. Success closes the dialog, shows a message and reloads the installment schedule.
 */
package com.fendeno.emilocker.retailer.ui.activities;

import com.google.gson.JsonObject;

/** Add-loan network callback. */
class AddLoanCallback implements retrofit2.Callback<JsonObject> {
    final ExtlockDetailActivity activityRef;
    final com.fendeno.emilocker.coreui.PremiumDialog dialog;
    AddLoanCallback(ExtlockDetailActivity activityRef,
                    com.fendeno.emilocker.coreui.PremiumDialog dialog) {
        this.activityRef = activityRef;
        this.dialog = dialog;
    }
    @Override public void onFailure(retrofit2.Call<JsonObject> call, Throwable t) {
        dialog.setBusy(false);
        com.fendeno.emilocker.coreui.BrandUi.error(activityRef, "Network error");
    }
    @Override public void onResponse(retrofit2.Call<JsonObject> call, retrofit2.Response<JsonObject> response) {
        dialog.setBusy(false);
        // A non-2xx reply keeps the dialog and its fields so the retailer can correct them and
        // resubmit.
        if (!response.isSuccessful()) {
            com.fendeno.emilocker.coreui.BrandUi.error(activityRef, activityRef.parseErrorMessage(response, "Add failed"));
            return;
        }
        dialog.dismiss();
        com.fendeno.emilocker.coreui.BrandUi.success(activityRef, "Loan added 🎉");
        activityRef.loadEmiPlan();
    }
}
