/*
 * Checks the OTP sent to a phone number and, when it is accepted, saves the login and opens the
 * dashboard. onCreate reads the phone and countdown seconds from the intent, reads the
 * self-register flag, and starts the resend countdown. Resending requests a new code and restarts
 * the countdown with the server's ttl. Verifying sends the code with an optional affiliate code,
 * the UTM values, the admin id and the device label. The reply then passes ordered checks before
 * analytics and saving. The single resendTimer field is replaced on each countdown and cancelled
 * in onDestroy.
 */
package com.fendeno.emilocker.retailer.ui.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.fendeno.emilocker.coreui.AppLoader;
import com.fendeno.emilocker.coreui.Brand;
import com.fendeno.emilocker.coreui.BrandUi;
import com.fendeno.emilocker.coreui.DeviceLabel;
import com.fendeno.emilocker.retailer.R;
import com.fendeno.emilocker.retailer.data.api.Retrofit_Client;
import com.fendeno.emilocker.retailer.data.models.AuthModel;

import app.prefs.AnalyticsEvents;
import app.prefs.LoginSession;
import app.prefs.PrefStore;
import app.support.ui.SessionDialogs;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Enter the OTP sent to the phone and verify it; when sign-up is allowed an
 * affiliate code can be entered as well. On success the login is saved and the
 * dashboard is opened.
 */
public class OtpVerifyActivity extends AppCompatActivity {

    /**
     * Never null after onCreate; it becomes "" when the "phone" extra is missing.
     */
    private String phoneNumber;
    /**
     * True only when the stored flag is exactly "1". It controls three things: whether the
     * affiliate field shows, whether an affiliate code is sent, and whether a new account may log
     * in.
     */
    private boolean signupAllowed;

