package com.fendeno.emilocker.retailer.ui.activities;

import com.fendeno.emilocker.coreui.BrandUi;
import com.fendeno.emilocker.retailer.data.models.ProfileModel;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** Reports the result of saving the UPI. */
class UpiSaveCallback implements Callback<ProfileModel> {
    /**
     * An empty upiValue means the UPI was cleared.
     */
    final String upiValue;
    final UpiProfileCallback outer;

    UpiSaveCallback(UpiProfileCallback outer, String upiValue) {
        this.outer = outer;
        this.upiValue = upiValue;
    }

    @Override
    public void onResponse(Call<ProfileModel> call, Response<ProfileModel> response) {
        // Results that arrive once the activity is finishing are dropped.
        if (outer.activity.isFinishing()) return;
        // A reply that is not a 200 save is reported as a failure.
        if (response.body() == null || response.body().getCode() != 200) {
            onFailure(call, null);
            return;
        }
        // The message depends only on whether the sent value was empty.
        BrandUi.success(outer.activity, upiValue.isEmpty() ? "UPI cleared" : "UPI saved");
    }

    @Override
    public void onFailure(Call<ProfileModel> call, Throwable t) {
        if (outer.activity.isFinishing()) return;
        BrandUi.error(outer.activity, "Save failed — try again");
    }
}
