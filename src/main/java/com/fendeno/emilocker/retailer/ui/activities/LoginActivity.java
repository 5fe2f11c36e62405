/*
 * Runs the retailer sign-in screen, which offers three routes to a session: phone plus password, a
 * phone OTP with optional sign-up, and Google Sign-In. Each route validates local input, then
 * makes one asynchronous Retrofit call with the brand's admin id, and on success hands the
 * returned retailer to LoginSession before opening the dashboard. The OTP route is two-step:
 * requestOtp stores the phone and new-user flag in fields, then swaps the login panel for the OTP
 * panel, and verifyOtp and resendOtp read those fields back. The stored self-register flag decides
 * whether new accounts are accepted and whether the sign-up button shows.
 */
package com.fendeno.emilocker.retailer.ui.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.fendeno.emilocker.coreui.AppLoader;
import com.fendeno.emilocker.coreui.Brand;
import com.fendeno.emilocker.coreui.DeviceLabel;
import com.fendeno.emilocker.retailer.R;
import com.fendeno.emilocker.retailer.data.api.Retrofit_Client;
import com.fendeno.emilocker.retailer.data.models.AuthModel;
import com.fendeno.emilocker.retailer.data.models.LoginModel;
import com.fendeno.emilocker.retailer.data.models.LoginModelList;

import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;

import app.prefs.AnalyticsEvents;
import app.prefs.LoginSession;
import app.prefs.PrefStore;

import app.network.ConnectivityReceiver;

import app.support.ui.LanguageSheet;
import app.support.ui.SessionDialogs;
import app.support.ui.SupportHelper;

