/*
 * Shows a retailer's users whose names are not empty, how many there are, the available key value
 * and the sum of the two. onCreate reads the shop id, phone number and login token from
 * preferences before any request is made. onResume and pull-to-refresh both start loadUsers, and
 * only its 200 branch goes on to loadAvailableKey. The two requests share userCount, which the
 * first one sets and the second one reads to fill in the total. Broadcast receivers are registered
 * in onStart and removed in onStop.
 */
package com.fendeno.emilocker.retailer.ui.activities;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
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
import com.fendeno.emilocker.retailer.data.api.Api;
import com.fendeno.emilocker.retailer.data.api.Retrofit_Client;
import com.fendeno.emilocker.retailer.data.models.AllUserListModel;
import com.fendeno.emilocker.retailer.data.models.AllUserModel;
import com.fendeno.emilocker.retailer.data.models.AvailableKeyListModel;
import com.fendeno.emilocker.retailer.data.models.AvailableKeyModel;

import app.adapters.UserSummaryAdapter;
import navigation.DeviceNavigator;
import app.prefs.PrefStore;
import app.network.ConnectivityReceiver;
import app.broadcasts.OpenActivityReceiver;
import app.support.ui.ActivityHelper;
import app.support.ui.SessionDialogs;
import app.support.ui.SupportHelper;
import app.support.ui.ToolbarHelper;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LicenseHistoryActivity extends AppCompatActivity {

    AppLoader loader;

    SharedPreferences prefs;

    /**
     * Read from the shop id preference in initViews, and sent as the first two arguments of the
     * available key request.
     */
    int retailerId = 0;

    UserSummaryAdapter adapter;
    /**
     * A raw list; each successful load points it at the list from the response, or at a new empty
     * list when that is null.
     */
    List users = new ArrayList<>();

    RecyclerView recyclerView;
    View emptyView;

    ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver();
    OpenActivityReceiver openActivityReceiver = new OpenActivityReceiver();

    String userName, token;

    SwipeRefreshLayout swipeRefresh;

    /**
     * Set by loadUsers to the number of users with a name, and then added to the available key, so
     * the total always uses the latest user load.
     */
    int userCount = 0;

    TextView keyText, userCountText, totalKeyText;

    /**
     * Runs from onCreate, which comes before onResume, so token and retailerId are set before the
     * first loadUsers request is built.
     */
    private void initViews() {

        ToolbarHelper.setupToolbar(this, getResources().getString(R.string.userreport));

        prefs = PrefStore.getPrefs(this);
        userName = PrefStore.readString(prefs, PrefStore.mobileNumberKey);
        token = PrefStore.readString(prefs, PrefStore.loginTokenKey);
        retailerId = PrefStore.readInt(prefs, PrefStore.shopIdKey);
        loader = SessionDialogs.createLoader(this, getResources().getString(R.string.loading));

        keyText = findViewById(R.id.key_text);
        userCountText = findViewById(R.id.user_count_text);
        totalKeyText = findViewById(R.id.total_key_text);
        swipeRefresh = findViewById(R.id.swipe_refresh);
        recyclerView = findViewById(R.id.history_list);
        emptyView = findViewById(R.id.empty_view);
        View generateButton = findViewById(R.id.generate_btn);
        // The click handler is attached only when the inflated layout has this view.
        if (generateButton != null) {
            generateButton.setOnClickListener(this::onActionClick);
        }

        recyclerView.setHasFixedSize(true);
        // A pull runs the same chain as onResume: the user list first, then the available key.
        swipeRefresh.setOnRefreshListener(this::loadUsers);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

    }

    private void onActionClick(View view) {
        DeviceNavigator.openDevices(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history_layout);
        ActivityHelper.applyWindowInsets(this);
        initViews();
    }

    @Override
    public void onResume() {
        // Reloads every time the screen comes back to the foreground, not only the first time, so
        // the counts stay current after visiting other screens.
        loadUsers();

        super.onResume();
    }

    @Override
    protected void onStart() {

        // connection
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered here and removed in onStop, so each register has a matching unregister across
        // start and stop cycles.
        ContextCompat.registerReceiver(this, connectivityReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // open new activity
        IntentFilter openNewActivity = new IntentFilter("OPEN_NEW_ACTIVITY");
        ContextCompat.registerReceiver(this, openActivityReceiver, openNewActivity, ContextCompat.RECEIVER_NOT_EXPORTED);

        super.onStart();
    }

    @Override
    protected void onStop() {

        unregisterReceiver(connectivityReceiver);
        unregisterReceiver(openActivityReceiver);
        super.onStop();
    }

    public void loadAvailableKey() {

        Api api = com.fendeno.emilocker.retailer.data.api.Retrofit_Client.getInstance().getApi();

        // retailerId is passed for both of the first two parameters, together with the login
        // token.
        Call<AvailableKeyListModel> call = api.availableKey(retailerId,retailerId,token);

        call.enqueue(new Callback<AvailableKeyListModel>() {

            @Override
            public void onResponse(Call<AvailableKeyListModel> call, Response<AvailableKeyListModel> response) {

                // Retrofit gives a null body for non-2xx HTTP responses, so those responses go to
                // the else branch.
                if(response.body() != null){

                    int code = response.body().getCode();

                    switch (code) {
                        // success
                        case 200:

                            List<AvailableKeyModel> availableKeyModelList = response.body().getAvailableKeyModelList();

                            // Only the first entry is used, and its login key string is shown as
                            // it is.
                            if(availableKeyModelList != null && !availableKeyModelList.isEmpty()){

                                AvailableKeyModel keyModel = availableKeyModelList.get(0);
                                String key = keyModel.getLogin_key();
                                keyText.setText(key);

                                // The trimmed key is parsed as a number; a non-numeric or null key
                                // is caught here, leaves 0, and the total then shows just the user
                                // count. Example: userCount 3 and key " 12 " give a total of 15,
                                // while key "abc" gives 3.
                                int availableKey = 0;
                                try {
                                    availableKey = Integer.parseInt(key.trim());
                                } catch (Exception ignored) {
                                }

                                totalKeyText.setText(String.valueOf(userCount + availableKey));

                                loader.cancel();
                                ActivityHelper.setShimmerLoading(LicenseHistoryActivity.this, false, R.id.history_list);
                            }

                            // Runs whether or not the list had an entry, so an empty or null key
                            // list still stops the loader and the shimmer.
                            loader.cancel();
                            ActivityHelper.setShimmerLoading(LicenseHistoryActivity.this, false, R.id.history_list);


                            break;

                        // session expired
                        case 401:

                            // Unlike the other cases, this case leaves the loader and shimmer to
                            // the signed-in-elsewhere dialog flow.
                            SessionDialogs.showSignedInElsewhere(LicenseHistoryActivity.this);

                            break;
                        // approval pending
                        case 403:

                            loader.cancel();
                            ActivityHelper.setShimmerLoading(LicenseHistoryActivity.this, false, R.id.history_list);
                            // On this screen, approval-pending from the key request goes through
                            // the support helper. The user request instead sets a preference flag
                            // and opens the approval screen.
                            SupportHelper.openApprovalPending(LicenseHistoryActivity.this);

                            break;

                        // inactive
                        case 406:
                            loader.cancel();
                            ActivityHelper.setShimmerLoading(LicenseHistoryActivity.this, false, R.id.history_list);
                            SessionDialogs.showNotice(LicenseHistoryActivity.this, response.body().getMessage());
                            break;

                        // any other code ends the loading state
                        default:
                            loader.cancel();
                            ActivityHelper.setShimmerLoading(LicenseHistoryActivity.this, false, R.id.history_list);
                            break;
                    }

                } else {
                    // An HTTP error has no parsed body: the loading state still ends.
                    loader.cancel();
                    ActivityHelper.setShimmerLoading(LicenseHistoryActivity.this, false, R.id.history_list);
                }


            }

            @Override
            public void onFailure(Call<AvailableKeyListModel> call, Throwable t) {

                loader.cancel();
                ActivityHelper.setShimmerLoading(LicenseHistoryActivity.this, false, R.id.history_list);
            }
        });


    }


    /**
     * Turns the shimmer on for the list, fetches every user of the shop and shows those that have
     * a name. On success it chains loadAvailableKey, and that request is what finally turns the
     * shimmer off.
     */
    public void loadUsers() {

        ActivityHelper.setShimmerLoading(this, true, R.id.history_list);

        Api api = com.fendeno.emilocker.retailer.data.api.Retrofit_Client.getInstance().getApi();

        // Only the shop id and token carry values. The other four arguments are sent as empty
        // strings.
        Call<AllUserListModel> call = api.allUsers(retailerId, "", "", "", token, "");

        call.enqueue(new Callback<AllUserListModel>() {
            @Override
            public void onResponse(final Call<AllUserListModel> call, final Response<AllUserListModel> response) {

                // The pull-to-refresh spinner stops on any response, whatever code it carries, and
                // on a failure.
                swipeRefresh.setRefreshing(false);

                if(response.body() != null) {

                    int code = response.body().getCode();

                    switch (code) {
                        // success
                        case 200:

                            // The previous list is emptied before the field is pointed at the
                            // response list.
                            users.clear();

                            users = response.body().getAllUserModels();

                            AllUserModel allUserModel;


                            // A missing list becomes empty, so the loop runs zero times and the
                            // empty view is shown.
                            if (users == null) {

                                users = new ArrayList();
                            }

                            List validUsers = new ArrayList<>();

                            // Entries with a null or empty name are dropped. Example: names "A",
                            // "" and null leave one valid user, so userCount becomes 1.
                            for (int i = 0; i < users.size(); i++) {

                                allUserModel = (AllUserModel) users.get(i);
                                if (allUserModel.getName() != null && !allUserModel.getName().isEmpty())
                                    validUsers.add(allUserModel);
                            }


                            // A new adapter over the filtered list replaces the old one on every
                            // successful load.
                            adapter = new UserSummaryAdapter(LicenseHistoryActivity.this, validUsers);
                            recyclerView.setAdapter(adapter);

                            if (emptyView != null)
                                emptyView.setVisibility(validUsers.isEmpty() ? View.VISIBLE : View.GONE);

                            // Must be set before loadAvailableKey, because the key callback adds
                            // userCount to the parsed key.
                            userCount = validUsers.size();
                            userCountText.setText(String.valueOf(userCount));

                            // The key request starts only after a successful user load, so neither
                            // 401 nor 403 triggers it.
                            loadAvailableKey();

                            break;

                        // session expired
                        case 401:

                            SessionDialogs.showSignedInElsewhere(LicenseHistoryActivity.this);

                            break;

                        // approval pending
                        case 403:

                            // Saves the approval-pending flag, opens the approval screen and
                            // finishes this one, so onStop will unregister the receivers.
                            PrefStore.writeBoolean(prefs, PrefStore.approvalPendingKey, true);

                            loader.cancel();
                            ActivityHelper.setShimmerLoading(LicenseHistoryActivity.this, false, R.id.history_list);
                            Intent intent = new Intent(LicenseHistoryActivity.this, ApprovalPendingActivity.class);
                            startActivity(intent);
                            finish();

                            break;

                        // inactive
                        case 406:

                            loader.cancel();
                            ActivityHelper.setShimmerLoading(LicenseHistoryActivity.this, false, R.id.history_list);

                            SessionDialogs.showNotice(LicenseHistoryActivity.this, response.body().getMessage());

                            break;

                        // any other code ends the loading state
                        default:

                            loader.cancel();
                            ActivityHelper.setShimmerLoading(LicenseHistoryActivity.this, false, R.id.history_list);

                            break;
                    }

                } else {
                    // An HTTP error has no parsed body: the loading state still ends.
                    loader.cancel();
                    ActivityHelper.setShimmerLoading(LicenseHistoryActivity.this, false, R.id.history_list);
                }

            }

            @Override
            public void onFailure(Call<AllUserListModel> call, Throwable t) {

                // Only the failure's text is logged. Nothing is shown to the user apart from the
                // loading state ending.
                Log.d("Emi Locker get_list", t.toString());

                // Stops the refresh spinner here as well as in onResponse, so a pull that fails on
                // the network also ends.
                swipeRefresh.setRefreshing(false);
                loader.cancel();
                ActivityHelper.setShimmerLoading(LicenseHistoryActivity.this, false, R.id.history_list);

            }
        });

    }



}
