/*
 * Keeps a retailer on an approval screen and polls approvalStatus every 10 seconds from a Timer
 * started in setupScreen. When the first returned entry has isActive "1" and isDeleted "0", it
 * clears the stored pending flag and opens DashboardActivity in a cleared task. The timer is
 * cancelled only in onDestroy, so polling goes on while the screen is stopped. The screen also
 * offers logout, a language sheet and a support dialer through onClick.
 */
package com.fendeno.emilocker.retailer.ui.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.fendeno.emilocker.coreui.AppLoader;
import com.fendeno.emilocker.retailer.R;
import com.fendeno.emilocker.retailer.data.api.Retrofit_Client;
import com.fendeno.emilocker.retailer.data.models.ApprovalListModel;
import com.fendeno.emilocker.retailer.data.models.ApprovalModel;

import app.prefs.PrefStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import app.support.ui.ActivityHelper;
import app.support.ui.LanguageSheet;
import app.support.ui.SessionDialogs;
import app.support.ui.SupportHelper;
import app.support.ui.ToolbarHelper;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Activity shown to a retailer whose account is pending approval. It polls the
 * server periodically and routes to DashboardActivity when the account becomes active.
 * Implements OnClickListener for its buttons.
 */
public class ApprovalPendingActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Ticks on its own background thread; each tick only enqueues a request, so the network call
     * never blocks the timer.
     */
    private Timer refreshTimer;
    private AppLoader loader;
    SharedPreferences prefs;
    int shopId;
    String token;
    ImageView logoImage, callImage;
    app.network.ConnectivityReceiver connectivityReceiver = new app.network.ConnectivityReceiver();
    app.broadcasts.OpenActivityReceiver openActivityReceiver = new app.broadcasts.OpenActivityReceiver();
    Button logoutButton;
    com.google.android.material.bottomsheet.BottomSheetDialog languageSheet;

    /**
     * Overwritten by each 200 response; only its first entry is ever read.
     */
    List approvals = new ArrayList();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_approval);
        ActivityHelper.applyWindowInsets(this);
        setupScreen();
    }

    /**
     * One-time UI wiring: toolbar, click listeners, periodic polling.
     */
    private void setupScreen() {
        ToolbarHelper.setupToolbar(this, "Approval Pending");
        ImageView clearCache = findViewById(R.id.clear_cache);
        // The cache-clearing icon shared with other screens is hidden here.
        clearCache.setVisibility(View.GONE);

        prefs = PrefStore.getPrefs(this);
        loader = SessionDialogs.createLoader(this, getResources().getString(R.string.loading));
        token = PrefStore.readString(prefs, PrefStore.loginTokenKey);
        shopId = PrefStore.readInt(prefs, PrefStore.shopIdKey);
        // Built once and reused on every logo tap.
        languageSheet = LanguageSheet.createLanguageSheet(this);
        logoImage = findViewById(R.id.logo_image);
        callImage = findViewById(R.id.call_image);
        logoutButton = findViewById(R.id.logout);
        // The button with the logout id is the only view wired to onClick in code; the layout
        // wires the two icons.
        logoutButton.setOnClickListener(this);

        // Poll every 10 seconds to check approval status
        refreshTimer = new Timer();
        // The first check runs after 10 seconds and then every 10 seconds, not at screen open.
        refreshTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                checkApprovalStatus();
            }
        }, 10000, 10000);
    }

    /**
     * Poll the server: if the shop has become active (isActive=1, isDeleted=0)
     * store the flag and route to DashboardActivity.
     */
    private void checkApprovalStatus() {
        Retrofit_Client.getInstance().getApi().approvalStatus(shopId, token).enqueue(new Callback<ApprovalListModel>() {
            @Override
            public void onResponse(Call<ApprovalListModel> call, Response<ApprovalListModel> response) {
                // A null body is ignored; the next tick simply asks again.
                if (response.body() == null) return;
                switch (response.body().getCode()) {
                    case 200:
                        approvals = response.body().getKey();
                        if (approvals == null || approvals.isEmpty()) return;
                        // Only the first entry decides approval; both flags are compared as
                        // strings.
                        ApprovalModel approvedEntry = (ApprovalModel) approvals.get(0);
                        if (approvedEntry.getIsActive().equalsIgnoreCase("1") && approvedEntry.getIsDeleted().equalsIgnoreCase("0")) {
                            // Cleared before navigating, so the stored flag no longer marks the
                            // account as pending.
                            PrefStore.writeBoolean(prefs, PrefStore.approvalPendingKey, Boolean.FALSE);
                            Intent intent = new Intent(ApprovalPendingActivity.this, DashboardActivity.class);
                            // NEW_TASK with CLEAR_TOP plus finish() keeps back navigation from
                            // returning to this screen.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            finish();
                        }
                        break;
                    case 406:
                        // A 406 sends another request at once, on top of the regular timer ticks.
                        checkApprovalStatus();
                        Log.e("Api check active", "failed");
                        break;
                }
            }

            @Override
            public void onFailure(Call<ApprovalListModel> call, Throwable t) {
            }
        });
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view) {
        // Resource ids are not compile-time constants in library modules, hence the suppressed
        // lint warning on this switch.
        switch (view.getId()) {
            case R.id.logout:
                SupportHelper.logoutToLogin(this);
                break;
            case R.id.logo_image:
                LanguageSheet.showSheet(languageSheet);
                break;
            case R.id.call_image: {
                // Open phone dialer with the support number
                Intent dial = new Intent(Intent.ACTION_DIAL);
                // ACTION_DIAL only opens the dialer with the number filled in; the user still
                // places the call.
                dial.setData(Uri.parse("tel:" + SupportHelper.getPrimarySupportNumber(getApplicationContext())));
                startActivity(dial);
                break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        IntentFilter intentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        ContextCompat.registerReceiver(this, connectivityReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        IntentFilter openActivityFilter = new IntentFilter("OPEN_NEW_ACTIVITY");
        ContextCompat.registerReceiver(this, openActivityReceiver, openActivityFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        super.onStart();
    }

    @Override
    protected void onStop() {
        unregisterReceiver(connectivityReceiver);
        unregisterReceiver(openActivityReceiver);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (refreshTimer != null) {
            // Stops future ticks; a request already enqueued can still deliver its callback.
            refreshTimer.cancel();
            refreshTimer = null;
        }
        super.onDestroy();
    }
}
