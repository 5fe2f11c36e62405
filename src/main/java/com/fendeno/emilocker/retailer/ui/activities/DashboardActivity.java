/*
 * Runs the retailer's home screen. On every resume it reloads the customer counts and available
 * keys, refreshes the app config, checks for an update and resends the FCM token, using the token
 * and shop id that onCreate read once from preferences. Replies are judged by the code in their
 * body, and handleCode deals with 401, 403 and 406 in one place. The enrol dialog collects a
 * customer, keeps an unfinished form as a draft, creates the customer and then offers to submit it
 * for approval, while the pending list offers submit or remove for each customer. Both broadcast
 * receivers are registered in onStart and unregistered in onStop, so they are live only while the
 * screen is started.
 */
package com.fendeno.emilocker.retailer.ui.activities;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.fendeno.emilocker.coreui.AppLoader;
import com.fendeno.emilocker.coreui.BrandUi;
import com.fendeno.emilocker.coreui.PremiumDialog;
import com.fendeno.emilocker.retailer.R;
import com.fendeno.emilocker.retailer.data.api.Retrofit_Client;
import com.fendeno.emilocker.retailer.data.models.AllUserListModel;
import com.fendeno.emilocker.retailer.data.models.AvailableKeyListModel;
import com.fendeno.emilocker.retailer.data.models.FinanceNameResponseModel;

import org.json.JSONObject;

import app.adapters.UserListAdapter;
import app.broadcasts.OpenActivityReceiver;
import app.network.ConnectivityReceiver;
import app.prefs.CustomerDraftStore;
import app.prefs.PrefStore;
import app.support.ui.ActivityHelper;
import app.support.ui.SessionDialogs;
import app.support.ui.SupportHelper;
import app.support.ui.UpdateChecker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The home screen the rest of the app returns to: the shop name, the customer counts and the
 * available keys, and entries to the screens nothing else opens. The extras "open_enroll" and
 * "open_inactive" (also on an existing instance, through onNewIntent) open the enrol form and the
 * pending-customer list.
 */
public class DashboardActivity extends AppCompatActivity {
    AppLoader loader;
    SharedPreferences prefs;
    /**
     * The token and shop id are assigned only in onCreate, so every request made by this instance
     * uses those values.
     */
    String token;
    int shopId;
    TextView shopNameView, totalCount, activeCount, lockedCount, availableKeys;
    /** The open enrol form; it stays open until the customer is created. */
    PremiumDialog enrollDialog;
    /** Finance companies from getAllFinanceName, in spinner order after the "None" entry. */
    List<FinanceNameResponseModel.FinanceName> financeNames = new ArrayList<>();

    /**
     * Each receiver is created with the activity and reused for every onStart and onStop pair.
     */
    ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver();
    OpenActivityReceiver openActivityReceiver = new OpenActivityReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
        ActivityHelper.applyWindowInsets(this);
        ActivityHelper.applyNavigationTheme(this, R.id.nav_home);

        prefs = PrefStore.getPrefs(this);
        token = PrefStore.readString(prefs, PrefStore.loginTokenKey);
        shopId = PrefStore.readInt(prefs, PrefStore.shopIdKey);
        // The loader is shared: createCustomer, submitForApproval, showPendingCustomers and
        // removePending all show it.
        loader = SessionDialogs.createLoader(this, getResources().getString(R.string.loading));

        shopNameView = findViewById(R.id.shop_name);
        totalCount = findViewById(R.id.tv_total_count);
        activeCount = findViewById(R.id.tv_active_count);
        lockedCount = findViewById(R.id.tv_locked_count);
        availableKeys = findViewById(R.id.tv_available_keys);
        // The stored shop name fills the header at once; a blank one leads to the prompt at the
        // end of onCreate.
        String shopName = PrefStore.readString(prefs, PrefStore.shopNameKey);
        shopNameView.setText(shopName);

        // A null type opens the full customer list without an extra; the next three entries pass
        // "Lock", "Unlock" or "Installments" as the "type" extra.
        findViewById(R.id.entry_customers).setOnClickListener(v -> openCustomers(null));
        findViewById(R.id.entry_lock).setOnClickListener(v -> openCustomers("Lock"));
        findViewById(R.id.entry_unlock).setOnClickListener(v -> openCustomers("Unlock"));
        findViewById(R.id.entry_installments).setOnClickListener(v -> openCustomers("Installments"));
        findViewById(R.id.entry_notifications).setOnClickListener(v -> open(NotificationActivity.class));
        findViewById(R.id.entry_key_report).setOnClickListener(v -> open(LicenseHistoryActivity.class));
        findViewById(R.id.entry_cibil).setOnClickListener(v -> open(CibilCheckActivity.class));
        findViewById(R.id.entry_buy_keys).setOnClickListener(v -> open(BuyKeysActivity.class));
        findViewById(R.id.entry_help).setOnClickListener(v -> SupportHelper.showSupportDialog(this));
        findViewById(R.id.entry_about).setOnClickListener(v -> open(AppInformationActivity.class));

