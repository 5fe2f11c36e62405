package com.fendeno.emilocker.retailer.ui.activities;

import t3.k_2;

/** Pay-EMI network callback. */
class PayEmiCallback implements retrofit2.Callback<k_2> {
    /**
     * On success only the schedule is reloaded; Paid and Outstanding still come from the intent
     * row.
     */
    final ExtlockDetailActivity activityRef;
    final com.fendeno.emilocker.coreui.PremiumDialog dialog;
    PayEmiCallback(ExtlockDetailActivity activityRef,
                   com.fendeno.emilocker.coreui.PremiumDialog dialog) {
        this.activityRef = activityRef; this.dialog = dialog;
    }
    @Override public void onFailure(retrofit2.Call<k_2> call, Throwable t) {
        dialog.setBusy(false);
        com.fendeno.emilocker.coreui.BrandUi.error(activityRef, "Network error");
    }
    @Override public void onResponse(retrofit2.Call<k_2> call, retrofit2.Response<k_2> response) {
        // Busy is cleared on both outcomes; on error the dialog stays open for another attempt.
        dialog.setBusy(false);
        if (!response.isSuccessful()) {
            com.fendeno.emilocker.coreui.BrandUi.error(activityRef, activityRef.parseErrorMessage(response, "Payment failed"));
            return;
        }
        dialog.dismiss();
        com.fendeno.emilocker.coreui.BrandUi.success(activityRef, "Payment recorded ✓");
        activityRef.loadEmiPlan();
    }
}
