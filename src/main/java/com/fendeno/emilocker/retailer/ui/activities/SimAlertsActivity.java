/*
 * Loads the shop's SIM-change alerts, sorts them newest first and binds them to a RecyclerView
 * through the inner AlertAdapter. setupViews reads the login token and shop id from PrefStore
 * once, and every later request reuses those fields. loadAlerts runs on each resume and each
 * swipe, shows a shimmer and passes a 200 body to showAlerts. showAlerts rebuilds the list and
 * adapter, then posts the ids of unseen alerts to markSeen. A Mute / Unmute tap in a row calls
 * setMuted, and its success starts loadAlerts again, so the list is refetched from the server
 * after each change.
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
import com.fendeno.emilocker.retailer.R;
import com.fendeno.emilocker.retailer.data.api.Retrofit_Client;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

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
 * The SIM-change alerts of the customers' phones, newest first. simAlerts answers
 * {"code", "alerts": [{"id", "device_id", "name", "message", "created_at", "seen", "muted"}]}.
 * The unseen ones are shown as new once and posted as seen; each device's alerts can be muted or
 * unmuted. Reloads on every resume and on swipe-to-refresh.
 */
public class SimAlertsActivity extends AppCompatActivity {

    /**
     * Blocking progress dialog, shown only by setMuted; list loads use the shimmer and the swipe
     * spinner instead, though stopLoading also cancels it.
     */
    AppLoader           loader;
    SharedPreferences   prefs;
    RecyclerView        recyclerView;
    TextView            emptyView;
    /**
     * Read once in setupViews; every request of this screen sends both this and loginToken.
     */
    int                 retailerId;
    String              loginToken;
    /**
     * Replaced, not cleared, by each showAlerts, so the adapter built from the previous list keeps
     * its own list until the new adapter is set.
     */
    List<JsonObject>    alerts = new ArrayList<>();
    SwipeRefreshLayout  swipeRefresh;

    /**
     * Both receivers are registered in onStart and unregistered in onStop, so they only get
     * broadcasts while the screen is visible; each unregister needs its matching register, since
     * unregistering a receiver that is not registered throws IllegalArgumentException.
     */
    ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver();
    OpenActivityReceiver openActivityReceiver = new OpenActivityReceiver();

