/*
 * Handles the profile fetch started by AccountActivity's UPI row. On a good reply it opens an
 * editor dialog prefilled with the saved UPI id. On Save it sends the new UPI back through
 * updateProfile, together with the shop name, name, email and address copied from the fetched
 * record, and passes the reply to UpiSaveCallback. Shop id and token come from the constructor and
 * are reused for the save.
 */
package com.fendeno.emilocker.retailer.ui.activities;

import android.widget.EditText;

import com.fendeno.emilocker.coreui.BrandUi;
import com.fendeno.emilocker.coreui.PremiumDialog;
import com.fendeno.emilocker.retailer.data.api.Retrofit_Client;
import com.fendeno.emilocker.retailer.data.models.ProfileDataModel;
import com.fendeno.emilocker.retailer.data.models.ProfileModel;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** The full-profile response that opens + handles the UPI editor dialog. */
class UpiProfileCallback implements Callback<ProfileModel> {
    /**
     * UpiSaveCallback reaches the activity through this field to show its result.
     */
    final AccountActivity activity;
    final int shopId;
    final String loginToken;

    UpiProfileCallback(AccountActivity activity, int shopId, String loginToken) {
        this.activity = activity;
        this.shopId = shopId;
        this.loginToken = loginToken;
    }

    @Override
    public void onResponse(Call<ProfileModel> call, Response<ProfileModel> response) {
        // A reply that arrives after the activity starts finishing is dropped without touching the
        // UI.
        if (activity.isFinishing()) return;
        // The reply must have code 200 and at least one profile record, and only the first record
        // is used.
        if (response.body() == null || response.body().getCode() != 200
                || response.body().getProfileData() == null || response.body().getProfileData().isEmpty()) {
            BrandUi.error(activity, "Couldn't load profile — try again");
            return;
        }
        ProfileDataModel profile = response.body().getProfileData().get(0);
        final String shopName = profile.getShopName();
        final String email = profile.getEmail();
        final String address = profile.getAddress();
        // First and last names are joined with a space and then trimmed, so only a first name
        // gives "Test", and two null names give "".
        final String fullName = ((profile.getFirstName() == null ? "" : profile.getFirstName()) + " "
                + (profile.getLastName() == null ? "" : profile.getLastName())).trim();

        final PremiumDialog dialog = new PremiumDialog(activity)
                .icon("💳")
                .title("UPI for Payments")
                .subtitle("Customers pay their EMI to this UPI — it's shown as a scan-to-pay QR on the locked device.");
        final EditText input = dialog.addInput("yourvpa@bank", 32);
        // A null UPI id shows an empty field.
        input.setText(profile.getUpiId() != null ? profile.getUpiId() : "");
        dialog.secondary("Cancel", dialog::dismiss);
        dialog.primary("Save", () -> saveUpi(input, dialog, shopName, fullName, email,
                address, shopId, loginToken));
        dialog.show();
    }

    /** Saves the edited UPI together with the other profile fields and
     *  reports the result. */
    private void saveUpi(EditText input, PremiumDialog dialog, String shopName, String fullName,
                         String email, String address, int shopId, String loginToken) {
        // The trimmed text may be empty; it is still sent, and UpiSaveCallback then reports "UPI
        // cleared".
        String updatedUpi = input.getText().toString().trim();
        dialog.dismiss();
        Retrofit_Client.getInstance().getApi()
                .updateProfile(shopName, fullName, email, address, updatedUpi, shopId, loginToken)
                .enqueue(new UpiSaveCallback(this, updatedUpi));
    }

    @Override
    public void onFailure(Call<ProfileModel> call, Throwable t) {
        // Like onResponse, a failure is ignored once the activity is finishing.
        if (activity.isFinishing()) return;
        BrandUi.error(activity, "Network error");
    }
}
