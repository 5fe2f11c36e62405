/*
 * Shows the retailer's notifications from the server in a list, with an empty-state text and a
 * shimmer while loading. setupViews reads the shop id and token once, then loadNotifications runs
 * on every onResume and on each swipe-to-refresh. Each response with code 200 replaces the whole
 * list and builds a new adapter. Codes 401 and 403 are passed on to the session and approval
 * helpers. Two broadcast receivers are registered in onStart and removed in onStop, so they are
 * active only while the screen is visible.
 */
package com.fendeno.emilocker.retailer.ui.activities;

import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fendeno.emilocker.coreui.AppLoader;
import com.fendeno.emilocker.retailer.R;
import com.fendeno.emilocker.retailer.data.api.Retrofit_Client;
import com.fendeno.emilocker.retailer.data.models.NotificationListModel;
import com.fendeno.emilocker.retailer.data.models.NotificationModel;

import app.adapters.NotificationAdapter;
import app.broadcasts.OpenActivityReceiver;
import app.prefs.PrefStore;
import app.network.ConnectivityReceiver;
import app.support.ui.ActivityHelper;
import app.support.ui.SessionDialogs;
import app.support.ui.SupportHelper;
import app.support.ui.ToolbarHelper;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NotificationActivity extends AppCompatActivity {

    AppLoader           loader;
    SharedPreferences   prefs;
    RecyclerView        recyclerView;
    TextView            emptyView;
    /**
     * Read once from prefs in setupViews and reused for every fetch.
     */
    int                 retailerId;
    String              loginToken, mobileNumber;
    /**
     * Replaced wholesale on each successful load and never left null after one.
     */
    List<NotificationModel> notifications = new ArrayList<>();

    NotificationAdapter notificationAdapter;
    SwipeRefreshLayout  swipeRefresh;

    /**
     * One instance of each receiver is reused across every start/stop cycle, so unregistering in
     * onStop always matches the object registered in onStart.
     */
    ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver();
    OpenActivityReceiver openActivityReceiver = new OpenActivityReceiver();

    private void setupViews(){

        ToolbarHelper.setupToolbar(this, "Notification");

        prefs           = PrefStore.getPrefs(this);
        mobileNumber    = PrefStore.readString(prefs, PrefStore.mobileNumberKey);
        loginToken      = PrefStore.readString(prefs, PrefStore.loginTokenKey);
        retailerId      = PrefStore.readInt(prefs, PrefStore.shopIdKey);
        loader          = SessionDialogs.createLoader(this, getResources().getString(R.string.getting_data));

        swipeRefresh    = findViewById(R.id.swipe_refresh);
        recyclerView    = findViewById(R.id.rv_notifications);
        emptyView       = findViewById(R.id.tv_empty);

        recyclerView.setHasFixedSize(true);
        // The swipe gesture reuses the same loader; both callbacks turn the refresh spinner off.
        swipeRefresh.setOnRefreshListener(this::loadNotifications);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
        ActivityHelper.applyWindowInsets(this);
        // Must run in onCreate, before the first onResume, because loadNotifications needs
        // retailerId, loginToken, emptyView and the loader set here.
        setupViews();
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Refetching on every resume, including the first after onCreate, picks up new
        // notifications when the user returns to this screen.
        loadNotifications();
    }

    @Override
    protected void onStart(){
        IntentFilter intentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        // RECEIVER_NOT_EXPORTED stops other apps from sending these broadcasts to the receivers.
        ContextCompat.registerReceiver(this, connectivityReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        IntentFilter openActivityFilter = new IntentFilter("OPEN_NEW_ACTIVITY");
        ContextCompat.registerReceiver(this, openActivityReceiver, openActivityFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Pairs with onStart; the lifecycle always runs onStart before onStop, so each unregister
        // follows a register.
        unregisterReceiver(connectivityReceiver);
        unregisterReceiver(openActivityReceiver);
        super.onStop();
    }

    public void loadNotifications(){
        // The empty text is hidden while loading, so an earlier "no notifications" message does
        // not show over the shimmer.
        ActivityHelper.setShimmerLoading(this, true, R.id.rv_notifications);
        emptyView.setVisibility(View.GONE);

        Retrofit_Client.getInstance().getApi()
                       .retailerNotifications(retailerId, loginToken, 1)
                       .enqueue(new Callback<NotificationListModel>(){
                           @Override
                           public void onFailure(Call<NotificationListModel> call, Throwable th){
                               // On a transport failure the current list and adapter stay as they
                               // were; only the loading indicators are turned off.
                               Log.d("Emi Locker get_list", th.toString());
                               loader.cancel();
                               ActivityHelper.setShimmerLoading(NotificationActivity.this, false, R.id.rv_notifications);
                               swipeRefresh.setRefreshing(false);
                           }

                           @Override
                           public void onResponse(Call<NotificationListModel> call, Response<NotificationListModel> response){
                               // The refresh spinner is cleared first, for every code and for a
                               // null body.
                               swipeRefresh.setRefreshing(false);
                               if(response.body() != null){
                                   // Only 200 replaces the list. 401, 403 and 406 hand off or stop
                                   // loading, and any other code (or no body) only stops loading.
                                   switch (response.body().getCode()){
                                       case 200:
                                           notifications = response.body().getNotifications();
                                           // A null list from the server becomes an empty one, so
                                           // the adapter and the isEmpty check below never see
                                           // null.
                                           if(notifications == null) notifications = new ArrayList<>();
                                           // A fresh adapter is set on each load instead of
                                           // updating the old one, so it always holds the list
                                           // just received.
                                           notificationAdapter = new NotificationAdapter(NotificationActivity.this, notifications);
                                           recyclerView.setAdapter(notificationAdapter);
                                           // Example: zero items shows the empty text; three items
                                           // hide it.
                                           emptyView.setVisibility(notifications.isEmpty() ? View.VISIBLE : View.GONE);
                                           loader.cancel();
                                           ActivityHelper.setShimmerLoading(NotificationActivity.this, false, R.id.rv_notifications);
                                           break;
                                       case 401:
                                           // Only the session dialog is shown here; the loader and
                                           // shimmer are not reset in this branch.
                                           SessionDialogs.showSignedInElsewhere(NotificationActivity.this);
                                           break;
                                       case 403:
                                           SupportHelper.openApprovalPending(NotificationActivity.this);
                                           break;
                                       case 406:
                                           loader.cancel();
                                           ActivityHelper.setShimmerLoading(NotificationActivity.this, false, R.id.rv_notifications);
                                           break;
                                       default:
                                           loader.cancel();
                                           ActivityHelper.setShimmerLoading(NotificationActivity.this, false, R.id.rv_notifications);
                                           break;
                                   }
                               } else {
                                   loader.cancel();
                                   ActivityHelper.setShimmerLoading(NotificationActivity.this, false, R.id.rv_notifications);
                               }
                           }
                       });
    }
}
