/*
 * Finishes the signature upload that ProfileActivity.saveSignature starts. It keeps the data URL
 * that was sent, so on a code-200 body the activity can render it through showSignature without
 * fetching it again. A network failure or any other result only shows a toast.
 */
package com.fendeno.emilocker.retailer.ui.activities;

import com.fendeno.emilocker.coreui.BrandUi;
import com.fendeno.emilocker.retailer.data.models.ResponseModel;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Save-signature callback: on success re-renders the saved signature.
 */
class SignatureSaveCallback implements Callback {
    final ProfileActivity activity;
    final String dataUrl;

    SignatureSaveCallback(ProfileActivity activity, String dataUrl) {
        this.activity = activity;
        this.dataUrl = dataUrl;
    }

    @Override
    public void onFailure(Call call, Throwable t) {
        BrandUi.toast(activity, "Network error, try again");
    }

    @Override
    public void onResponse(Call call, Response response) {
        if (response.body() != null && ((ResponseModel) response.body()).getCode() == 200) {
            BrandUi.toast(activity, "Signature saved ✓");
            activity.showSignature(dataUrl);
        } else {
            BrandUi.toast(activity, "Save failed");
        }
    }
}
