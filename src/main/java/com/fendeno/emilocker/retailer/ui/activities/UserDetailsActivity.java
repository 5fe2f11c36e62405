/*
 * Shows one customer's device and sends the shop's commands for it. setupViews reads the session
 * from PrefStore and the customer id and imei from the intent. It also builds one button per
 * CONTROLS entry and creates UnlockFlow and WarrantyFlow, which read this activity's fields.
 * onCreate shows the passed list row at once, and each onResume calls loadUsers, which fetches the
 * customer again and hands it to showUser, the one place that sets user, the header and the
 * one-row adapter. Lock, unlock and controls share CommandCallback, and the agreement may detour
 * through a signature dialog before being generated again. Each request made here first parses
 * customerId and silently stops when it is not a number.
 */
package com.fendeno.emilocker.retailer.ui.activities;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.fendeno.emilocker.coreui.AppLoader;
import com.fendeno.emilocker.coreui.BrandUi;
import com.fendeno.emilocker.coreui.PremiumDialog;
import com.fendeno.emilocker.coreui.SignaturePadView;
import com.fendeno.emilocker.retailer.R;
import com.fendeno.emilocker.retailer.data.api.Retrofit_Client;
import com.fendeno.emilocker.retailer.data.models.AgreementModel;
import com.fendeno.emilocker.retailer.data.models.AllUserListModel;
import com.fendeno.emilocker.retailer.data.models.AllUserModel;
import com.fendeno.emilocker.retailer.data.models.RegisterModel;

import app.adapters.UserDetailAdapter;
import app.prefs.PrefStore;
import app.support.ui.ActivityHelper;
import app.support.ui.ImagePreviewDialog;
import app.support.ui.SessionDialogs;
import app.support.ui.SupportHelper;
import app.support.ui.ToolbarHelper;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * One customer's device: its detail row, lock / unlock, the other device controls, the activation
 * (UnlockFlow), warranty (WarrantyFlow) and agreement actions. Opened from the customer list with
 * "userId", "userImei" and "userData", or from a push with "userId" (and "userImei" when known).
 */
public class UserDetailsActivity extends AppCompatActivity {

    /** Device controls sent through sendCommand, each labelled by ResponseHelper.labelFor. */
    private static final String[] CONTROLS = {
            "reboot_device", "call_disable", "remove_pass", "social_lock", "location_force"};

    AppLoader loader;
    SharedPreferences prefs;
    /**
     * Sent as an int in every request; retailerId below holds the same value as text.
     */
    int shopId;
    /** Read by UnlockFlow and WarrantyFlow, which parse the ids themselves. */
    String retailerId, imei, customerId, customerName, authToken;
    /**
     * Null until showUser runs. loadUsers shows the loader only while it is null, and
     * getCustomerEmail and the image click check it.
     */
    AllUserModel user;
    /**
     * Raw list holding at most the one current customer; showUser replaces it.
     */
    List users = new ArrayList<>();
    UserDetailAdapter adapter;
    RecyclerView recyclerView;
    TextView nameText, mobileText;
    CircleImageView profileImage;
    /**
     * Both flows are created in setupViews, before the first onResume, because loadUsers calls
     * unlockFlow.clearPending first.
     */
    UnlockFlow unlockFlow;
    WarrantyFlow warrantyFlow;

