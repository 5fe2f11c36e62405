/*
 * Collects a new retailer's details, checks them in form order and sends them to registerRetailer
 * with the stored FCM token and UTM values. The state and city spinners are backed by the states
 * and cities lists, with a hint at position 0, so every lookup subtracts one. Choosing a state
 * clears the cities and loads that state's list from geo_cities; a late answer for a state that is
 * no longer selected is thrown away. On code 200, sendOtp requests an OTP for the same phone,
 * opens OtpVerifyActivity and finishes this screen.
 */
package com.fendeno.emilocker.retailer.ui.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputEditText;
import com.fendeno.emilocker.coreui.AppLoader;
import com.fendeno.emilocker.coreui.Brand;
import com.fendeno.emilocker.coreui.GeoModel;
import com.fendeno.emilocker.retailer.R;
import com.fendeno.emilocker.retailer.data.api.Retrofit_Client;
import com.fendeno.emilocker.retailer.data.models.AuthModel;
import com.fendeno.emilocker.retailer.data.models.ResponseModel;

import app.prefs.AnalyticsEvents;
import app.prefs.PrefStore;
import app.support.ui.SessionDialogs;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Sign-up form for a new retailer (Api.registerRetailer). State and city come from geo/states and
 * geo/cities. After a successful sign-up an OTP is sent to the mobile and OtpVerifyActivity
 * verifies it and signs the retailer in.
 */
public class RegisterActivity extends AppCompatActivity {

