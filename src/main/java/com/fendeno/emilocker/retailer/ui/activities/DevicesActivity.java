/*
 * Lists the retailer's signed-in sessions and lets the user end the other ones. getSessions is
 * called with the stored shop id, login token and this device's label, and the rows are shown in a
 * RecyclerView through the inner SessionAdapter. setupViews must run in onCreate before any load,
 * because loadSessions and its callbacks use the views, loader and credentials it reads. A load
 * starts on every onResume and on each swipe-to-refresh. A row's Log out calls logOut, which on
 * code 200 calls loadSessions again, so the list is rebuilt with a new adapter instead of being
 * edited in place.
 */
package com.fendeno.emilocker.retailer.ui.activities;

import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fendeno.emilocker.coreui.AppLoader;
import com.fendeno.emilocker.coreui.DeviceLabel;
import com.fendeno.emilocker.coreui.SessionListModel;
import com.fendeno.emilocker.coreui.SessionModel;
import com.fendeno.emilocker.retailer.R;
import com.fendeno.emilocker.retailer.data.api.Retrofit_Client;
import com.fendeno.emilocker.retailer.data.models.ResponseModel;

import app.broadcasts.OpenActivityReceiver;
import app.network.ConnectivityReceiver;
import app.prefs.PrefStore;
import app.support.ui.ActivityHelper;
import app.support.ui.SessionDialogs;
import app.support.ui.SupportHelper;
import app.support.ui.ToolbarHelper;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The phones where this retailer is signed in ("N of max"), this device marked. Any other session
 * can be logged out, after which the list reloads. Reloads on every resume and on swipe-to-refresh.
 */
public class DevicesActivity extends AppCompatActivity {

    /**
     * Blocking progress dialog shown only by logOut; loadSessions uses shimmer rows instead,
     * though stopLoading also cancels this loader.
     */
    AppLoader           loader;
    SharedPreferences   prefs;
    RecyclerView        recyclerView;
    TextView            emptyView, countView;
    /**
     * Shop id and login token are read once, in setupViews, and sent with every request, so they
     * change only when the activity is created again.
     */
    int                 retailerId;
    String              loginToken;
    /**
     * Replaced, not mutated, on each code-200 load, and the adapter is handed this same list
     * object.
     */
    List<SessionModel>  sessions = new ArrayList<>();
    SwipeRefreshLayout  swipeRefresh;

    /**
     * Both receivers are created once with the activity and reused: each onStart registers them
     * and each onStop unregisters them.
     */
    ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver();
    OpenActivityReceiver openActivityReceiver = new OpenActivityReceiver();

