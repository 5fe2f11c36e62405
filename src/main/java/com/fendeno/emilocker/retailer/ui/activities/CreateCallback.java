/*
 * Handles a customer-create request from DashboardActivity: both outcomes cancel the host's
 * loader, a reply with an id opens the customer-added dialog for the stored name, and otherwise an
 * error is shown.
 */
package com.fendeno.emilocker.retailer.ui.activities;

import com.google.gson.JsonObject;
import com.fendeno.emilocker.coreui.BrandUi;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class CreateCallback implements Callback {
        final DashboardActivity host;
        final String name;
        CreateCallback(DashboardActivity host, String name) { this.host = host; this.name = name; }
        @Override public void onFailure(Call call, Throwable t) {
            host.loader.cancel(); BrandUi.error(host, "Network error — try again");
        }
        @Override public void onResponse(Call call, Response response) {
            host.loader.cancel();
            JsonObject res = (JsonObject) response.body();
            // A null body and a missing id both yield an empty id, which counts as failure.
            String id = (res != null && res.has("id")) ? res.get("id").getAsString() : "";
            if (id.isEmpty()) {
                BrandUi.error(host, res != null && res.has("message")
                    ? res.get("message").getAsString() : "Could not create");
                return;
            }
            host.showCustomerAddedDialog(name, id);
        }
    }