    /**
     * Shared by registerRetailer and sendOtp: each one shows it, and its callbacks cancel it.
     */
    AppLoader loader;
    TextInputEditText firstName, lastName, email, mobile, address, pincode, gstNo, password,
            shopName, gumasta, referralCode;
    Spinner stateSpinner, citySpinner;
    Button registerButton;
    // Position 0 of each spinner is the "Select ..." hint; position i is list item i - 1.
    final List<GeoModel> states = new ArrayList<>();
    final List<GeoModel> cities = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        // Any Throwable from the tint is swallowed, so the form still opens without the branded
        // status bar.
        try { Brand.tintStatusBar(this); } catch (Throwable ignored) { }
        setupViews();
        // States are requested once, at creation; the city list stays empty until a real state is
        // chosen.
        loadStates();
    }

    private void setupViews() {
        loader = SessionDialogs.createLoader(RegisterActivity.this, getResources().getString(R.string.loader_message));

        firstName    = findViewById(R.id.et_first_name);
        lastName     = findViewById(R.id.et_last_name);
        email        = findViewById(R.id.et_email);
        mobile       = findViewById(R.id.et_mobile);
        address      = findViewById(R.id.et_address);
        pincode      = findViewById(R.id.et_pincode);
        gstNo        = findViewById(R.id.et_gst_no);
        password     = findViewById(R.id.et_reg_password);
        shopName     = findViewById(R.id.et_shop_name);
        gumasta      = findViewById(R.id.et_gumasta);
        referralCode = findViewById(R.id.et_referral_code);
        stateSpinner = findViewById(R.id.sp_state);
        citySpinner  = findViewById(R.id.sp_city);
        registerButton = findViewById(R.id.btn_submit_register);

        // Both lists are still empty here, so each spinner starts with only its hint.
        fillSpinner(stateSpinner, getString(R.string.reg_select_state), states);
        fillSpinner(citySpinner, getString(R.string.reg_select_city), cities);
        stateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A new state clears the cities; a real state (not the hint) loads its own.
                cities.clear();
                fillSpinner(citySpinner, getString(R.string.reg_select_city), cities);
                // Maps the spinner position to the list index, e.g. position 2 is states.get(1).
                // Picking position 0, the hint, only clears the cities.
                if (position > 0) loadCities(states.get(position - 1).getId());
            }
            @Override public void onNothingSelected(AdapterView<?> parent) { }
        });
        registerButton.setOnClickListener(v -> onRegisterClick(v));
    }

    /**
     * A new adapter is built on every call, so the spinner's selection goes back to the hint at
     * position 0.
     */
    private void fillSpinner(Spinner spinner, String hint, List<GeoModel> items) {
        List<String> labels = new ArrayList<>();
        labels.add(hint);
        for (GeoModel g : items) labels.add(g.getName());
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
    }

    private void loadStates() {
        // Brand.adminId(this) is sent with the request, so the states listed depend on that id.
        Retrofit_Client.getInstance().getApi().geo_states(Brand.adminId(this))
                .enqueue(new Callback<List<GeoModel>>() {
                    @Override public void onResponse(Call<List<GeoModel>> call, Response<List<GeoModel>> response) {
                        states.clear();
                        // A null body leaves states empty, so the spinner shows only its hint.
                        if (response.body() != null) states.addAll(response.body());
                        fillSpinner(stateSpinner, getString(R.string.reg_select_state), states);
                    }
                    @Override public void onFailure(Call<List<GeoModel>> call, Throwable t) {
                        // On failure the lists and spinner stay as they were.
                        SessionDialogs.showNotice(RegisterActivity.this, "Network error. Please try again.");
                    }
                });
    }

    private void loadCities(int stateId) {
        Retrofit_Client.getInstance().getApi().geo_cities(stateId)
                .enqueue(new Callback<List<GeoModel>>() {
                    @Override public void onResponse(Call<List<GeoModel>> call, Response<List<GeoModel>> response) {
                        // An answer for a state that is no longer selected is dropped.
                        int pos = stateSpinner.getSelectedItemPosition();
                        // Example: state A is picked, then state B before A's cities arrive; A's
                        // answer finds B selected and is dropped. A position below 1 means the
                        // hint is selected.
                        if (pos < 1 || states.get(pos - 1).getId() != stateId) return;
                        cities.clear();
                        if (response.body() != null) cities.addAll(response.body());
                        fillSpinner(citySpinner, getString(R.string.reg_select_city), cities);
                    }
                    @Override public void onFailure(Call<List<GeoModel>> call, Throwable t) {
                        SessionDialogs.showNotice(RegisterActivity.this, "Network error. Please try again.");
                    }
                });
    }

    private void onRegisterClick(View v) {
        if (validateRegisterForm()) {
            registerRetailer();
        }
    }

    /** Returns "" for a null text; otherwise the trimmed text. */
    private static String textOf(TextInputEditText et) {
        // The text is trimmed, so a field holding only spaces counts as empty.
        return et.getText() == null ? "" : et.getText().toString().trim();
    }

    /** Puts the error on the field and focuses it. */
    private boolean fail(TextView field, int message) {
        // Focus moves first, so the field showing the error is also brought into view.
        field.requestFocus();
        field.setError(getResources().getString(message));
        return false;
    }

    /** The error of an unchosen spinner goes on its shown item, or in a notice when none is shown. */
    private boolean failSpinner(Spinner spinner, int message) {
        // getSelectedView can be null, for example before the spinner is laid out, which leads to
        // the notice below.
        View shown = spinner.getSelectedView();
        if (shown instanceof TextView) return fail((TextView) shown, message);
        SessionDialogs.showNotice(this, getResources().getString(message));
        return false;
    }

    /** Checks the fields in form order; only the first failure is shown. */
    private boolean validateRegisterForm() {
        // Only the first failing field is flagged, so the order of these arrays decides which
        // error the user sees.
        TextInputEditText[] required = {firstName, lastName, email, mobile, address};
        for (TextInputEditText et : required) {
            if (textOf(et).isEmpty()) return fail(et, R.string.reg_err_required);
        }
        // The trimmed mobile must be exactly 10 characters; the required check above has already
        // rejected an empty one.
        if (textOf(mobile).length() != 10) return fail(mobile, R.string.reg_err_mobile);
        // Position 0 is the hint, so any value below 1 means no state was chosen.
        if (stateSpinner.getSelectedItemPosition() < 1) return failSpinner(stateSpinner, R.string.reg_err_state);
        if (citySpinner.getSelectedItemPosition() < 1) return failSpinner(citySpinner, R.string.reg_err_city);
        // referralCode is in neither array, so it is the one optional field.
        TextInputEditText[] rest = {pincode, gstNo, password, shopName, gumasta};
        for (TextInputEditText et : rest) {
            if (textOf(et).isEmpty()) return fail(et, R.string.reg_err_required);
        }
        return true;
    }

    private void registerRetailer() {
        SharedPreferences prefs = PrefStore.getPrefs(this);
        String utmSource   = PrefStore.readString(prefs, PrefStore.utmSourceKey);
        String utmCampaign = PrefStore.readString(prefs, PrefStore.utmCampaignKey);
        String utmMedium   = PrefStore.readString(prefs, PrefStore.utmMediumKey);
        // The FCM token and UTM values are read from preferences at submit time, not when the form
        // opens.
        String fcmToken = PrefStore.readString(prefs, PrefStore.fcmTokenKey);
        // Safe to subtract one only because validateRegisterForm has just checked that both
        // positions are at least 1.
        int stateId = states.get(stateSpinner.getSelectedItemPosition() - 1).getId();
        int cityId  = cities.get(citySpinner.getSelectedItemPosition() - 1).getId();
        // Kept final so the callback can pass the same number to sendOtp.
        final String phone = textOf(mobile);

        loader.show();
        Retrofit_Client.getInstance().getApi()
                .registerRetailer(textOf(firstName), textOf(lastName), textOf(email), phone,
                        textOf(address), cityId, stateId, textOf(pincode), textOf(gstNo),
                        textOf(password), textOf(shopName), textOf(gumasta), fcmToken,
                        textOf(referralCode), utmSource, utmCampaign, utmMedium)
                .enqueue(new Callback<ResponseModel>() {
                    @Override public void onResponse(Call<ResponseModel> call, Response<ResponseModel> response) {
                        loader.cancel();
                        ResponseModel body = response.body();
                        if (body == null) {
                            SessionDialogs.showNotice(RegisterActivity.this, "Registration failed. Please try again.");
                            return;
                        }
                        // 406 and default both show the server's message, and default falls back
                        // to a fixed text when that message is null.
                        switch (body.getCode()) {
                            case 200:
                                AnalyticsEvents.logSignUp(RegisterActivity.this, "register");
                                // An OTP is requested only after a code-200 registration.
                                sendOtp(phone);
                                break;
                            case 406:
                                SessionDialogs.showNotice(RegisterActivity.this, body.getMessage()); break;
                            default:
                                SessionDialogs.showNotice(RegisterActivity.this,
                                        body.getMessage() != null ? body.getMessage() : "Registration failed. Please try again.");
                                break;
                        }
                    }
                    @Override public void onFailure(Call<ResponseModel> call, Throwable t) {
                        loader.cancel();
                        SessionDialogs.showNotice(RegisterActivity.this, "" + t.getMessage());
                    }
                });
    }

    /** Sends the OTP to the new retailer's mobile and opens the screen that verifies it. */
    private void sendOtp(String phone) {
        loader.show();
        Retrofit_Client.getInstance().getApi()
                .requestOtp(phone, Brand.adminId(this))
                .enqueue(new Callback<AuthModel>() {
                    @Override public void onResponse(Call<AuthModel> call, Response<AuthModel> response) {
                        loader.cancel();
                        AuthModel body = response.body();
                        // The reply counts as success when isOk() is true or the code is 200, e.g.
                        // isOk() false with code 200 still goes on to verification.
                        if (body == null || (!body.isOk() && body.getCode() != 200)) {
                            SessionDialogs.showNotice(RegisterActivity.this,
                                    (body != null && body.getMessage() != null) ? body.getMessage() : "Could not send OTP. Please try again.");
                            return;
                        }
                        Intent intent = new Intent(RegisterActivity.this, OtpVerifyActivity.class);
                        intent.putExtra("phone", phone);
                        // OtpVerifyActivity uses 30 seconds when no ttl is given.
                        if (body.getTtl() > 0) intent.putExtra("ttl", body.getTtl());
                        startActivity(intent);
                        // finish() takes the form off the back stack, so Back from the OTP screen
                        // does not come back to it.
                        finish();
                    }
                    @Override public void onFailure(Call<AuthModel> call, Throwable t) {
                        loader.cancel();
                        SessionDialogs.showNotice(RegisterActivity.this, "Network error. Please try again.");
                    }
                });
    }
}
