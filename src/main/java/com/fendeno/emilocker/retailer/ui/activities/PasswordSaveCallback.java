/*
 * Finishes the set-password request that ProfileActivity.savePassword starts. Both outcomes first
 * cancel the activity's loader, which savePassword showed, and then show a toast. Only a non-null
 * body with code 200 counts as success.
 */
package com.fendeno.emilocker.retailer.ui.activities;

import com.fendeno.emilocker.coreui.BrandUi;
import com.fendeno.emilocker.retailer.data.models.ResponseModel;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Save-password callback. Handles success/failure.
 */
class PasswordSaveCallback implements Callback {
    final ProfileActivity activity;

    PasswordSaveCallback(ProfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFailure(Call call, Throwable t) {
        activity.loader.cancel();
        BrandUi.toast(activity, "Network error, try again");
    }

    @Override
    public void onResponse(Call call, Response response) {
        activity.loader.cancel();
        // The raw Callback type makes body() an Object, hence the ResponseModel casts. Retrofit
        // gives an HTTP error response a null body, so it falls to the else branch.
        if (response.body() != null && ((ResponseModel) response.body()).getCode() == 200) {
            BrandUi.toast(activity, "Password saved ✓");
        } else {
            String msg = (response.body() != null && ((ResponseModel) response.body()).getMessage() != null)
                    ? ((ResponseModel) response.body()).getMessage() : "Save failed";
            BrandUi.toast(activity, msg);
        }
    }
}
