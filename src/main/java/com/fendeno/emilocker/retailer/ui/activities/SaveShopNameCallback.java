/*
 * Handles saving a shop name entered in a dashboard dialog. Only a body with code 200 closes the
 * dialog, sets the shop_name title, stores the name in preferences and confirms with a toast.
 */
package com.fendeno.emilocker.retailer.ui.activities;

import android.widget.TextView;

import com.fendeno.emilocker.coreui.BrandUi;
import com.fendeno.emilocker.coreui.PremiumDialog;
import com.fendeno.emilocker.retailer.R;
import com.fendeno.emilocker.retailer.data.models.ProfileModel;

import app.prefs.PrefStore;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class SaveShopNameCallback implements Callback {
            final DashboardActivity host;
            final PremiumDialog dlg;
            final String name;

            SaveShopNameCallback(DashboardActivity host, PremiumDialog dlg, String name) {
                this.host = host;
                this.dlg = dlg;
                this.name = name;
            }

            @Override public void onFailure(Call call, Throwable t) {
                dlg.dismiss();
                // On failure or a refused save, neither the title nor the stored name changes.
                BrandUi.toast(host, "Couldn't save — add it later in Account");
            }

            @Override
            public void onResponse(Call call, Response response) {
                // A reply that is not a 200 save is reported as a failure.
                if (response.body() == null || ((ProfileModel) response.body()).getCode() != 200) {
                    // onFailure ignores its Throwable, so passing null reuses its dismiss and
                    // toast for a refused save.
                    onFailure(call, null);
                    return;
                }
                dlg.dismiss();
                // The title changes only when the host layout has a shop_name view, but the name
                // is stored under shopNameKey either way.
                TextView shopTitle = host.findViewById(R.id.shop_name);
                if (shopTitle != null) shopTitle.setText(name);
                PrefStore.writeString(PrefStore.getPrefs(host), PrefStore.shopNameKey, name);
                BrandUi.toast(host, "Shop name saved");
            }
        }