    private void setupViews(){
        ToolbarHelper.setupToolbar(this, getString(R.string.account_devices));

        prefs           = PrefStore.getPrefs(this);
        loginToken      = PrefStore.readString(prefs, PrefStore.loginTokenKey);
        retailerId      = PrefStore.readInt(prefs, PrefStore.shopIdKey);
        loader          = SessionDialogs.createLoader(this, getResources().getString(R.string.please_wait_dot));

        swipeRefresh    = findViewById(R.id.swipe_refresh);
        recyclerView    = findViewById(R.id.rv_devices);
        emptyView       = findViewById(R.id.tv_empty);
        countView       = findViewById(R.id.tv_session_count);

        // Pull-down runs the same loadSessions as onResume; the spinner is cleared in onResponse
        // or by stopLoading.
        swipeRefresh.setOnRefreshListener(this::loadSessions);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_devices);
        ActivityHelper.applyWindowInsets(this);
        setupViews();
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Runs on first display and on every return to the foreground, so the list always comes
        // fresh from the server.
        loadSessions();
    }

    @Override
    protected void onStart(){
        // Registered as not exported, so other apps cannot deliver broadcasts to these receivers.
        ContextCompat.registerReceiver(this, connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, openActivityReceiver, new IntentFilter("OPEN_NEW_ACTIVITY"), ContextCompat.RECEIVER_NOT_EXPORTED);
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Must pair one-for-one with the registrations in onStart, because unregistering a
        // receiver that is not registered throws IllegalArgumentException.
        unregisterReceiver(connectivityReceiver);
        unregisterReceiver(openActivityReceiver);
        super.onStop();
    }

    /**
     * Ends all three loading states in one call: the dialog, the swipe spinner and the shimmer
     * over rv_devices.
     */
    private void stopLoading(){
        loader.cancel();
        swipeRefresh.setRefreshing(false);
        ActivityHelper.setShimmerLoading(this, false, R.id.rv_devices);
    }

    public void loadSessions(){
        // The shimmer covers the list while the request runs, and the empty text is hidden until
        // the answer decides it.
        ActivityHelper.setShimmerLoading(this, true, R.id.rv_devices);
        emptyView.setVisibility(View.GONE);

        Retrofit_Client.getInstance().getApi()
                       .getSessions(retailerId, loginToken, DeviceLabel.get(this))
                       .enqueue(new Callback<SessionListModel>(){
                           @Override
                           public void onFailure(Call<SessionListModel> call, Throwable th){
                               Log.d("Emi Locker sessions", th.toString());
                               stopLoading();
                           }

                           @Override
                           public void onResponse(Call<SessionListModel> call, Response<SessionListModel> response){
                               // The swipe spinner is cleared for every answered call; the shimmer
                               // and loader are cleared only on 200 and 406, through stopLoading.
                               swipeRefresh.setRefreshing(false);
                               SessionListModel body = response.body();
                               // Retrofit gives a null body for non-2xx replies, so such answers
                               // end here with the list unchanged.
                               if(body == null) return;
                               switch (body.getCode()){
                                   case 200:
                                       sessions = body.getDevices();
                                       // getDevices may return null, so an empty list is
                                       // substituted, letting size(), isEmpty() and the adapter
                                       // work without null checks.
                                       if(sessions == null) sessions = new ArrayList<>();
                                       recyclerView.setAdapter(new SessionAdapter(sessions));
                                       // devices_count gets the session count and the server's max
                                       // as its two arguments, e.g. 2 sessions with max 3 fill
                                       // them as 2 and 3.
                                       countView.setText(getString(R.string.devices_count, sessions.size(), body.getMax()));
                                       emptyView.setVisibility(sessions.isEmpty() ? View.VISIBLE : View.GONE);
                                       stopLoading();
                                       break;
                                   case 401:
                                       SessionDialogs.showSignedInElsewhere(DevicesActivity.this);
                                       break;
                                   case 403:
                                       SupportHelper.openApprovalPending(DevicesActivity.this);
                                       break;
                                   case 406:
                                       // On 406 this method only ends loading, with no notice,
                                       // while logOut shows the message for the same code.
                                       stopLoading();
                                       break;
                               }
                           }
                       });
    }

    /** Ends another session; on success the list reloads without it. */
    void logOut(SessionModel session){
        // Stays up until either callback cancels it.
        loader.show();
        Retrofit_Client.getInstance().getApi()
                       .logoutSession(retailerId, loginToken, session.getId())
                       .enqueue(new Callback<ResponseModel>(){
                           @Override
                           public void onFailure(Call<ResponseModel> call, Throwable th){
                               Log.d("Emi Locker logoutSession", th.toString());
                               loader.cancel();
                           }

                           @Override
                           public void onResponse(Call<ResponseModel> call, Response<ResponseModel> response){
                               loader.cancel();
                               ResponseModel body = response.body();
                               if(body == null) return;
                               switch (body.getCode()){
                                   case 200:
                                       // On success the whole list is fetched again instead of
                                       // removing one row locally, so the count and max also come
                                       // from the server.
                                       loadSessions();
                                       break;
                                   case 401:
                                       SessionDialogs.showSignedInElsewhere(DevicesActivity.this);
                                       break;
                                   case 403:
                                       SupportHelper.openApprovalPending(DevicesActivity.this);
                                       break;
                                   case 406:
                                       SessionDialogs.showNotice(DevicesActivity.this, body.getMessage());
                                       break;
                               }
                           }
                       });
    }

    /** Rows of row_session: label, "This device" on the current one, times, Log out on the others. */
    class SessionAdapter extends RecyclerView.Adapter<SessionAdapter.Holder> {
        /**
         * The same list object that loadSessions stored in sessions.
         */
        private final List<SessionModel> items;

        SessionAdapter(List<SessionModel> items){
            this.items = items;
        }

        class Holder extends RecyclerView.ViewHolder {
            final TextView label, current, created, lastSeen, logout;

            Holder(View v){
                super(v);
                label    = v.findViewById(R.id.tv_session_label);
                current  = v.findViewById(R.id.tv_session_current);
                created  = v.findViewById(R.id.tv_session_created);
                lastSeen = v.findViewById(R.id.tv_session_last_seen);
                logout   = v.findViewById(R.id.btn_session_logout);
            }
        }

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType){
            // attachToRoot is false because RecyclerView adds the row itself, while passing parent
            // still gives the row its layout params.
            return new Holder(LayoutInflater.from(DevicesActivity.this).inflate(R.layout.row_session, parent, false));
        }

        @Override
        public void onBindViewHolder(Holder h, int position){
            SessionModel s = items.get(position);
            h.label.setText(s.getDeviceLabel());
            // createdAt and lastSeen are passed as format arguments, exactly as the server sent
            // them.
            h.created.setText(getString(R.string.devices_signed_in, s.getCreatedAt()));
            h.lastSeen.setText(getString(R.string.devices_last_seen, s.getLastSeen()));
            // The current session is not logged out from here (that is Sign out in the account screen).
            h.current.setVisibility(s.isCurrent() ? View.VISIBLE : View.GONE);
            h.logout.setVisibility(s.isCurrent() ? View.GONE : View.VISIBLE);
            // The listener is set to null on the current row, so a recycled holder cannot keep the
            // Log out action of a row it showed before.
            h.logout.setOnClickListener(s.isCurrent() ? null : v -> logOut(s));
        }

        @Override
        public int getItemCount(){
            return items.size();
        }
    }
}