    private AppLoader loader;
    private TextInputEditText otpInput;
    private TextInputEditText affiliateInput;
    private TextView resendButton;
    /**
     * Holds the one live countdown, so a restart can cancel the previous one.
     */
    private CountDownTimer resendTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otp_verify);
        // Wrapped in a try so a failure to tint the status bar does not stop the screen from
        // opening.
        try { Brand.tintStatusBar(this); } catch (Throwable ignored) { }

        phoneNumber = getIntent().getStringExtra("phone");
        if (phoneNumber == null) phoneNumber = "";
        // Falls back to 30 seconds when the intent carries no "ttl".
        int ttl = getIntent().getIntExtra("ttl", 30);

        SharedPreferences prefs = PrefStore.getPrefs(this);
        signupAllowed = "1".equals(PrefStore.readString(prefs, PrefStore.appSelfRegisterKey));

        loader = SessionDialogs.createLoader(this, getResources().getString(R.string.getting_data));

        otpInput       = findViewById(R.id.otp_input);
        affiliateInput = findViewById(R.id.affiliate_input);
        resendButton   = findViewById(R.id.resend_button);
        Button verifyButton = findViewById(R.id.verify_button);

        ((TextView) findViewById(R.id.otp_destination))
                .setText("Enter the code sent to +91 " + phoneNumber);

        TextInputLayout affiliateWrap = findViewById(R.id.affiliate_wrap);
        // Null-checked so a layout without the affiliate wrapper still works; the field is gone
        // entirely when sign-up is off.
        if (affiliateWrap != null) affiliateWrap.setVisibility(signupAllowed ? View.VISIBLE : View.GONE);

        verifyButton.setOnClickListener(this::onVerifyClicked);
        resendButton.setOnClickListener(this::onResendClicked);

        startResendCountdown(ttl);
    }

    private void onVerifyClicked(View view) { verifyOtp(); }
    private void onResendClicked(View view) { resendOtp(); }

    private void resendOtp() {
        loader.show();
        Retrofit_Client.getInstance().getApi()
                .requestOtp(phoneNumber, Brand.adminId(this))
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, Throwable th) {
                        loader.cancel();
                        SessionDialogs.showNotice(OtpVerifyActivity.this, "Network error. Please try again.");
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        loader.cancel();
                        AuthModel body = (AuthModel) response.body();
                        // Failure only when the body is null, or when both isOk() is false and the
                        // code is not 200. Example: isOk false with code 200 counts as sent, and
                        // so does isOk true with code 500.
                        if (body == null || (!body.isOk() && body.getCode() != 200)) {
                            SessionDialogs.showNotice(OtpVerifyActivity.this,
                                    (body != null && body.getMessage() != null) ? body.getMessage()
                                            : "Could not send OTP. Try again.");
                            return;
                        }
                        BrandUi.toast(OtpVerifyActivity.this, "OTP sent 📲");
                        // Example: a ttl of 45 gives a 45-second countdown; 0 or a negative value
                        // gives 30.
                        startResendCountdown(body.getTtl() > 0 ? body.getTtl() : 30);
                    }
                });
    }

    private void startResendCountdown(int seconds) {
        // Cancelling first stops two timers from writing to the same button.
        if (resendTimer != null) resendTimer.cancel();
        resendButton.setEnabled(false);
        resendButton.setAlpha(0.5f);
        // Math.max(1, seconds) makes 0 or a negative value run for one second; 30 gives 30,000 ms
        // with one-second ticks.
        resendTimer = new CountDownTimer(Math.max(1, seconds) * 1000L, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division truncates, so 29,999 ms left shows as "29s".
                resendButton.setText("Resend OTP in " + (millisUntilFinished / 1000L) + "s");
            }

            @Override
            public void onFinish() {
                resendButton.setEnabled(true);
                resendButton.setAlpha(1f);
                resendButton.setText("Resend OTP");
            }
        }.start();
    }

    private void verifyOtp() {
        Editable otpText = otpInput.getText();
        // A null Editable is treated as empty input, which then fails the length check.
        String otp = otpText != null ? otpInput.getText().toString().trim() : "";
        // Codes shorter than 4 characters are rejected before any network call; longer ones are
        // sent as typed. Example: "123" sets the field error.
        if (otp.length() < 4) {
            otpInput.requestFocus();
            otpInput.setError("Enter the OTP");
            return;
        }
        String affiliateCode = "";
        // Without sign-up the affiliate code is always sent as "", even if the hidden field holds
        // text.
        if (signupAllowed && affiliateInput.getText() != null) {
            affiliateCode = affiliateInput.getText().toString().trim();
        }

        SharedPreferences prefs = PrefStore.getPrefs(this);
        String utmSource = PrefStore.readString(prefs, PrefStore.utmSourceKey);
        String utmCampaign = PrefStore.readString(prefs, PrefStore.utmCampaignKey);
        String utmMedium = PrefStore.readString(prefs, PrefStore.utmMediumKey);
        int adminId = Brand.adminId(this);
        String deviceLabel = DeviceLabel.get(this);

        // The loader is shown after validation, so a rejected input never shows it; both callbacks
        // cancel it.
        loader.show();
        Retrofit_Client.getInstance().getApi()
                .verifyOtp(phoneNumber, otp, affiliateCode, adminId, deviceLabel, utmSource, utmCampaign, utmMedium)
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, Throwable th) {
                        loader.cancel();
                        SessionDialogs.showNotice(OtpVerifyActivity.this, "Network error. Please try again.");
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        loader.cancel();
                        AuthModel body = (AuthModel) response.body();
                        // The checks run in order: no body, then no retailer (a wrong or expired
                        // code), then a new account while sign-up is off; only after all three
                        // does anything get saved.
                        if (body == null) {
                            SessionDialogs.showNotice(OtpVerifyActivity.this, "Could not verify. Please try again.");
                            return;
                        }
                        if (body.getRetailer() == null) {
                            SessionDialogs.showNotice(OtpVerifyActivity.this,
                                    body.getMessage() != null ? body.getMessage() : "Wrong or expired OTP. Please try again.");
                            return;
                        }
                        // A new account is refused here even though the server returned a
                        // retailer, because sign-up is off in this app.
                        if (body.isNew() && !signupAllowed) {
                            SessionDialogs.showNotice(OtpVerifyActivity.this,
                                    "Sign-up is disabled for this app. Please contact your provider to get an account.");
                            return;
                        }
                        // Analytics: OTP verified, then sign-up or login.
                        AnalyticsEvents.logOtpVerified(OtpVerifyActivity.this);
                        // The analytics event depends on isNew(): sign-up for a new account, login
                        // for an existing one.
                        if (body.isNew()) AnalyticsEvents.logSignUp(OtpVerifyActivity.this, "otp");
                        else              AnalyticsEvents.logLogin(OtpVerifyActivity.this, "otp");
                        // The session is saved before navigating, so the dashboard opens with the
                        // retailer and token already stored.
                        LoginSession.saveLogin(OtpVerifyActivity.this, body.getRetailer(), body.getToken());
                        LoginSession.goToDashboard(OtpVerifyActivity.this);
                    }
                });
    }

    @Override
    protected void onDestroy() {
        // Cancelling the timer stops its tick and finish callbacks from touching the button after
        // the activity is gone.
        if (resendTimer != null) resendTimer.cancel();
        super.onDestroy();
    }
}