    /**
     * Registered in onStart and unregistered in onStop; each unregister needs its matching
     * register, or unregisterReceiver throws IllegalArgumentException.
     */
    app.network.ConnectivityReceiver connectivityReceiver = new app.network.ConnectivityReceiver();
    app.broadcasts.OpenActivityReceiver openActivityReceiver = new app.broadcasts.OpenActivityReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_details);
        ActivityHelper.applyWindowInsets(this);
        setupViews();

        // The list row is shown at once; onResume fetches the fresh copy.
        AllUserModel data = (AllUserModel) getIntent().getSerializableExtra("userData");
        // Without "userData", as when opened from a push, the screen stays empty until loadUsers
        // answers.
        if (data != null) showUser(data);
    }

    private void setupViews() {
        ToolbarHelper.setupToolbar(this, "Customer Details");

        prefs = PrefStore.getPrefs(this);
        authToken = PrefStore.readString(prefs, PrefStore.loginTokenKey);
        shopId = PrefStore.readInt(prefs, PrefStore.shopIdKey);
        retailerId = String.valueOf(shopId);
        loader = SessionDialogs.createLoader(this, getResources().getString(R.string.loading));

        // May be null or non-numeric; until showUser fills it from "userData", each request
        // returns before sending.
        customerId = getIntent().getStringExtra("userId");
        // A push may come without the imei; the loaded customer fills it in.
        imei = getIntent().getStringExtra("userImei");

        unlockFlow = new UnlockFlow(this);
        warrantyFlow = new WarrantyFlow(this);

        nameText = findViewById(R.id.details_name);
        mobileText = findViewById(R.id.details_mobile);
        profileImage = findViewById(R.id.details_profile_image);
        profileImage.setOnClickListener(this::onProfileImageClick);

        recyclerView = findViewById(R.id.details_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // setLock takes "1" to lock and "0" to unlock.
        findViewById(R.id.details_lock).setOnClickListener(v -> setLock("1"));
        findViewById(R.id.details_unlock).setOnClickListener(v -> setLock("0"));
        findViewById(R.id.details_activate).setOnClickListener(v -> unlockFlow.loadActivation());
        findViewById(R.id.details_warranty).setOnClickListener(v -> warrantyFlow.loadWarrantyPlans());
        findViewById(R.id.details_agreement).setOnClickListener(v -> openAgreement());

        LinearLayout controls = findViewById(R.id.details_controls);
        // Buttons are added in the order of CONTROLS, and each lambda captures its own key, so a
        // tap sends only that control.
        for (String key : CONTROLS) {
            Button button = new Button(this);
            button.setText(ResponseHelper.labelFor(key));
            button.setAllCaps(false);
            button.setOnClickListener(v -> sendControl(key));
            controls.addView(button, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also refreshes the state after returning from a payment page.
        loadUsers();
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

    AppLoader getLoader() {
        return loader;
    }

    /** The customer's email, sent as the warranty's customer_email; null when there is none. */
    String getCustomerEmail() {
        if (user == null || user.getEmail() == null || user.getEmail().trim().isEmpty()) return null;
        return user.getEmail().trim();
    }

    private void showUser(AllUserModel customer) {
        user = customer;
        customerName = customer.getName();
        // Intent values win: imei and customerId come from the customer only when the intent left
        // them null or empty, so a reload never overwrites them.
        if (imei == null || imei.isEmpty()) imei = customer.getImei();
        if (customerId == null || customerId.isEmpty()) customerId = customer.getId();

        nameText.setText(customer.getName());
        mobileText.setText(customer.getMobile());
        // Glide shows the placeholder until the image loads, and also keeps it when the load
        // fails.
        Glide.with(this).load(profileUrl())
                .apply(new RequestOptions().placeholder(R.drawable.profile_placeholder)).into(profileImage);

        // A new one-element list and adapter each time, so the detail row shows the latest copy.
        users = new ArrayList<>();
        users.add(customer);
        adapter = new UserDetailAdapter(this, users);
        recyclerView.setAdapter(adapter);
    }

    private String profileUrl() {
        // Same address as the list rows; an empty image gives a URL ending in "/", which the
        // preview ignores.
        return "https://portal.example/" + (user == null || user.getProfileImg() == null ? "" : user.getProfileImg());
    }

    private void onProfileImageClick(View v) {
        // With no customer loaded there is no image address to preview.
        if (user != null) ImagePreviewDialog.showFullScreenImage(this, profileUrl());
    }

    /** Fetches this customer (Api.SingleUser) and shows it. */
    public void loadUsers() {
        // The reloaded customer may have spent a purchase code: the next Activate asks again.
        unlockFlow.clearPending();
        int id;
        try {
            // A null or non-numeric customerId throws here and ends the reload without a request.
            id = Integer.parseInt(customerId);
        } catch (Exception ignore) { return; }
        // The loader shows only while nothing is on screen yet, e.g. when opened from a push.
        if (user == null) loader.show();
        // imei can still be null when a push gave none and no customer has been loaded.
        Retrofit_Client.getInstance().getApi().SingleUser(imei, shopId, id, authToken)
                .enqueue(new Callback<AllUserListModel>() {
                    @Override
                    public void onResponse(Call<AllUserListModel> call, Response<AllUserListModel> response) {
                        // Cancelled first, so the loader closes whatever code comes back.
                        loader.cancel();
                        if (response.body() == null) return;
                        // 401, 403 and 406 hand off to the shared session screens and dialogs; any
                        // other code is ignored.
                        switch (response.body().getCode()) {
                            case 200:
                                List<AllUserModel> list = response.body().getAllUserModels();
                                // Only the first customer of the list is used; a null or empty
                                // list leaves the screen as it was.
                                if (list != null && !list.isEmpty()) showUser(list.get(0));
                                break;
                            case 401:
                                SessionDialogs.showSignedInElsewhere(UserDetailsActivity.this);
                                break;
                            case 403:
                                SupportHelper.openApprovalPending(UserDetailsActivity.this);
                                break;
                            case 406:
                                SessionDialogs.showNotice(UserDetailsActivity.this, response.body().getMessage());
                                break;
                        }
                    }

                    @Override
                    public void onFailure(Call<AllUserListModel> call, Throwable t) {
                        Log.d("Emi Locker SingleUser", t.toString());
                        loader.cancel();
                    }
                });
    }

    /** Lock ("1") or unlock ("0"); every other command is null and so left out of the form. */
    private void setLock(String isLock) {
        int id;
        try {
            id = Integer.parseInt(customerId);
        } catch (Exception ignore) { return; }
        loader.show();
        Retrofit_Client.getInstance().getApi()
                .updateUser(imei, shopId, id, isLock, null, null, null, null, null, null, authToken)
                .enqueue(new CommandCallback(isLock.equals("1") ? "Device locked" : "Device unlocked"));
    }

    /** Sends one device control with its key. */
    private void sendControl(String key) {
        int id;
        try {
            id = Integer.parseInt(customerId);
        } catch (Exception ignore) { return; }
        Map<String, String> commands = new HashMap<>();
        // One control per request, sent as key to "1", e.g. {"reboot_device": "1"}.
        commands.put(key, "1");
        loader.show();
        Retrofit_Client.getInstance().getApi().sendCommand(imei, shopId, id, authToken, commands)
                .enqueue(new CommandCallback(ResponseHelper.labelFor(key) + " sent"));
    }

    /** Generates the agreement: opens its URL, or asks for the customer's signature first. */
    private void openAgreement() {
        int id;
        try {
            id = Integer.parseInt(customerId);
        } catch (Exception ignore) { return; }
        loader.show();
        Retrofit_Client.getInstance().getApi().generateAgreement(imei, shopId, id, authToken)
                .enqueue(new Callback<AgreementModel>() {
                    @Override
                    public void onResponse(Call<AgreementModel> call, Response<AgreementModel> response) {
                        loader.cancel();
                        AgreementModel body = response.body();
                        if (body == null) {
                            BrandUi.error(UserDetailsActivity.this, "Could not generate the agreement.");
                            return;
                        }
                        switch (body.getCode()) {
                            case 200:
                                // The customer is reloaded on every 200, before the signature or
                                // link is handled.
                                loadUsers();
                                // No signature yet, so the signature dialog opens; its Save path
                                // generates the agreement again.
                                if (!body.getHasSignature()) {
                                    showSignatureDialog();
                                } else if (body.getUrl().isEmpty()) {
                                    BrandUi.error(UserDetailsActivity.this, "Agreement link unavailable.");
                                } else {
                                    try {
                                        // startActivity throws ActivityNotFoundException when no
                                        // app handles ACTION_VIEW for the URL, and the catch turns
                                        // that into an error message.
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(body.getUrl())));
                                    } catch (Exception ignore) {
                                        BrandUi.error(UserDetailsActivity.this, "Could not open the agreement.");
                                    }
                                }
                                break;
                            case 401:
                                SessionDialogs.showSignedInElsewhere(UserDetailsActivity.this);
                                break;
                            case 403:
                                SupportHelper.openApprovalPending(UserDetailsActivity.this);
                                break;
                            case 406:
                                SessionDialogs.showNotice(UserDetailsActivity.this, body.getMessage());
                                break;
                            default:
                                BrandUi.error(UserDetailsActivity.this, "Could not generate the agreement.");
                        }
                    }

                    @Override
                    public void onFailure(Call<AgreementModel> call, Throwable t) {
                        loader.cancel();
                        BrandUi.error(UserDetailsActivity.this, "Network error, try again");
                    }
                });
    }

    /** The customer signs on a pad; Save sends it with Api.setSignature. */
    private void showSignatureDialog() {
        // Sizes below are given in dp and multiplied by the density, e.g. 170 dp on a density-2.0
        // screen gives a 340 px pad.
        float density = getResources().getDisplayMetrics().density;
        PremiumDialog dlg = new PremiumDialog(this)
                .icon("✍️")
                .title("Customer signature")
                .subtitle("The agreement needs the customer's signature. Ask them to sign below.");

        SignaturePadView pad = new SignaturePadView(this);
        FrameLayout padHolder = new FrameLayout(this);
        padHolder.setBackgroundColor(-1710101);
        // A 2 dp border around the pad; on a density-3.0 screen it rounds to 6 px.
        int padding = Math.round(2f * density);
        padHolder.setPadding(padding, padding, padding, padding);
        padHolder.addView(pad, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, Math.round(170f * density)));
        dlg.addView(padHolder);

        TextView clear = new TextView(this);
        clear.setText("Clear");
        clear.setTextColor(-14326805);
        clear.setPadding(0, Math.round(8f * density), 0, 0);
        clear.setOnClickListener(v -> pad.clear());
        dlg.addView(clear);

        // saveSignature receives the dialog so it can dismiss it after checking the pad; Cancel
        // passes no action.
        dlg.primary("Save", () -> saveSignature(dlg, pad)).secondary("Cancel", null).show();
    }

    private void saveSignature(PremiumDialog dlg, SignaturePadView pad) {
        // An empty pad gets only a toast; nothing is sent.
        if (!pad.isSigned()) {
            BrandUi.toast(this, "Please sign to continue");
            return;
        }
        int id;
        try {
            id = Integer.parseInt(customerId);
        } catch (Exception ignore) { return; }
        // The image is taken from the pad before the dialog is dismissed.
        String dataUrl = pad.toDataUrl();
        dlg.dismiss();
        loader.show();
        Retrofit_Client.getInstance().getApi().setSignature(imei, shopId, id, authToken, dataUrl)
                .enqueue(new Callback<RegisterModel>() {
                    @Override
                    public void onResponse(Call<RegisterModel> call, Response<RegisterModel> response) {
                        loader.cancel();
                        // 401, 403 and 406 are handled inside handled() and end here.
                        if (handled(response.body())) return;
                        if (response.body() != null && response.body().getCode() == 200) {
                            BrandUi.success(UserDetailsActivity.this, "Signature saved ✓");
                            // Signed now: generate again, which opens the agreement.
                            openAgreement();
                        } else {
                            BrandUi.error(UserDetailsActivity.this, "Save failed");
                        }
                    }

                    @Override
                    public void onFailure(Call<RegisterModel> call, Throwable t) {
                        loader.cancel();
                        BrandUi.error(UserDetailsActivity.this, "Network error, try again");
                    }
                });
    }

    /** Handles 401 / 403 / 406 as the other screens do; true when the code was one of them. */
    private boolean handled(RegisterModel body) {
        // A null body is left to the caller, which treats it as a failure.
        if (body == null) return false;
        switch (body.getCode()) {
            case 401:
                SessionDialogs.showSignedInElsewhere(this);
                return true;
            case 403:
                SupportHelper.openApprovalPending(this);
                return true;
            case 406:
                SessionDialogs.showNotice(this, body.getMessage());
                return true;
            default:
                return false;
        }
    }

    /** Result of a lock, unlock or control command: shows it and reloads the customer. */
    private final class CommandCallback implements Callback<RegisterModel> {
        private final String successText;

        CommandCallback(String successText) {
            this.successText = successText;
        }

        @Override
        public void onResponse(Call<RegisterModel> call, Response<RegisterModel> response) {
            // setLock and sendControl both show the loader before enqueueing, and this callback
            // closes it for either outcome.
            loader.cancel();
            if (handled(response.body())) return;
            if (response.body() != null && response.body().getCode() == 200) {
                BrandUi.success(UserDetailsActivity.this, successText);
                // On success the customer is reloaded so the row shows the device's new state.
                loadUsers();
            } else {
                // On a non-200 the server's message is shown, falling back to "Command failed"
                // when it is null or empty.
                String msg = response.body() != null ? response.body().getMessage() : null;
                BrandUi.error(UserDetailsActivity.this, msg == null || msg.isEmpty() ? "Command failed" : msg);
            }
        }

        @Override
        public void onFailure(Call<RegisterModel> call, Throwable t) {
            loader.cancel();
            // A transport failure gets the same generic message whichever command was sent.
            BrandUi.error(UserDetailsActivity.this, "Network error, try again");
        }
    }
}
