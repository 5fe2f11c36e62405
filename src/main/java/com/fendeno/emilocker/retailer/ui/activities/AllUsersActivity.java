/*
 * Shows a shop's customer list from the server, drawing a cached copy first, and lets the user
 * narrow it with status pills or, in installments mode, with due/overdue tabs measured against a
 * picked date. The "type" extra read in initialize() sets the title, the starting filter and the
 * arguments fetchUsers() sends. Each onResume reruns fetchUsers and refreshPendingCount. A
 * successful response replaces the adapter and writes the list to preferences under a key built
 * from shop id and type. filterMode is the shared state that setFilter, setInstallmentFilter,
 * updateFilterCounts and updateDateLabel all reapply to the adapter.
 */
package com.fendeno.emilocker.retailer.ui.activities;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.fendeno.emilocker.coreui.AppLoader;
import com.fendeno.emilocker.retailer.R;
import com.fendeno.emilocker.retailer.data.api.Retrofit_Client;
import com.fendeno.emilocker.retailer.data.models.AllUserListModel;
import com.fendeno.emilocker.retailer.data.models.AllUserModel;

import app.prefs.PrefStore;

import app.adapters.UserListAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import app.support.ui.ActivityHelper;
import app.support.ui.SessionDialogs;
import app.support.ui.SupportHelper;
import app.support.ui.ToolbarHelper;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AllUsersActivity extends AppCompatActivity {
    RecyclerView recyclerView;
    View emptyView;
    TextView messageView;
    SwipeRefreshLayout swipeRefresh;
    EditText searchInput;
    SharedPreferences prefs;
    String token;
    int shopId;
    /**
     * Stays "" rather than null after initialize(), so the equals checks here and in fetchUsers
     * cannot throw.
     */
    String userType = "";
    UserListAdapter.OnUserActionListener itemClickListener;
    UserListAdapter adapter;
    /**
     * Replaced by a new list on each successful load; the adapter is rebuilt around whichever list
     * is current.
     */
    List allUsers = new ArrayList<>();
    List backupUsers = new ArrayList<>();
    AppLoader loader;
    app.network.ConnectivityReceiver connectivityReceiver = new app.network.ConnectivityReceiver();
    app.broadcasts.OpenActivityReceiver openActivityReceiver = new app.broadcasts.OpenActivityReceiver();
    private boolean installmentsMode = false;
    /**
     * The reference date shared by the date picker, the date label, the summary text and the
     * adapter's due/overdue checks; it starts at the current time.
     */
    private final Calendar calendar = Calendar.getInstance();
    /**
     * Formats as two-digit day, three-letter English month and four-digit year, whatever the
     * device locale.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);

    // Filter buttons
    private TextView allFilter, activeFilter, lockedFilter, deactivatedFilter, pendingFilter;

    // Installment tab buttons
    private TextView dueOnTab, overdueTab;

    // Filter modes; for the status pills the value is the pill's index in the button row
    private static final int FILTER_ACTIVE = 1;
    private static final int FILTER_LOCKED = 2;
    private static final int FILTER_DEACTIVATED = 3;
    /**
     * Installment modes sit outside the pill indices 0 to 4, so updateFilterButtons highlights no
     * pill while one of them is set.
     */
    private static final int FILTER_INSTALL_DUE = 10;
    private static final int FILTER_INSTALL_OVERDUE = 11;
    /**
     * Starts on Active. Lock mode switches it to Locked and Installments mode to overdue in
     * initialize().
     */
    private int filterMode = FILTER_ACTIVE;

    @Override
    protected void onStart() {
        // Registered here and unregistered in onStop, so each receiver is registered only while
        // the activity is started.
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
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_all_users);
        ActivityHelper.applyWindowInsets(this);
        ActivityHelper.applyNavigationTheme(this, R.id.activity_all_users_root);
        initialize();
    }

    private void initialize() {
        // A missing extra falls through to the plain "Customers" page with the Active filter.
        userType = getIntent().getStringExtra("type");
        if (userType == null) userType = "";
        String pageTitle;
        if (userType.equals("Lock")) {
            // The server lists only locked customers here, so the Locked filter shows them.
            filterMode = FILTER_LOCKED;
            pageTitle = "Lock Customers";
        } else if (userType.equals("Unlock")) {
            pageTitle = "Unlock Customers";
        } else if (userType.equals("Installments")) {
            installmentsMode = true;
            filterMode = FILTER_INSTALL_OVERDUE;
            pageTitle = "Due EMIs";
        } else {
            pageTitle = "Customers";
        }
        ToolbarHelper.setupToolbar(this, pageTitle);

        loader = SessionDialogs.createLoader(this, getResources().getString(R.string.loading));
        prefs = PrefStore.getPrefs(this);
        token = PrefStore.readString(prefs, PrefStore.loginTokenKey);
        shopId = PrefStore.readInt(prefs, PrefStore.shopIdKey);

        recyclerView = findViewById(R.id.userRecycler);
        messageView = findViewById(R.id.message);
        emptyView = findViewById(R.id.empty);
        View fabEnroll = findViewById(R.id.fab_enroll);
        if (fabEnroll != null) {
            fabEnroll.setOnClickListener(this::openEnrollDashboard);
        }

        swipeRefresh = findViewById(R.id.swipeRefresh);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        searchInput = findViewById(R.id.search_input);

        // Pull-to-refresh reruns the whole fetch; both fetch callbacks clear the spinner.
        swipeRefresh.setOnRefreshListener(this::fetchUsers);

        searchInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Text typed before the first list arrives is dropped; matching itself is left to
                // the adapter's filter.
                if (adapter == null) return;
                Filter userFilter = adapter.getFilter();
                if (userFilter != null) userFilter.filter(s);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        itemClickListener = this::openUserDetails;

        allFilter = findViewById(R.id.filter_all);
        activeFilter = findViewById(R.id.filter_active);
        lockedFilter = findViewById(R.id.filter_locked);
        deactivatedFilter = findViewById(R.id.filter_deactivated);
        pendingFilter = findViewById(R.id.filter_pending);

        // The Pending pill is not a filter: it opens the dashboard, and its count comes from
        // refreshPendingCount. It is hidden in installments mode.
        if (pendingFilter != null) {
            pendingFilter.setVisibility(installmentsMode ? View.GONE : View.VISIBLE);
            pendingFilter.setText("Pending 0");
            pendingFilter.setOnClickListener(this::openInactiveDashboard);
        }

        // The All pill's presence stands in for the whole row, and All is hidden, so status
        // filtering always shows one of three statuses.
        if (allFilter != null) {
            allFilter.setVisibility(View.GONE);
            activeFilter.setOnClickListener(this::onActiveFilterClick);
            lockedFilter.setOnClickListener(this::onLockedFilterClick);
            deactivatedFilter.setOnClickListener(this::onDeactivatedFilterClick);
        }

        // Runs after the listeners are wired; on first start the adapter is still null, so
        // updateDateLabel only draws the label.
        if (installmentsMode) {
            setupInstallmentViews();
        }
    }

    private void openEnrollDashboard(View v) {
        // REORDER_TO_FRONT brings an existing dashboard forward instead of stacking a new one; the
        // extra tells it which section to open.
        startActivity(new Intent(this, DashboardActivity.class)
                .putExtra("open_enroll", true)
                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
    }

    private void openInactiveDashboard(View v) {
        startActivity(new Intent(this, DashboardActivity.class)
                .putExtra("open_inactive", true)
                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
    }

    private void onActiveFilterClick(View v) {
        setFilter(FILTER_ACTIVE);
    }

    private void onLockedFilterClick(View v) {
        setFilter(FILTER_LOCKED);
    }

    private void onDeactivatedFilterClick(View v) {
        setFilter(FILTER_DEACTIVATED);
    }

    private void onDueOnTabClick(View v) {
        setInstallmentFilter(FILTER_INSTALL_DUE);
    }

    private void onOverdueTabClick(View v) {
        setInstallmentFilter(FILTER_INSTALL_OVERDUE);
    }

    private void onDatePicked(DatePicker view, int year, int month, int day) {
        // month is zero-based as DatePicker passes it; the time of day already in calendar is
        // kept.
        calendar.set(year, month, day);
        updateDateLabel();
    }

    private void showDatePicker(View v) {
        DatePickerDialog dialog = new DatePickerDialog(this, this::onDatePicked,
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
        dialog.show();
    }

    private void refreshPendingCount() {
        if (pendingFilter == null) return;
        // The count is the size of the response's "data" array, so an absent or non-array field,
        // or any parse error, shows "Pending 0". A failed call leaves the old text.
        Retrofit_Client.getInstance().getApi().pendingCustomers(shopId, token).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                int count = 0;
                try {
                    JsonObject body = (JsonObject) response.body();
                    if (body != null && body.has("data") && body.get("data").isJsonArray()) {
                        count = body.getAsJsonArray("data").size();
                    }
                } catch (Throwable ignored) {
                }
                if (pendingFilter != null) pendingFilter.setText("Pending " + count);
            }

            @Override
            public void onFailure(Call call, Throwable t) {
            }
        });
    }

    private void updateDateLabel() {
        TextView dateLabel = findViewById(R.id.date_label);
        if (dateLabel != null) {
            Calendar now = Calendar.getInstance();
            // Comparing year and day-of-year ignores time of day, so any time on the current date
            // counts as today.
            boolean isToday = calendar.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                    && calendar.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR);
            String dateText = isToday ? "Today \u00b7 " + dateFormat.format(calendar.getTime())
                    : dateFormat.format(calendar.getTime());
            dateLabel.setText("\uD83D\uDCC5  " + dateText);
        }
        // The new date is pushed before the filter is reapplied, so due/overdue rows are
        // recomputed against the picked date.
        if (adapter != null) {
            adapter.setReferenceDate(calendar.getTime());
            adapter.filterByStatus(filterMode);
        }
        updateInstallmentSummary();
    }

    private void updateFilterCounts() {
        if (adapter == null || allFilter == null) return;
        // Indices 0 to 3 of the counts map to All, Active, Locked and Deactivated.
        int[] counts = adapter.getStatusCounts();
        allFilter.setText("All " + counts[0]);
        activeFilter.setText("Active " + counts[1]);
        lockedFilter.setText("Locked " + counts[2]);
        deactivatedFilter.setText("Deactivated " + counts[3]);
        // Pending is updated separately via API

        if (installmentsMode) {
            // Set before filterByStatus so installment rows are judged against the currently
            // chosen date.
            adapter.setReferenceDate(calendar.getTime());
        }
        adapter.filterByStatus(filterMode);
        updateFilterButtons();
        if (installmentsMode) {
            updateInstallmentButtons();
            updateInstallmentSummary();
        }
    }

    /**
     * Save the customer list to local storage.
     */
    private void cacheUsers(List users) {
        // A null list leaves the previous cache untouched.
        if (users == null) return;
        try {
            PrefStore.writeString(prefs, cacheKey(), new Gson().toJson(users));
        } catch (Throwable ignored) {
        }
    }

    private String cacheKey() {
        // For shop 12 and type "Lock" the key is "custcache_12_Lock"; with no type it is
        // "custcache_12_", so each page keeps its own cache.
        return "custcache_" + shopId + "_" + userType;
    }

    private void clearCache() {
        try {
            // Writes an empty string rather than removing the key; loadCachedUsers treats empty as
            // nothing cached.
            PrefStore.writeString(prefs, cacheKey(), "");
        } catch (Throwable ignored) {
        }
    }

    /**
     * Set the active UI filter and apply it to the adapter.
     */
    private void setFilter(int mode) {
        filterMode = mode;
        if (adapter != null) adapter.filterByStatus(mode);
        updateFilterButtons();
    }

    private void setInstallmentFilter(int mode) {
        filterMode = mode;
        if (adapter != null) adapter.filterByStatus(mode);
        updateInstallmentButtons();
        updateInstallmentSummary();
    }

    private void setupInstallmentViews() {
        View switcher = findViewById(R.id.install_tab_switcher);
        // Without the switcher in the layout, the status pill row stays visible even though
        // filterMode is already the overdue mode.
        if (switcher == null) return;
        View filterRow = findViewById(R.id.filter_tabs_row);
        if (filterRow != null) filterRow.setVisibility(View.GONE);
        switcher.setVisibility(View.VISIBLE);

        dueOnTab = findViewById(R.id.install_due_on);
        overdueTab = findViewById(R.id.install_due_as_of);
        if (dueOnTab != null) dueOnTab.setOnClickListener(this::onDueOnTabClick);
        if (overdueTab != null) overdueTab.setOnClickListener(this::onOverdueTabClick);

        View dateLabel = findViewById(R.id.date_label);
        if (dateLabel != null) dateLabel.setOnClickListener(this::showDatePicker);

        updateInstallmentButtons();
        updateDateLabel();
    }

    /**
     * Load any previously cached customer list. Called before the network
     * request completes so the list is shown immediately.
     */
    private void loadCachedUsers() {
        try {
            String raw = PrefStore.readString(prefs, cacheKey());
            // Any decoding error is swallowed, so a bad cache just means the screen waits for the
            // network.
            if (raw == null || raw.isEmpty()) return;
            AllUserModel[] cached = new Gson().fromJson(raw, AllUserModel[].class);
            if (cached == null || cached.length == 0) return;

            allUsers = new ArrayList<>(Arrays.asList(cached));
            // Once this adapter is set, fetchUsers sees it non-null and skips the shimmer
            // placeholder.
            adapter = new UserListAdapter(this, allUsers, itemClickListener);
            recyclerView.setAdapter(adapter);
            updateFilterCounts();

            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            hideLoader();
        } catch (Throwable ignored) {
        }
    }

    private void updateFilterButtons() {
        TextView[] btns = {allFilter, activeFilter, lockedFilter, deactivatedFilter, pendingFilter};
        for (int i = 0; i < btns.length; i++) {
            if (btns[i] == null) continue;
            boolean active = (i == filterMode);
            btns[i].setBackgroundResource(active ? R.drawable.pill_active : R.drawable.pill_inactive);
            btns[i].setTextColor(ContextCompat.getColor(this,
                    active ? R.color.white : R.color.textSecondary));
        }
    }

    private void updateInstallmentButtons() {
        TextView[] btns = {dueOnTab, overdueTab};
        // Every mode other than due-on highlights the overdue tab at index 1.
        int active = (filterMode == FILTER_INSTALL_DUE) ? 0 : 1;
        for (int i = 0; i < btns.length; i++) {
            if (btns[i] == null) continue;
            boolean on = (i == active);
            btns[i].setBackgroundResource(on ? R.drawable.pill_active : R.drawable.pill_inactive);
            btns[i].setTextColor(ContextCompat.getColor(this,
                    on ? R.color.white : R.color.textSecondary));
        }
    }

    private void updateInstallmentSummary() {
        TextView summaryLabel = findViewById(R.id.summary_text);
        if (summaryLabel == null || adapter == null) return;
        // countDueStatuses is read as index 0 for installments due on the date and index 1 for
        // customers overdue as of it.
        int[] counts = adapter.countDueStatuses();
        String date = dateFormat.format(calendar.getTime());
        if (filterMode == FILTER_INSTALL_DUE) {
            summaryLabel.setText(counts[0] + " installment(s) due on " + date);
        } else {
            summaryLabel.setText(counts[1] + " customer(s) with overdue installments as of " + date);
        }
    }

    @Override
    public void onResume() {
        // Runs on every resume, so returning from a detail screen reloads the list.
        fetchUsers();
        refreshPendingCount();
        super.onResume();
    }

    public void openUserDetails(AllUserModel user) {

        // External users open ExtlockDetailActivity, all others UserDetailsActivity; both get the
        // same id, IMEI and model extras.
        if (user != null && user.isExternal()) {
            Intent detailIntent = new Intent(AllUsersActivity.this, ExtlockDetailActivity.class);
            detailIntent.putExtra("userId", user.getId());
            detailIntent.putExtra("userImei", user.getImei());
            detailIntent.putExtra("userData", user);
            startActivity(detailIntent);
        } else {
            Intent detailIntent = new Intent(AllUsersActivity.this, UserDetailsActivity.class);
            detailIntent.putExtra("userId", user.getId());
            detailIntent.putExtra("userImei", user.getImei());
            detailIntent.putExtra("userData", user);
            startActivity(detailIntent);
        }
    }

    private void hideLoader() {
        ActivityHelper.setShimmerLoading(this, false, R.id.userRecycler);
    }

    public void fetchUsers() {
        // Show whatever was cached from the last successful fetch so the list
        // renders instantly. The network fetch updates adapter when data arrives.
        if (adapter == null) {
            // The cache is read only while no adapter exists; later fetches keep the current list
            // on screen until the response replaces it.
            loadCachedUsers();
        }
        // Show the loading placeholder only if no cached data is available.
        if (adapter == null) {
            ActivityHelper.setShimmerLoading(this, true, R.id.userRecycler);
        }

        Call<AllUserListModel> request;
        String includeDeactivated = "isDeleted";
        // Lock and Unlock send "1" and "0" in the second argument; every other type sends empty
        // filters plus "isDeleted" so deactivated customers are included.
        if (userType.equals("Lock")) {
            request = Retrofit_Client.getInstance().getApi().allUsersExt(shopId, "1", "0", "", token, "", "1");
        } else if (userType.equals("Unlock")) {
            request = Retrofit_Client.getInstance().getApi().allUsersExt(shopId, "0", "0", "", token, "", "1");
        } else {
            request = Retrofit_Client.getInstance().getApi().allUsersExt(shopId, "", "", "", token, includeDeactivated, "1");
        }

        request.enqueue(new Callback<AllUserListModel>() {
            @Override
            public void onResponse(Call<AllUserListModel> call, Response<AllUserListModel> response) {
                swipeRefresh.setRefreshing(false);
                // A null body, as Retrofit gives for an unsuccessful HTTP status, just clears the
                // placeholder and keeps whatever is shown.
                if (response.body() == null) {
                    hideLoader();
                    return;
                }
                switch (response.body().getCode()) {
                    case 200:
                        allUsers.clear();
                        backupUsers.clear();
                        allUsers = response.body().getAllUserModels();
                        if (allUsers != null) {
                            // Any non-null list is cached whole, before the filters narrow it in
                            // place, so an empty result also overwrites an older cache.
                            cacheUsers(allUsers);
                            adapter = new UserListAdapter(AllUsersActivity.this, allUsers, itemClickListener);
                            recyclerView.setAdapter(adapter);
                            updateFilterCounts();

                            boolean isEmpty = allUsers.isEmpty();
                            emptyView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
                            recyclerView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
                        } else {
                            // A missing list leaves an empty one, so the next load can clear it.
                            allUsers = new ArrayList<>();
                        }
                        hideLoader();
                        break;

                    case 401:
                        SessionDialogs.showSignedInElsewhere(AllUsersActivity.this);
                        break;

                    case 403:
                        SupportHelper.openApprovalPending(AllUsersActivity.this);
                        break;

                    // 406 is shown as an empty list with the server's message, and the cache is
                    // cleared so the old list is not redrawn from storage next time.
                    case 406:
                        hideLoader();
                        allUsers.clear();
                        backupUsers.clear();

                        adapter = new UserListAdapter(AllUsersActivity.this, allUsers, itemClickListener);
                        recyclerView.setAdapter(adapter);
                        updateFilterCounts();

                        recyclerView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                        messageView.setText(response.body().getMessage());

                        clearCache();
                        break;

                    default:
                        hideLoader();
                        break;
                }
            }

            @Override
            public void onFailure(Call<AllUserListModel> call, Throwable t) {
                Log.d("Emi Locker GetAllDebiveList", t.toString());
                swipeRefresh.setRefreshing(false);
                hideLoader();
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Home goes through onBackPressed, which opens the dashboard.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back never just finishes this screen; it always routes to the dashboard.
        ActivityHelper.openDashboard(this);
    }
}