import com.google.android.gms.tasks.Task;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as the shared click listener for the login, OTP-request, Google, register, language,
 * settings and terms views, and routes each click by view id in onClick.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Built once in initViews and only shown later, so the language sheet is not rebuilt on every
     * tap of the language icon.
     */
    com.google.android.material.bottomsheet.BottomSheetDialog bottomSheetDialog;
    ImageView languageIcon, settingsIcon;
    TextView registerLink, versionText, termsLink;
    EditText phoneInput, passwordInput;
    CheckBox termsCheckBox;
    Dialog termsDialog;
    Intent registerIntent;
    Button loginButton, requestOtpButton, googleButton;
    View passwordPanel, phonePanel, passwordHint;
    com.google.android.material.tabs.TabLayout loginTabs;
    /**
     * Filled by validateLoginForm or requestOtp from the inputs and read later by
     * loginWithPassword, so validation must run before the password call.
     */
    String phoneNumber, password;
    /**
     * Shown before each network call and cancelled at the start of every response and failure
     * callback, so it never outlives a request.
     */
    AppLoader loader;

    // ─── OTP login flow state ─────────────────────────────────────────────────
    View   loginPanel, otpPanel;
    /**
     * newUserNameInput is only read when the OTP step marks the number as new and
     * self-registration is allowed.
     */
    EditText otpInput, newUserNameInput;
    com.google.android.material.textfield.TextInputLayout nameLayout;
    TextView otpMessage, resendOtpLink, changeNumberLink;
    Button   verifyButton;
    /**
     * Holds at most one running countdown; startResendTimer, showPhoneLogin and onDestroy cancel
     * it before replacing or leaving it.
     */
    android.os.CountDownTimer resendTimer;
    Spinner  countrySpinner;
    com.google.android.material.textfield.TextInputLayout phoneLayout;

    // ISO country code + display label; index aligns with the spinner.
    private static final String[] COUNTRY_CODES = {
            "IN", "US", "AE", "GB", "CA", "AU", "SA", "SG", "NP", "BD", "PK", "LK"
    };
    /**
     * Parallel to COUNTRY_CODES: both hold 12 entries in the same order, so spinner position 0 is
     * India and code "IN". Adding a country means adding to both arrays at the same index.
     */
    private static final String[] COUNTRY_LABELS = {
            "India (+91)", "United States (+1)", "UAE (+971)", "UK (+44)",
            "Canada (+1)", "Australia (+61)", "Saudi Arabia (+966)",
            "Singapore (+65)", "Nepal (+977)", "Bangladesh (+880)",
            "Pakistan (+92)", "Sri Lanka (+94)"
    };
    String  sentPhone = "";   // phone the OTP was sent to (for resend/verify)
    /**
     * Both flags are set by showOtpStep when the OTP step opens, and verifyOtp reads them to
     * decide whether to send a name and whether to accept a newly created account.
     */
    boolean signupAllowed = false, isNewUser = false;

    // ─── Config-driven feature visibility ────────────────────────────────────
    // Shows/hides the sign-up button based on the stored app config.
    // "1" = allow self-register, anything else hides the button.
    private void updateFeatureVisibility() {
        try {
            View btnRegister = findViewById(R.id.btn_register);
            // Returns quietly when the layout has no register button, so layouts without it still
            // work.
            if (btnRegister == null) return;
            String v = PrefStore.readString(
                    PrefStore.getPrefs(this),
                    PrefStore.appSelfRegisterKey);
            // Only the exact string "1" shows the button, so a missing value, "0" or "true" all
            // hide it.
            btnRegister.setVisibility("1".equals(v) ? View.VISIBLE : View.GONE);
        } catch (Throwable ignore) {}
    }

    // ─── Network receiver ─────────────────────────────────────────────────────
    ConnectivityReceiver networkReceiver = new ConnectivityReceiver();

    private void initViews() {
        // Views are looked up after setContentView in onCreate, because findViewById returns null
        // before the layout is set.
        bottomSheetDialog = LanguageSheet.createLanguageSheet(LoginActivity.this);

        languageIcon  = findViewById(R.id.iv_language);
        settingsIcon  = findViewById(R.id.iv_settings);
        phoneInput    = findViewById(R.id.et_phone);
        passwordInput = findViewById(R.id.et_password);
        termsCheckBox = findViewById(R.id.cb_terms);
        loginButton   = findViewById(R.id.btn_login_retailer);
        requestOtpButton = findViewById(R.id.btnRequestOtp);
        googleButton     = findViewById(R.id.btnGoogle);
        passwordPanel = findViewById(R.id.ll_password_panel);
        phonePanel    = findViewById(R.id.ll_phone_panel);
        passwordHint  = findViewById(R.id.tv_password_hint);
        loginTabs     = findViewById(R.id.tvLoginMean);
        setupTabListener();

        // OTP login flow views
        loginPanel      = findViewById(R.id.ll_login_panel);
        otpPanel        = findViewById(R.id.ll_otp_panel);
        otpInput        = findViewById(R.id.et_otp);
        newUserNameInput = findViewById(R.id.et_new_user_name);
        nameLayout      = findViewById(R.id.til_new_user_name);
        otpMessage      = findViewById(R.id.tv_otp_message);
        resendOtpLink   = findViewById(R.id.tv_resend_otp);
        changeNumberLink = findViewById(R.id.tv_change_number);
        verifyButton    = findViewById(R.id.btn_verify_otp);
        // Method references route the OTP panel's three controls to their own handlers rather than
        // through onClick.
        verifyButton.setOnClickListener(this::onVerifyClick);
        resendOtpLink.setOnClickListener(this::onResendClick);
        changeNumberLink.setOnClickListener(this::onChangeNumberClick);

        // Fill the country spinner.
        countrySpinner = findViewById(R.id.sp_country);
        phoneLayout    = findViewById(R.id.til_phone);
        // The adapter shows COUNTRY_LABELS, and getSelectedCountryCode maps the selected position
        // back through COUNTRY_CODES.
        android.widget.ArrayAdapter<String> countryAdapter = new android.widget.ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, COUNTRY_LABELS);
        countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        countrySpinner.setAdapter(countryAdapter);
        registerLink   = findViewById(R.id.tv_register);
        versionText    = findViewById(R.id.tv_version);

        String version = "Version 2.1.386";
        registerLink = findViewById(R.id.tv_register);
        termsLink = findViewById(R.id.link_terms);
        // ── Apply brand overlay (per-app chrome + accent) if present ──
        int brandColor = com.fendeno.emilocker.coreui.Brand.color(this, 0);
        // Branded builds show the brand name under the version, and only unbranded builds make the
        // version text a link to the website.
        if (com.fendeno.emilocker.coreui.Brand.has(this)) {
            versionText.setText("Version 2.1.386" + "\n"
                    + com.fendeno.emilocker.coreui.Brand.name(this, ""));
        } else {
            versionText.setText(version);
            versionText.setOnClickListener(this::openWebsite);
        }
        // The button tint sits in its own try, so a failure there still lets the status bar be
        // tinted.
        if (brandColor != 0) {
                try {
                    loginButton.setBackgroundColor(brandColor);
                } catch (Throwable ignore) {}
                Brand.tintStatusBar(this);
            }

        // All four buttons share this activity as listener, so each needs a case in onClick or its
        // clicks do nothing.
        loginButton.setOnClickListener(this);
        requestOtpButton.setOnClickListener(this);
        googleButton.setOnClickListener(this);
        registerLink.setOnClickListener(this);
        // Hide the sign-up button unless self-registration is enabled.
        updateFeatureVisibility();
        // ── Google Sign-In ────────────────────────────────────────────────
        int webClientId = getResources().getIdentifier("default_web_client_id", "string", getPackageName());
        // getIdentifier returns 0 when no such string resource exists in the build, and that case
        // becomes an empty id here.
        String serverClientId = (webClientId != 0) ? getString(webClientId) : "";
        // When the Google button is hidden, googleSignInClient stays null, and signInWithGoogle
        // returns early on that null.
        if (serverClientId.isEmpty()) {
            // No web client id configured: hide Google sign-in.
            googleButton.setVisibility(View.GONE);
        } else {
            // requestIdToken asks Google for an ID token issued for this server client id, which
            // onActivityResult reads and passes to authenticateGoogle for the backend.
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(serverClientId)
                    .requestEmail()
                    .build();
            googleSignInClient = GoogleSignIn.getClient(this, gso);
        }

        languageIcon.setOnClickListener(this);
        settingsIcon.setOnClickListener(this);
        termsLink.setOnClickListener(this);

        termsDialog = new Dialog(this);
        termsDialog.setContentView(R.layout.dialog_terms_popup);
        termsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));

        termsLink = findViewById(R.id.link_terms);
        // The loader is created with the localized loading text, and every network method below
        // shows and cancels this one instance.
        loader = SessionDialogs.createLoader(LoginActivity.this, getResources().getString(R.string.loading));
        // Clears any Firebase session each time the login screen's views are set up, so no earlier
        // Firebase user carries over into a new sign-in.
        FirebaseAuth.getInstance().signOut();
    }

    private void onVerifyClick(View view) {
        verifyOtp();
    }

    private void onResendClick(View view) {
        resendOtp();
    }

    private void onChangeNumberClick(View view) {
        showPhoneLogin();
    }


    private void openWebsite(View v) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example"));
        startActivity(browserIntent);
    }

    /** Selected ISO country code; India-only phone validation keys off this. */
    private String getSelectedCountryCode() {
        try {
            // For a spinner with no selection, getSelectedItemPosition returns -1, which fails the
            // range check and falls back to "IN". Any exception, such as an unset spinner, falls
            // back the same way.
            int i = countrySpinner.getSelectedItemPosition();
            if (i >= 0 && i < COUNTRY_CODES.length) return COUNTRY_CODES[i];
        } catch (Throwable t) {}
        return "IN";
    }

    // ─── Retailer login tab switching ─────────────────────────────────────────
    private void setupTabListener() {
        loginTabs.addOnTabSelectedListener(new com.google.android.material.tabs.TabLayout.OnTabSelectedListener() {
            @Override public void onTabReselected(com.google.android.material.tabs.TabLayout.Tab tab) {}
            @Override public void onTabUnselected(com.google.android.material.tabs.TabLayout.Tab tab) {}
            @Override public void onTabSelected(com.google.android.material.tabs.TabLayout.Tab tab) {
                // Tab 0 is OTP login and tab 1 is password login. The tab position alone picks
                // which panel shows.
                boolean password = tab.getPosition() == 1;
                try {
                    android.view.ViewGroup root = (android.view.ViewGroup) phonePanel.getParent();
                    android.transition.Transition fade = new android.transition.Fade();
                    fade.setDuration(180);
                    // The fade must begin before the visibility changes below, because
                    // beginDelayedTransition animates the changes made after it in the same frame.
                    android.transition.TransitionManager.beginDelayedTransition(root, fade);
                } catch (Throwable ignore) {}
                phonePanel.setVisibility(password ? View.GONE : View.VISIBLE);
                passwordPanel.setVisibility(password ? View.VISIBLE : View.GONE);
                passwordHint.setVisibility(password ? View.VISIBLE : View.GONE);
                // The country spinner is visible only in password mode. OTP mode shows a fixed
                // "+91" prefix instead, and requestOtp does not read the spinner.
                if (countrySpinner != null) countrySpinner.setVisibility(password ? View.VISIBLE : View.GONE);
                // Password mode uses a clean local number; OTP mode prefixes the country code.
                if (phoneLayout != null) phoneLayout.setPrefixText(password ? "" : "+91  ");
                // Focus moves to the password field only when switching into password mode, and
                // the phone field keeps focus otherwise.
                if (password) passwordInput.requestFocus();
            }
        });
    }

