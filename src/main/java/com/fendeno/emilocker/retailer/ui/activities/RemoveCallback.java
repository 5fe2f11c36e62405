/*
 * Handles a remove request from DashboardActivity: any HTTP response, whatever its status, cancels
 * the loader, shows Removed and refreshes the dashboard, ignoring refresh errors.
 */
package com.fendeno.emilocker.retailer.ui.activities;

import com.fendeno.emilocker.coreui.BrandUi;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class RemoveCallback implements Callback {
        final DashboardActivity host;
        RemoveCallback(DashboardActivity host) { this.host = host; }
        @Override public void onFailure(Call call, Throwable t) {
            host.loader.cancel(); BrandUi.error(host, "Network error");
        }
        @Override public void onResponse(Call call, Response response) {
            host.loader.cancel();
            BrandUi.toast(host, "Removed");
            try { host.refreshDashboard(); } catch (Throwable ignored) {}
        }
    }