    private void setupViews(){
        ToolbarHelper.setupToolbar(this, getString(R.string.account_sim_alerts));

        prefs           = PrefStore.getPrefs(this);
        loginToken      = PrefStore.readString(prefs, PrefStore.loginTokenKey);
        retailerId      = PrefStore.readInt(prefs, PrefStore.shopIdKey);
        loader          = SessionDialogs.createLoader(this, getResources().getString(R.string.please_wait_dot));

        swipeRefresh    = findViewById(R.id.swipe_refresh);
        recyclerView    = findViewById(R.id.rv_sim_alerts);
        emptyView       = findViewById(R.id.tv_empty);

        // Swipe-to-refresh uses the same loadAlerts as onResume; the spinner is turned off in
        // onResponse or in stopLoading.
        swipeRefresh.setOnRefreshListener(this::loadAlerts);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sim_alerts);
        ActivityHelper.applyWindowInsets(this);
        setupViews();
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Runs on every resume, including the first one right after onCreate, which is why
        // onCreate does not load by itself.
        loadAlerts();
    }

    @Override
    protected void onStart(){
        // RECEIVER_NOT_EXPORTED limits both receivers to broadcasts sent from inside this app.
        ContextCompat.registerReceiver(this, connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, openActivityReceiver, new IntentFilter("OPEN_NEW_ACTIVITY"), ContextCompat.RECEIVER_NOT_EXPORTED);
        super.onStart();
    }

    @Override
    protected void onStop() {
        unregisterReceiver(connectivityReceiver);
        unregisterReceiver(openActivityReceiver);
        super.onStop();
    }

    /**
     * Ends every loading indicator at once: the blocking loader, the swipe spinner and the shimmer
     * over the list.
     */
    private void stopLoading(){
        loader.cancel();
        swipeRefresh.setRefreshing(false);
        ActivityHelper.setShimmerLoading(this, false, R.id.rv_sim_alerts);
    }

    /** The body's code, 0 when missing. */
    private static int codeOf(JsonObject body){
        // A missing field, a JSON null or a non-numeric code all land in the catch and give 0,
        // which matches no case in the switches, so such a body is ignored.
        try { return body.get("code").getAsInt(); } catch (Exception e) { return 0; }
    }

    public void loadAlerts(){
        // The list shimmers and the empty text hides while the request is in flight; showAlerts
        // decides again whether the empty text shows.
        ActivityHelper.setShimmerLoading(this, true, R.id.rv_sim_alerts);
        emptyView.setVisibility(View.GONE);

        Retrofit_Client.getInstance().getApi()
                       .simAlerts(retailerId, loginToken)
                       .enqueue(new Callback<JsonObject>(){
                           @Override
                           public void onFailure(Call<JsonObject> call, Throwable th){
                               Log.d("Emi Locker simAlerts", th.toString());
                               stopLoading();
                           }

                           @Override
                           public void onResponse(Call<JsonObject> call, Response<JsonObject> response){
                               // The swipe spinner stops for any answered request, whatever its
                               // code; the shimmer stops only in the 200 and 406 branches, through
                               // stopLoading.
                               swipeRefresh.setRefreshing(false);
                               JsonObject body = response.body();
                               if(body == null) return;
                               // 200 shows the list, 401 calls showSignedInElsewhere, 403 opens
                               // the approval-pending screen and 406 only stops loading; any other
                               // code is ignored.
                               switch (codeOf(body)){
                                   case 200:
                                       // showAlerts accepts a null array and then shows the empty
                                       // text.
                                       showAlerts(ResponseHelper.getArray(body, "alerts"));
                                       stopLoading();
                                       break;
                                   case 401:
                                       SessionDialogs.showSignedInElsewhere(SimAlertsActivity.this);
                                       break;
                                   case 403:
                                       SupportHelper.openApprovalPending(SimAlertsActivity.this);
                                       break;
                                   case 406:
                                       stopLoading();
                                       break;
                               }
                           }
                       });
    }

    private void showAlerts(JsonArray array){
        alerts = new ArrayList<>();
        if(array != null){
            for(JsonElement e : array){
                // Entries that are not objects, such as nulls, numbers or strings, are skipped
                // rather than failing the cast.
                if(e.isJsonObject()) alerts.add(e.getAsJsonObject());
            }
        }
        // Newest first: created_at is "yyyy-MM-dd HH:mm:ss", so the text orders as the time does.
        alerts.sort((a, b) -> ResponseHelper.getString(b, "created_at").compareTo(ResponseHelper.getString(a, "created_at")));
        // A new adapter on each load instead of notifying the old one.
        recyclerView.setAdapter(new AlertAdapter(alerts));
        emptyView.setVisibility(alerts.isEmpty() ? View.VISIBLE : View.GONE);

        // The unseen ones still show as new in this list; the next load has them as seen.
        StringBuilder unseen = new StringBuilder();
        // Joins the ids of unseen alerts with commas in list order. For example, if ids 9 and 7
        // are unseen and 8 is seen, the result is "9,7".
        for(JsonObject a : alerts){
            if(ResponseHelper.getBoolean(a, "seen")) continue;
            if(unseen.length() > 0) unseen.append(',');
            unseen.append(ResponseHelper.getString(a, "id"));
        }
        // No request is sent when every alert is already seen or the list is empty.
        if(unseen.length() > 0) markSeen(unseen.toString());
    }

    /**
     * The answer is never read and a failure is only logged; nothing here retries the post or
     * changes the list.
     */
    private void markSeen(String idsCsv){
        Retrofit_Client.getInstance().getApi()
                       .markSimAlertsSeen(retailerId, loginToken, idsCsv)
                       .enqueue(new Callback<JsonObject>(){
                           @Override
                           public void onFailure(Call<JsonObject> call, Throwable th){
                               Log.d("Emi Locker markSimAlertsSeen", th.toString());
                           }

                           @Override
                           public void onResponse(Call<JsonObject> call, Response<JsonObject> response){
                           }
                       });
    }

    /** Mutes or unmutes all alerts of one customer device; on success the list reloads. */
    void setMuted(int deviceId, boolean mute){
        loader.show();
        Retrofit_Client.getInstance().getApi()
                       .setSimAlert(retailerId, loginToken, deviceId, mute ? "1" : "0", mute ? "0" : "1")
                       .enqueue(new Callback<JsonObject>(){
                           @Override
                           public void onFailure(Call<JsonObject> call, Throwable th){
                               Log.d("Emi Locker setSimAlert", th.toString());
                               loader.cancel();
                           }

                           @Override
                           public void onResponse(Call<JsonObject> call, Response<JsonObject> response){
                               // Cancelled before the body is checked, so the loader closes
                               // whatever comes back.
                               loader.cancel();
                               JsonObject body = response.body();
                               if(body == null) return;
                               // Unlike loadAlerts, a 406 here shows the server's message; any
                               // other unlisted code leaves the list as it was.
                               switch (codeOf(body)){
                                   case 200:
                                       // The row's label and muted state change only through this
                                       // reload; nothing is updated locally.
                                       loadAlerts();
                                       break;
                                   case 401:
                                       SessionDialogs.showSignedInElsewhere(SimAlertsActivity.this);
                                       break;
                                   case 403:
                                       SupportHelper.openApprovalPending(SimAlertsActivity.this);
                                       break;
                                   case 406:
                                       SessionDialogs.showNotice(SimAlertsActivity.this, ResponseHelper.getString(body, "message"));
                                       break;
                               }
                           }
                       });
    }

    /** Rows of row_sim_alert: customer, "New" on unseen ones, message, time, Mute / Unmute. */
    class AlertAdapter extends RecyclerView.Adapter<AlertAdapter.Holder> {
        /**
         * The same list object that showAlerts built; the adapter does not copy it.
         */
        private final List<JsonObject> items;

        AlertAdapter(List<JsonObject> items){
            this.items = items;
        }

        class Holder extends RecyclerView.ViewHolder {
            final TextView name, isNew, message, time, mute;

            Holder(View v){
                super(v);
                name    = v.findViewById(R.id.tv_alert_name);
                isNew   = v.findViewById(R.id.tv_alert_new);
                message = v.findViewById(R.id.tv_alert_message);
                time    = v.findViewById(R.id.tv_alert_time);
                mute    = v.findViewById(R.id.btn_alert_mute);
            }
        }

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType){
            // Inflated against the parent for its layout params but not attached (false), because
            // RecyclerView attaches rows itself.
            return new Holder(LayoutInflater.from(SimAlertsActivity.this).inflate(R.layout.row_sim_alert, parent, false));
        }

        @Override
        public void onBindViewHolder(Holder h, int position){
            JsonObject a = items.get(position);
            boolean muted = ResponseHelper.getBoolean(a, "muted");
            // Read once per bind and captured by the click listener below, so each row's button
            // acts on its own device.
            int deviceId = ResponseHelper.parseInt(ResponseHelper.getString(a, "device_id"));
            h.name.setText(ResponseHelper.getString(a, "name"));
            // The badge follows the seen flag as loaded; markSeen does not change it before the
            // next load.
            h.isNew.setVisibility(ResponseHelper.getBoolean(a, "seen") ? View.GONE : View.VISIBLE);
            h.message.setText(ResponseHelper.getString(a, "message"));
            h.time.setText(ResponseHelper.getString(a, "created_at"));
            h.mute.setText(muted ? R.string.sim_alerts_unmute : R.string.sim_alerts_mute);
            // Passes the opposite of the current state, so a muted row unmutes and an unmuted row
            // mutes.
            h.mute.setOnClickListener(v -> setMuted(deviceId, !muted));
        }

        @Override
        public int getItemCount(){
            return items.size();
        }
    }
}