//retailer login

    private void onLoginButtonClick(View v) {
        // loginWithPassword relies on phoneNumber and password that validateLoginForm has just
        // trimmed and stored.
        if (validateLoginForm()) {
            loginWithPassword();
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  Google Sign-In
    // ─────────────────────────────────────────────────────────────────────────

    GoogleSignInClient googleSignInClient;
    /**
     * Request code that onActivityResult matches to tell the Google sign-in result apart from
     * other activity results.
     */
    private static final int RC_GOOGLE_SIGN_IN = 7101;

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        // Only ids with a case here react. Any other view given this listener does nothing.
        switch (v.getId()) {
            case R.id.tv_register:
                registerIntent = new Intent(this, RegisterActivity.class);
                // FLAG_ACTIVITY_NEW_TASK is set on the register intent even though it starts from
                // an activity context.
                registerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(registerIntent);
                break;

            case R.id.btn_login_retailer:
                onLoginButtonClick(v);
                break;

            case R.id.btnRequestOtp:
                requestOtp();
                break;

            case R.id.btnGoogle:
                signInWithGoogle();
                break;

            case R.id.iv_language:
                LanguageSheet.showSheet(bottomSheetDialog);
                break;

            case R.id.iv_settings:
                SupportHelper.showSupportDialog(this);
                break;

            case R.id.link_terms:
                showTermsDialog();
                break;

        }
    }

    /** Show the terms dialog. */
    private void showTermsDialog() {
        // A fresh dialog is built on each tap, and its close button dismisses only that instance.
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_terms);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        Button close = dialog.findViewById(R.id.btn_close_terms);
        close.setOnClickListener(v -> dismissDialog(dialog, v));
        dialog.show();
    }

    private static void dismissDialog(Dialog dialog, View v) {
        dialog.dismiss();
    }



    private boolean validateLoginForm() {
        // Both values are trimmed before the checks, so input of spaces alone counts as empty.
        phoneNumber = phoneInput.getText().toString().trim();
        password    = passwordInput.getText().toString().trim();
        // India users: 10-digit local number. Any other country: 5–15 characters.
        boolean phoneInvalid = "IN".equals(getSelectedCountryCode())
                ? phoneNumber.length() != 10
                : (phoneNumber.length() < 5 || phoneNumber.length() > 15);

        // Checks run in order and stop at the first failure, so only one error shows at a time:
        // phone missing, phone length, password missing, then terms not accepted.
        if (phoneNumber.isEmpty()) {
            phoneInput.requestFocus();
            phoneInput.setError(getResources().getString(R.string.err_phone_required));
        } else if (phoneInvalid) {
            phoneInput.requestFocus();
            phoneInput.setError(getResources().getString(R.string.err_phone_invalid));
        } else if (password.isEmpty()) {
            passwordInput.requestFocus();
            passwordInput.setError(getResources().getString(R.string.err_password_required));
        } else if (!termsCheckBox.isChecked()) {
            SessionDialogs.showNotice(LoginActivity.this, getResources().getString(R.string.err_accept_terms));
        } else {
            return true;
        }
        return false;
    }


    private void loginWithPassword() {
        loader.show();
        // The admin id and device label are sent with the credentials and the selected country
        // code, so the backend can tie the login to the brand and the device.
        int           adminId    = Brand.adminId(this);
        String deviceId = DeviceLabel.get(this);

        Retrofit_Client
                .getInstance()
                .getApi()
                .loginRetailer(phoneNumber, password, adminId, deviceId, getSelectedCountryCode())
                .enqueue(new Callback<LoginModelList>() {
                    @Override
                    public void onResponse(Call<LoginModelList> call, Response<LoginModelList> response) {
                        loader.cancel();
                        // The body is null for error HTTP statuses or an unparsable payload, and
                        // both get the generic failure notice.
                        if (response.body() == null) {
                            SessionDialogs.showNotice(LoginActivity.this, "Login failed. Please try again.");
                            return;
                        }
                        // The app-level code in the body, not the HTTP status, decides the
                        // outcome. 200 logs in, 406 shows the server message, and any other code
                        // shows the message or a fallback.
                        switch (response.body().getCode()) {
                            case 200:
                                List<LoginModel> models = response.body().getLoginModelList();
                                if (models == null || models.isEmpty()) {
                                    SessionDialogs.showNotice(LoginActivity.this, "Login failed. Please try again.");
                                    return;
                                }
                                AnalyticsEvents.logLogin(LoginActivity.this, "password");
                                // Only the first model in the list is saved, and password login
                                // has no token to store.
                                LoginSession.saveLogin(LoginActivity.this, models.get(0), /*token=*/null);
                                LoginSession.goToDashboard(LoginActivity.this);
                                break;
                            case 406:
                                SessionDialogs.showNotice(LoginActivity.this, response.body().getMessage()); break;
                            default:
                                SessionDialogs.showNotice(LoginActivity.this,
                                        response.body().getMessage() != null ? response.body().getMessage() : "Login failed. Please try again.");
                                break;
                        }
                    }

                    @Override
                    public void onFailure(Call<LoginModelList> call, Throwable t) {
                        SessionDialogs.showNotice(LoginActivity.this, "" + t.getMessage());
                        loader.cancel();
                    }
                });
    }

    // ─── OTP step 1: request code ───────────────────────────────────
    private void requestOtp() {
        phoneNumber = phoneInput.getText().toString().trim();
        // OTP login accepts exactly 10 characters whatever the spinner says, matching the fixed
        // "+91" prefix of OTP mode.
        if (phoneNumber.length() != 10) {
                                phoneInput.requestFocus();
                                phoneInput.setError(getResources().getString(R.string.err_phone_invalid));
                                return;
                            }
        if (!termsCheckBox.isChecked()) {
            SessionDialogs.showNotice(this, getResources().getString(R.string.err_accept_terms));
            return;
        }
        // Captured in a final local so the callback passes on the number as sent, even if
        // phoneNumber changes before the reply.
        final String phone = phoneNumber;
        loader.show();
        Retrofit_Client.getInstance().getApi()
                .requestOtp(phone, Brand.adminId(this))
                .enqueue(new Callback<AuthModel>() {
                    @Override public void onResponse(Call<AuthModel> c, Response<AuthModel> r) {
                        loader.cancel();
                        AuthModel m = r.body();
                        // The request counts as sent when either isOk() is true or the code is
                        // 200. Only a null body, or both checks failing, shows an error.
                        if (m == null || (!m.isOk() && m.getCode() != 200)) {
                            SessionDialogs.showNotice(LoginActivity.this,
                                    (m != null && m.getMessage() != null) ? m.getMessage() : "Could not send OTP. Please try again.");
                            return;
                        }
                        // The server's TTL sets the resend countdown, and the isNew flag decides
                        // whether the name field appears.
                        showOtpStep(phone, m.getTtl(), m.isNew());
                    }
                    @Override public void onFailure(Call<AuthModel> c, Throwable t) {
                        loader.cancel();
                        SessionDialogs.showNotice(LoginActivity.this, "" + t.getMessage());
                    }
                });
    }

    // ─── OTP step 2: verify + (optional) sign up ────────────────────
    private void verifyOtp() {
        String code = otpInput.getText() != null ? otpInput.getText().toString().trim() : "";
        // Any code under 4 characters is rejected locally without a request. For example, "123"
        // shows "Enter the OTP" and keeps focus on the field.
        if (code.length() < 4) { otpInput.requestFocus(); otpInput.setError("Enter the OTP"); return; }
        // An empty name is sent for existing users or when sign-up is off, and the server receives
        // the name only in the new-user sign-up case.
        String name = (signupAllowed && isNewUser && newUserNameInput.getText() != null)
                ? newUserNameInput.getText().toString().trim() : "";
        // Stored UTM source, campaign and medium values go with the verify call so the backend can
        // attribute a new sign-up.
        SharedPreferences p = PrefStore.getPrefs(this);
        String src  = PrefStore.readString(p, PrefStore.utmSourceKey);
        String camp = PrefStore.readString(p, PrefStore.utmCampaignKey);
        String med  = PrefStore.readString(p, PrefStore.utmMediumKey);
        loader.show();
        Retrofit_Client.getInstance().getApi()
                .verifyOtp(sentPhone, code, name, Brand.adminId(this),
                        DeviceLabel.get(this), src, camp, med)
                .enqueue(new Callback<AuthModel>() {
                    @Override public void onResponse(Call<AuthModel> c, Response<AuthModel> r) {
                        loader.cancel();
                        AuthModel m = r.body();
                        if (m == null) { SessionDialogs.showNotice(LoginActivity.this, "Could not verify. Please try again."); return; }
                        // A missing retailer in the reply means verification did not produce an
                        // account, and the server's message is shown when it has one.
                        if (m.getRetailer() == null) {
                            SessionDialogs.showNotice(LoginActivity.this,
                                    m.getMessage() != null ? m.getMessage() : "Wrong or expired OTP. Please try again.");
                            return;
                        }
                        // A new account is still refused here when self-registration is off, even
                        // though the server created or matched it. No session is saved in that
                        // case.
                        if (m.isNew() && !signupAllowed) {
                            SessionDialogs.showNotice(LoginActivity.this,
                                    "Sign-up is disabled for this app. Please contact your provider to get an account.");
                            return;
                        }
                        AnalyticsEvents.logOtpVerified(LoginActivity.this);
                        if (m.isNew()) AnalyticsEvents.logSignUp(LoginActivity.this, "otp");
                        else AnalyticsEvents.logLogin(LoginActivity.this, "otp");
                        // Saves the retailer together with the server token, then opens the
                        // dashboard.
                        LoginSession.saveLogin(LoginActivity.this, m.getRetailer(), m.getToken());
                        LoginSession.goToDashboard(LoginActivity.this);
                    }
                    @Override public void onFailure(Call<AuthModel> c, Throwable t) {
                        loader.cancel(); SessionDialogs.showNotice(LoginActivity.this, "Network error. Please try again.");
                    }
                });
    }

    private void signInWithGoogle() {
        // A null client means no web client id was configured, and the button was hidden in
        // initViews.
        if (googleSignInClient == null) return;
        if (!termsCheckBox.isChecked()) {
            SessionDialogs.showNotice(this, getResources().getString(R.string.err_accept_terms));
            return;
        }
        // Signing the Google client out first clears its cached account, so the account chooser
        // appears again instead of reusing the last account. The sign-in intent starts only after
        // the sign-out task completes.
        googleSignInClient.signOut().addOnCompleteListener(task -> startGoogleSignIn(task));
    }

    private void startGoogleSignIn(@androidx.annotation.NonNull Task task) {
        startActivityForResult(googleSignInClient.getSignInIntent(), RC_GOOGLE_SIGN_IN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes pass to the superclass and are ignored here.
        if (requestCode != RC_GOOGLE_SIGN_IN) return;
        try {
            // getResult(ApiException.class) throws ApiException when sign-in failed, so failures
            // reach the catch below with a status code.
            GoogleSignInAccount acct = GoogleSignIn
                    .getSignedInAccountFromIntent(data).getResult(ApiException.class);
            String idToken = (acct != null) ? acct.getIdToken() : null;
            // A null or empty token cannot be sent to the backend, so the flow stops with a
            // notice.
            if (idToken == null || idToken.isEmpty()) {
                SessionDialogs.showNotice(this, "Could not read the Google account. Please try again.");
                return;
            }
            authenticateGoogle(idToken);
        } catch (ApiException e) {
            // Every failure is logged with its numeric status and Google's status name. Only the
            // user-facing message differs by case.
            int code = e.getStatusCode();
            android.util.Log.e("LoginGoogle", "Google sign-in failed: status=" + code
                    + " " + GoogleSignInStatusCodes.getStatusCodeString(code), e);
            String msg;
            switch (code) {
                // A cancelled sign-in returns without showing any notice. The failure is still logged
                // above.
                case GoogleSignInStatusCodes.SIGN_IN_CANCELLED: return; // no message
                case GoogleSignInStatusCodes.DEVELOPER_ERROR:
                    msg = "Setup error: this app is not registered for Google Sign-In (SHA-1 missing in the project). Contact support.";
                    break;
                case GoogleSignInStatusCodes.SIGN_IN_FAILED:
                    msg = "Sign-in failed — add a Google account / update Play Services, then retry";
                    break;
                case GoogleSignInStatusCodes.NETWORK_ERROR:
                    msg = "Network error — check the connection and retry";
                    break;
                default:
                    msg = "Google sign-in failed (code " + code + ")";
                    break;
            }
            SessionDialogs.showNotice(this, msg);
        }
    }

    private void authenticateGoogle(String idToken) {
        SharedPreferences p = PrefStore.getPrefs(this);
        String src  = PrefStore.readString(p, PrefStore.utmSourceKey);
        String camp = PrefStore.readString(p, PrefStore.utmCampaignKey);
        String med  = PrefStore.readString(p, PrefStore.utmMediumKey);
        // Read fresh from stored config for this call. This local value is separate from the
        // signupAllowed field set by showOtpStep.
        boolean signupAllowed = "1".equals(PrefStore.readString(p,
                PrefStore.appSelfRegisterKey));
        loader.show();
        Retrofit_Client.getInstance().getApi()
                .googleAuth(idToken, Brand.adminId(this), DeviceLabel.get(this), src, camp, med)
                .enqueue(new Callback<AuthModel>() {
                    @Override public void onResponse(Call<AuthModel> c, Response<AuthModel> r) {
                        loader.cancel();
                        AuthModel m = r.body();
                        // A missing body or missing retailer are treated alike: show the server
                        // message if any, else a generic notice.
                        if (m == null || m.getRetailer() == null) {
                            SessionDialogs.showNotice(LoginActivity.this,
                                    m != null && m.getMessage() != null ? m.getMessage() : "Google sign-in failed. Please try again.");
                            return;
                        }
                        // As with OTP, an account the server reports as new is refused when
                        // self-registration is off, and no session is saved.
                        if (m.isNew() && !signupAllowed) {
                            SessionDialogs.showNotice(LoginActivity.this,
                                    "Sign-up is disabled for this app. Please contact your provider to get an account.");
                            return;
                        }
                        if (m.isNew()) AnalyticsEvents.logSignUp(LoginActivity.this, "google");
                        else AnalyticsEvents.logLogin(LoginActivity.this, "google");
                        LoginSession.saveLogin(LoginActivity.this, m.getRetailer(), m.getToken());
                        LoginSession.goToDashboard(LoginActivity.this);
                    }
                    @Override public void onFailure(Call<AuthModel> c, Throwable t) {
                        loader.cancel();
                        SessionDialogs.showNotice(LoginActivity.this, "" + t.getMessage());
                    }
                });
    }

    // ── OTP step UI helpers ────────────────────────────────────────
    private void showOtpStep(String phone, int ttl, boolean isNew) {
        // sentPhone is never left null, because resendOtp and verifyOtp send it as is.
        sentPhone = phone == null ? "" : phone; this.isNewUser = isNew;
        // The self-register flag is re-read each time the OTP step opens. The name field and
        // verifyOtp both depend on this value.
        signupAllowed = "1".equals(PrefStore.readString(
                PrefStore.getPrefs(this),
                PrefStore.appSelfRegisterKey));
        // The shown number always carries "+91", matching requestOtp's 10-digit rule.
        otpMessage.setText("Enter the code sent to " + "+91 " + sentPhone);
        // Name field shows for sign-up (new number + self-register enabled).
        nameLayout.setVisibility(signupAllowed && isNew ? View.VISIBLE : View.GONE);
        // Clears any code left from an earlier attempt, so returning to this step starts with an
        // empty field.
        if (otpInput.getText() != null) otpInput.getText().clear();
        // The fade starts before the panels swap, so the swap itself is animated.
        animateLayoutChange();
        loginPanel.setVisibility(View.GONE);
        otpPanel.setVisibility(View.VISIBLE);
        otpInput.requestFocus();
        // A TTL of 0 or less falls back to 30 seconds. For example, ttl 120 gives a two-minute
        // countdown, while ttl 0 gives 30 seconds.
        startResendTimer(ttl > 0 ? ttl : 30);
    }

    private void showPhoneLogin() {
        // Stops the countdown so its ticks no longer update the hidden resend link. sentPhone and
        // the flags keep their values until the next OTP step.
        if (resendTimer != null) resendTimer.cancel();
        animateLayoutChange();
        otpPanel.setVisibility(View.GONE);
        loginPanel.setVisibility(View.VISIBLE);
    }

    /** Animate the login ↔ OTP panel swap for a smooth transition. */
    private void animateLayoutChange() {
        try {
            // Uses the login panel's parent as the transition root so both panels fade together,
            // and any failure just skips the animation.
            android.view.ViewGroup root = (android.view.ViewGroup) loginPanel.getParent();
            android.transition.Transition fade = new android.transition.Fade();
            fade.setDuration(200);
            android.transition.TransitionManager.beginDelayedTransition(root, fade);
        } catch (Throwable ignore) {}
    }

    private void startResendTimer(int seconds) {
        // Cancelling first keeps a single countdown, so two timers cannot fight over the link text
        // after a resend.
        if (resendTimer != null) resendTimer.cancel();
        // The link stays disabled and dimmed until onFinish re-enables it, which blocks resends
        // during the TTL.
        resendOtpLink.setEnabled(false); resendOtpLink.setAlpha(0.5f);
        // Math.max(1, seconds) keeps the duration at least one second. For example, 30 becomes
        // 30000 ms with a tick every 1000 ms.
        resendTimer = new android.os.CountDownTimer(Math.max(1, seconds) * 1000L, 1000) {
            // Integer division truncates the remaining time, so 29 400 ms shows as "29s".
            @Override public void onTick(long ms) { resendOtpLink.setText("Resend OTP in " + (ms / 1000) + "s"); }
            @Override public void onFinish() { resendOtpLink.setEnabled(true); resendOtpLink.setAlpha(1f); resendOtpLink.setText("Resend OTP"); }
        }.start();
    }

    private void resendOtp() {
        loader.show();
        // Resends to sentPhone, the number from step one, without checking the phone field or the
        // terms again.
        Retrofit_Client.getInstance().getApi().requestOtp(sentPhone, Brand.adminId(this))
                .enqueue(new Callback<AuthModel>() {
                    @Override public void onResponse(Call<AuthModel> c, Response<AuthModel> r) {
                        loader.cancel();
                        AuthModel m = r.body();
                        if (m == null || (!m.isOk() && m.getCode() != 200)) {
                            SessionDialogs.showNotice(LoginActivity.this,
                                    (m != null && m.getMessage() != null) ? m.getMessage() : "Could not send OTP. Try again.");
                            return;
                        }
                        com.fendeno.emilocker.coreui.BrandUi.toast(LoginActivity.this, "OTP sent \uD83D\uDCF2");
                        // A successful resend restarts the countdown from the new TTL, or from 30
                        // seconds when the TTL is 0 or less.
                        startResendTimer(m.getTtl() > 0 ? m.getTtl() : 30);
                    }
                    @Override public void onFailure(Call<AuthModel> c, Throwable t) {
                        loader.cancel(); SessionDialogs.showNotice(LoginActivity.this, "Network error. Please try again.");
                    }
                });
    }

    @Override public void onBackPressed() {
        // Back from the OTP panel returns to the phone panel. Only a second back press leaves the
        // activity.
        if (otpPanel != null && otpPanel.getVisibility() == View.VISIBLE) { showPhoneLogin(); return; }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        AnalyticsEvents.logRegisterStart(this);

        try {
            TextView tvVersion = findViewById(R.id.tv_version);
            if (tvVersion != null) tvVersion.setText("v 2.1.386");
        } catch (Throwable ignore) {}

        // Config refresh is started before initViews, whose updateFeatureVisibility reads the
        // stored self-register flag.
        SupportHelper.refreshAppConfig(getApplicationContext());
        initViews();

        // Server status indicator; failures are ignored.
        try {
            // The status dot and label are given the API base URL to check. Any failure to set
            // them up leaves the rest of the screen working.
            com.fendeno.emilocker.coreui.ServiceStatus.check(this,
                    findViewById(R.id.dot_service), (TextView) findViewById(R.id.tv_service_status),
                    Retrofit_Client.baseUrl("https://portal.vendor.example/api/v2/"));
        } catch (Throwable ignore) {}
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only forwards to the superclass, and this screen does no handling of its own for
        // permission results.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reads the stored self-register flag on each resume, so the sign-up button follows the
        // stored value when the user returns to this screen.
        updateFeatureVisibility();
    }

    @Override
    protected void onStart() {
        IntentFilter intentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        // Registered as not exported, so only this app can deliver broadcasts to the receiver.
        // Registering here pairs with the unregister in onStop.
        ContextCompat.registerReceiver(this, networkReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        super.onStart();

    }

    @Override
    protected void onStop() {
        // Unregisters the receiver that onStart registered, so it listens only while the screen is
        // started.
        unregisterReceiver(networkReceiver);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Cancels the countdown so its callbacks stop updating the resend link after the activity
        // is destroyed.
        if (resendTimer != null) resendTimer.cancel();
        super.onDestroy();
    }

}
