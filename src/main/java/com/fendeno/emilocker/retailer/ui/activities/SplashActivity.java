package com.fendeno.emilocker.retailer.ui.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.prefs.PrefStore;
import app.support.ui.UpdateChecker;

/**
 * The launcher screen. It has no layout: it picks the first real screen and finishes, so Back
 * never returns here. A forced update wins over everything, then a pending approval, then a
 * signed-in retailer; anyone else goes to login.
 */
public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, nextScreen()));
        finish();
    }

    private Class<?> nextScreen() {
        SharedPreferences prefs = PrefStore.getPrefs(this);
        if (UpdateChecker.isUpdateRequired(this)) return UpdateRequiredActivity.class;
        if (PrefStore.readBoolean(prefs, PrefStore.approvalPendingKey)) return ApprovalPendingActivity.class;
        if (PrefStore.readBoolean(prefs, PrefStore.userLoginKey)) return DashboardActivity.class;
        return LoginActivity.class;
    }
}
