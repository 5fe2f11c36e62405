/*
 * Handles the reply to ExtlockDetailActivity.submitCustomerUpdate. It carries the name and mobile
 * that were sent, so the activity can be updated once the server accepts them. The busy state is
 * cleared whatever the outcome, and a failure keeps the dialog open with an error.
 */
package com.fendeno.emilocker.retailer.ui.activities;

import com.google.gson.JsonObject;

/** Customer-update network callback. */
class CustomerUpdateCallback implements retrofit2.Callback<JsonObject> {
    final ExtlockDetailActivity activityRef;
    final com.fendeno.emilocker.coreui.PremiumDialog dialog;
    final String name;
    final String mobile;
    CustomerUpdateCallback(ExtlockDetailActivity activityRef,
                           com.fendeno.emilocker.coreui.PremiumDialog dialog,
                           String name, String mobile) {
        this.activityRef = activityRef; this.dialog = dialog; this.name = name; this.mobile = mobile;
    }
    @Override public void onFailure(retrofit2.Call<JsonObject> call, Throwable t) {
        dialog.setBusy(false);
        com.fendeno.emilocker.coreui.BrandUi.error(activityRef, "Network error");
    }
    @Override public void onResponse(retrofit2.Call<JsonObject> call, retrofit2.Response<JsonObject> response) {
        dialog.setBusy(false);
        if (!response.isSuccessful()) {
            com.fendeno.emilocker.coreui.BrandUi.error(activityRef, activityRef.parseErrorMessage(response, "Update failed"));
            return;
        }
        dialog.dismiss();
        // The fields are written before the re-render calls because renderHeader and
        // renderDetailsTab read customerName and customerMobile directly. No refetch is made, so
        // the screen shows the values as typed.
        activityRef.customerName = name;
        activityRef.customerMobile = mobile;
        activityRef.renderHeader();
        activityRef.renderDetailsTab();
        com.fendeno.emilocker.coreui.BrandUi.success(activityRef, "Customer updated ✓");
    }
}