        // The prompt appears only for a null, empty or whitespace-only name; for example, "  "
        // trims to empty and asks.
        if (shopName == null || shopName.trim().isEmpty()) askShopName();
        // Extras are handled only after all views and listeners are set up, because the enrol
        // dialog needs the stored prefs and token.
        handleExtras(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the newest intent, so later reads see these extras and
        // not the ones the activity first started with.
        setIntent(intent);
        handleExtras(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The CIBIL entry follows the stored config, which refreshAppConfig may have changed.
        String cibil = PrefStore.readString(prefs, PrefStore.cibilEnabledKey);
        // Only the exact string "1" shows the entry; null or any other value hides it.
        findViewById(R.id.entry_cibil).setVisibility("1".equals(cibil) ? View.VISIBLE : View.GONE);
        // These steps run on every resume, including the first one straight after onCreate.
        refreshDashboard();
        SupportHelper.refreshAppConfig(this);
        UpdateChecker.checkForUpdate(this);
        sendRetailerData();
    }

    @Override
    protected void onStart() {
        // RECEIVER_NOT_EXPORTED keeps other apps from sending to these receivers. Each
        // registration here is matched by an unregisterReceiver in onStop.
        IntentFilter intentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        ContextCompat.registerReceiver(this, connectivityReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        IntentFilter openActivityFilter = new IntentFilter("OPEN_NEW_ACTIVITY");
        ContextCompat.registerReceiver(this, openActivityReceiver, openActivityFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        super.onStart();
    }

    @Override
    protected void onStop() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so these calls must stay paired with the registrations in onStart.
        unregisterReceiver(connectivityReceiver);
        unregisterReceiver(openActivityReceiver);
        super.onStop();
    }

    private void handleExtras(Intent intent) {
        if (intent == null) return;
        // When both extras are true, open_enroll wins; the pending list opens only when
        // open_enroll is absent or false.
        if (intent.getBooleanExtra("open_enroll", false)) showEnrollDialog();
        else if (intent.getBooleanExtra("open_inactive", false)) showPendingCustomers();
    }

    private void openCustomers(String type) {
        Intent i = new Intent(this, AllUsersActivity.class);
        if (type != null) i.putExtra("type", type);
        startActivity(i);
    }

    private void open(Class<?> screen) {
        startActivity(new Intent(this, screen));
    }

    /** The app's usual answer to 401, 403 and 406; true when the code was one of them. */
    private boolean handleCode(int code, String message) {
        // For any other code the method returns false, and both callers ignore the result.
        switch (code) {
            case 401:
                SessionDialogs.showSignedInElsewhere(this);
                return true;
            case 403:
                SupportHelper.openApprovalPending(this);
                return true;
            case 406:
                SessionDialogs.showNotice(this, message);
                return true;
        }
        return false;
    }

    /** Reloads the customer counts (total / active / locked) and the available keys. */
    public void refreshDashboard() {
        // The two requests start together and answer independently, so the counts and the key
        // figure can update in either order.
        Retrofit_Client.getInstance().getApi().allUsers(shopId, "", "", "", token, "")
                .enqueue(new Callback<AllUserListModel>() {
                    @Override
                    public void onResponse(Call<AllUserListModel> call, Response<AllUserListModel> response) {
                        AllUserListModel body = response.body();
                        // Retrofit gives a null body for a non-2xx status or an empty reply, and
                        // the counts shown before are then left as they were.
                        if (body == null) return;
                        if (body.getCode() == 200) {
                            // A missing list counts as empty, which shows 0, 0 and 0.
                            List users = body.getAllUserModels() != null ? body.getAllUserModels() : new ArrayList();
                            // The list screen's own rule: deleted users count in neither active nor locked.
                            int[] counts = new UserListAdapter(DashboardActivity.this, users, null).getStatusCounts();
                            totalCount.setText(String.valueOf(counts[0]));
                            activeCount.setText(String.valueOf(counts[1]));
                            lockedCount.setText(String.valueOf(counts[2]));
                        } else {
                            handleCode(body.getCode(), body.getMessage());
                        }
                    }

                    @Override
                    public void onFailure(Call<AllUserListModel> call, Throwable t) {
                        // A failure is only logged, and the values already on screen stay.
                        Log.d("Emi Locker dashboard", t.toString());
                    }
                });
        Retrofit_Client.getInstance().getApi().availableKey(shopId, shopId, token)
                .enqueue(new Callback<AvailableKeyListModel>() {
                    @Override
                    public void onResponse(Call<AvailableKeyListModel> call, Response<AvailableKeyListModel> response) {
                        AvailableKeyListModel body = response.body();
                        if (body == null) return;
                        // A code of 200 with a null or empty list leaves the key figure unchanged.
                        if (body.getCode() == 200) {
                            // Only the first entry carries the count, as on the key report.
                            if (body.getAvailableKeyModelList() != null && !body.getAvailableKeyModelList().isEmpty()) {
                                availableKeys.setText(body.getAvailableKeyModelList().get(0).getLogin_key());
                            }
                        } else {
                            handleCode(body.getCode(), body.getMessage());
                        }
                    }

                    @Override
                    public void onFailure(Call<AvailableKeyListModel> call, Throwable t) {
                        Log.d("Emi Locker dashboard", t.toString());
                    }
                });
    }

    /** Sends the stored FCM token and the app version, so pushes reach this retailer. */
    private void sendRetailerData() {
        String fcmToken = PrefStore.readString(prefs, PrefStore.fcmTokenKey);
        // Without a stored FCM token nothing is sent, so a token stored later goes out on the next
        // resume.
        if (fcmToken == null || fcmToken.isEmpty()) return;
        Retrofit_Client.getInstance().getApi()
                .updateRetailerData(fcmToken, SupportHelper.getAppVersionName(this), null, null, shopId, token)
                .enqueue(new Callback() {
                    @Override public void onResponse(Call call, Response response) { }
                    @Override public void onFailure(Call call, Throwable t) { }
                });
    }

    // ── Shop name ────────────────────────────────────────────────

    private void askShopName() {
        PremiumDialog dlg = new PremiumDialog(this)
                .icon("🏪")
                .title("Your shop name")
                .subtitle("Customers see this name. You can change it later in Account.");
        EditText input = dlg.addInput("Shop name", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        // Save passes the dialog and the input on, so saveShopName can mark the dialog busy while
        // the request runs.
        dlg.primary("Save", () -> saveShopName(dlg, input));
        // Later closes without saving. The prompt comes back on the next onCreate for as long as
        // the stored name stays blank.
        dlg.secondary("Later", null);
        dlg.show();
    }

    private void saveShopName(PremiumDialog dlg, EditText input) {
        // The name is trimmed first, so a name made only of spaces gets the toast and no request
        // is sent.
        String name = input.getText().toString().trim();
        if (name.isEmpty()) {
            BrandUi.toast(this, "Enter the shop name");
            return;
        }
        // The dialog is marked busy and stays open, and SaveShopNameCallback receives both the
        // dialog and the new name.
        dlg.setBusy(true);
        // Only the shop name changes: the stored name and e-mail are resent, address and UPI are
        // left out of the form.
        Retrofit_Client.getInstance().getApi()
                .updateProfile(name, PrefStore.readString(prefs, PrefStore.userNameKey),
                        PrefStore.readString(prefs, PrefStore.emailKey), null, null, shopId, token)
                .enqueue(new SaveShopNameCallback(this, dlg, name));
    }

    // ── Enrol ────────────────────────────────────────────────────

    private void showEnrollDialog() {
        // Only one enrol form is kept open, for example when open_enroll arrives again through
        // onNewIntent. The old form is dismissed rather than cancelled, so its cancel listener
        // does not run and its fields are not saved as a draft.
        if (enrollDialog != null) enrollDialog.dismiss();
        PremiumDialog dlg = new PremiumDialog(this)
                .icon("📱")
                .title("Enrol customer")
                .subtitle("The customer is added as pending until you submit it for approval.");
        int number = InputType.TYPE_CLASS_NUMBER;
        EditText name = dlg.addInput("Customer name", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        EditText mobile = dlg.addPhoneInput("Mobile number");
        EditText price = dlg.addInput("Phone price", number);
        EditText down = dlg.addInput("Down payment", number);
        EditText fee = dlg.addInput("Processing fee", number);
        EditText months = dlg.addInput("EMI months", number);
        // The finance spinner sits between EMI months and IMEI in the form but is not part of the
        // required array.
        Spinner finance = new Spinner(this);
        dlg.addView(finance);
        EditText imei = dlg.addInput("IMEI", number);

        // A saved draft refills the text fields. optString gives "" for a missing key, so any
        // field the draft lacks stays blank.
        JSONObject draft = CustomerDraftStore.loadDraft(this);
        if (draft != null) {
            name.setText(draft.optString("name"));
            mobile.setText(draft.optString("mobile"));
            price.setText(draft.optString("mobile_amount"));
            down.setText(draft.optString("down_payment"));
            fee.setText(draft.optString("processing_fee"));
            months.setText(draft.optString("emi_duration"));
            imei.setText(draft.optString("imei"));
        }
        // The draft's finance id is kept so that the spinner can select that company once the
        // names arrive.
        String draftFinance = draft != null ? draft.optString("finance_name_id") : "";
        loadFinanceNames(finance, draftFinance);

        // This order must match the key order in saveDraft and the value order in createCustomer;
        // moving one field would store or send values under the wrong names.
        EditText[] required = {name, mobile, price, down, fee, months, imei};
        dlg.primary("Create", () -> createCustomer(required, finance));
        // Closed without enrolling (Cancel, back or outside): the fields stay as a draft.
        dlg.secondary("Cancel", () -> dlg.raw().cancel());
        dlg.raw().setOnCancelListener(d -> saveDraft(required, finance));
        // The form is kept so that showCustomerAddedDialog and a repeat open can dismiss it.
        enrollDialog = dlg;
        dlg.show();
    }

    private void loadFinanceNames(Spinner spinner, String selectedId) {
        // The spinner is filled at once from the names already held, which may be only the "none"
        // entry, and filled again when the server list arrives.
        setFinanceChoices(spinner, selectedId);
        Retrofit_Client.getInstance().getApi().getAllFinanceName()
                .enqueue(new Callback<FinanceNameResponseModel>() {
                    @Override
                    public void onResponse(Call<FinanceNameResponseModel> call, Response<FinanceNameResponseModel> response) {
                        FinanceNameResponseModel body = response.body();
                        // A null body or list keeps the names held before, and a failure keeps
                        // them as well.
                        if (body == null || body.getFinanceNames() == null) return;
                        // Replacing this field also changes what financeId and saveDraft read, so
                        // later spinner positions map to this list.
                        financeNames = body.getFinanceNames();
                        setFinanceChoices(spinner, selectedId);
                    }

                    @Override
                    public void onFailure(Call<FinanceNameResponseModel> call, Throwable t) {
                    }
                });
    }

    private void setFinanceChoices(Spinner spinner, String selectedId) {
        List<String> labels = new ArrayList<>();
        labels.add("Finance company: none");
        // Position 0 is the "none" label, so company i sits at position i + 1. For example, with
        // ids 7 and 9 and selectedId "9", selected becomes 2. An unknown or empty id leaves the
        // selection at 0.
        int selected = 0;
        for (int i = 0; i < financeNames.size(); i++) {
            labels.add(financeNames.get(i).getName());
            if (String.valueOf(financeNames.get(i).getId()).equals(selectedId)) selected = i + 1;
        }
        spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, labels));
        spinner.setSelection(selected);
    }

    /** Keeps the form's fields under the names showEnrollDialog reads back. */
    private void saveDraft(EditText[] fields, Spinner finance) {
        String[] names = {"name", "mobile", "mobile_amount", "down_payment", "processing_fee", "emi_duration", "imei"};
        Map<String, String> draft = new HashMap<>();
        // Fields and key names are matched by index, and each value is trimmed before it is
        // stored.
        for (int i = 0; i < names.length; i++) draft.put(names[i], fields[i].getText().toString().trim());
        String financeId = financeId(finance);
        // When no company is picked, the draft stores "" rather than null.
        draft.put("finance_name_id", financeId != null ? financeId : "");
        CustomerDraftStore.saveDraft(this, new JSONObject(draft));
    }

    /** The picked finance company's id, null for none. */
    private String financeId(Spinner finance) {
        int pos = finance.getSelectedItemPosition();
        // Position 0, and any position beyond the list, gives null. For example, position 2 gives
        // the id of financeNames.get(1).
        return pos > 0 && pos <= financeNames.size() ? String.valueOf(financeNames.get(pos - 1).getId()) : null;
    }

    private void createCustomer(EditText[] fields, Spinner finance) {
        String[] values = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            values[i] = fields[i].getText().toString().trim();
            // The first blank field stops the loop. That field gets the error mark, the toast
            // names its hint, and no request is sent.
            if (values[i].isEmpty()) {
                fields[i].setError("Required");
                BrandUi.error(this, "Fill in " + fields[i].getHint());
                return;
            }
        }
        // The finance company is optional, and null is sent when none is picked.
        String financeId = financeId(finance);
        // The loader is shown before the request goes out, and CreateCallback receives the
        // activity and the customer's name.
        loader.show();
        // Order of values: name, mobile, price, down payment, processing fee, EMI months, IMEI.
        Retrofit_Client.getInstance().getApi()
                .createCustomer(shopId, token, values[0], values[1], values[2], values[3], values[4], values[5], financeId, values[6], null)
                .enqueue(new CreateCallback(this, values[0]));
    }

    /** Tells the new customer's id and offers to submit it for approval at once. */
    void showCustomerAddedDialog(String name, String id) {
        // The form is dismissed, not cancelled, so no draft is saved. The stored draft is then
        // cleared because the customer now exists.
        if (enrollDialog != null) enrollDialog.dismiss();
        enrollDialog = null;
        CustomerDraftStore.clearDraft(this);
        PremiumDialog dlg = new PremiumDialog(this)
                .icon("✅")
                .title("Customer added")
                .subtitle(name + " is added with ID " + id + ". Submit it for approval to start the EMI lock.");
        // The id stays text until submitForApproval parses it.
        dlg.primary("Submit for approval", () -> { dlg.dismiss(); submitForApproval(id); });
        dlg.secondary("Later", null);
        dlg.show();
    }

    private void submitForApproval(String id) {
        // The same parse is applied to ids taken from the pending list.
        int pendingId = ResponseHelper.parseInt(id);
        loader.show();
        Retrofit_Client.getInstance().getApi().submitForApproval(shopId, token, pendingId)
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        loader.cancel();
                        JsonObject body = response.body();
                        String message = ResponseHelper.getString(body, "message");
                        // The outcome is the body's "code", as everywhere in this API.
                        if (response.isSuccessful() && "200".equals(ResponseHelper.getString(body, "code"))) {
                            BrandUi.success(DashboardActivity.this, message.isEmpty() ? "Submitted for approval" : message);
                            // The counts reload only after a successful submit.
                            refreshDashboard();
                        } else {
                            BrandUi.error(DashboardActivity.this, message.isEmpty() ? "Could not submit" : message);
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        loader.cancel();
                        BrandUi.error(DashboardActivity.this, "Network error — try again");
                    }
                });
    }

    // ── Pending customers ────────────────────────────────────────

    private void showPendingCustomers() {
        loader.show();
        Retrofit_Client.getInstance().getApi().pendingCustomers(shopId, token)
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        loader.cancel();
                        // A null body or a missing "data" array shows the dialog with an empty
                        // list and "No customers are waiting.", not an error.
                        JsonArray data = ResponseHelper.getArray(response.body(), "data");
                        showPendingList(data != null ? data : new JsonArray());
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        loader.cancel();
                        BrandUi.error(DashboardActivity.this, "Network error — try again");
                    }
                });
    }

    private void showPendingList(JsonArray data) {
        PremiumDialog dlg = new PremiumDialog(this)
                .icon("⏳")
                .title("Pending customers")
                .subtitle(data.size() == 0 ? "No customers are waiting." : "Not yet submitted for approval.");
        for (JsonElement el : data) {
            // Entries that are not JSON objects are skipped.
            if (!el.isJsonObject()) continue;
            JsonObject customer = el.getAsJsonObject();
            String id = ResponseHelper.getString(customer, "id");
            String name = ResponseHelper.getString(customer, "name");
            String mobile = ResponseHelper.getString(customer, "mobile");
            // For id 12 and mobile 9876543210 the detail reads "ID 12 · 9876543210", and just "ID
            // 12" when the mobile is empty.
            dlg.choice(name, "ID " + id + (mobile.isEmpty() ? "" : " · " + mobile),
                    () -> showPendingActions(dlg, id, name));
        }
        dlg.secondary("Close", null);
        dlg.show();
    }

    private void showPendingActions(PremiumDialog list, String id, String name) {
        // The list closes before the action dialog opens, and it is not reopened after an action.
        list.dismiss();
        PremiumDialog dlg = new PremiumDialog(this).title(name).subtitle("ID " + id);
        dlg.choice("Submit for approval", null, () -> { dlg.dismiss(); submitForApproval(id); });
        dlg.choice("Remove", null, () -> { dlg.dismiss(); removePending(id); });
        dlg.secondary("Cancel", null);
        dlg.show();
    }

    private void removePending(String id) {
        loader.show();
        Retrofit_Client.getInstance().getApi()
                .deletePendingCustomer(shopId, token, ResponseHelper.parseInt(id))
                .enqueue(new RemoveCallback(this));
    }
}
