/*
 * Lets a signed-in shop change its password. initViews wires the fields, the loader and the submit
 * button. A click runs validateInputs, and only when that passes does submitPasswordChange send
 * the trimmed old and new passwords with the stored shop id. validateInputs leaves the trimmed
 * texts in the three password fields, which submitPasswordChange then reads, so it must run first.
 * A code 200 reply sends the user to the login screen, and a 406 reply shows the server message in
 * a notice. A connectivity receiver is registered in onStart and removed in onStop.
 */
package com.fendeno.emilocker.retailer.ui.activities;

import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputEditText;
import com.fendeno.emilocker.coreui.AppLoader;
import com.fendeno.emilocker.coreui.BrandUi;
import com.fendeno.emilocker.retailer.R;
import com.fendeno.emilocker.retailer.data.api.Retrofit_Client;
import com.fendeno.emilocker.retailer.data.models.ResponseModel;

import app.prefs.PrefStore;

import app.support.ui.ActivityHelper;
import app.support.ui.SessionDialogs;
import app.support.ui.SupportHelper;
import app.support.ui.ToolbarHelper;

import app.network.ConnectivityReceiver;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChangePasswordActivity extends AppCompatActivity {
    /**
     * Filled by validateInputs and read by submitPasswordChange; they hold trimmed text, so
     * leading or trailing spaces never reach the server.
     */
    String newPassword, oldPassword, confirmPassword;
    int userId;
    ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver();
    TextInputEditText newPasswordField , oldPasswordField ,confirmPasswordField;
    TextView submitView;
    AppLoader loader;

    private void initViews(){
        oldPasswordField = findViewById(R.id.edit_text_old_password);
        newPasswordField = findViewById(R.id.edit_text_new_password);
        confirmPasswordField = findViewById(R.id.edit_text_confirm_password);
        submitView = findViewById(R.id.text_view_submit);

        ToolbarHelper.setupToolbar(this, getResources().getString(R.string.change_password));

        // The value sent as the user id of the change request is the shop id read from
        // preferences.
        userId = PrefStore.readInt(PrefStore.getPrefs(this), PrefStore.shopIdKey);
        loader = SessionDialogs.createLoader(this, getResources().getString(R.string.please_wait_dot));

        submitView.setOnClickListener(this::onSubmitClicked);
    }

    /**
     * Accepts only passwords of at least four characters with no whitespace that contain a digit,
     * an uppercase letter and one of @#$%^&+=!; lowercase letters are not required. For example
     * "Ab1@" matches, "abc1@" fails for lack of an uppercase letter, and "Ab 1@" fails on the
     * space.
     */
    public static boolean isValidPassword(String password){

        Pattern pattern;
        Matcher matcher;

        final String PASSWORD_PATTERN = "^(?=.*[0-9])(?=.*[A-Z])(?=.*[@#$%^&+=!])(?=\\S+$).{4,}$";
        pattern = Pattern.compile(PASSWORD_PATTERN);
        matcher = pattern.matcher(password);

        return matcher.matches();
    }

    private void onSubmitClicked(View v){
        if(validateInputs()){
            submitPasswordChange();
        }
    }

    /**
     * Checks run in order and stop at the first failure, focusing the failing field and setting
     * its error: empty old, empty new, empty confirm, new not equal to confirm, then the pattern.
     * The pattern is applied only after the new password equals the confirmation, so a mismatch is
     * reported on the confirm field first.
     */
    private boolean validateInputs() {
        {
            // requireNonNull throws if an EditText returns null text instead of an empty editable.
            oldPassword = Objects.requireNonNull(oldPasswordField.getText()).toString().trim();
            newPassword = Objects.requireNonNull(newPasswordField.getText()).toString().trim();
            confirmPassword = Objects.requireNonNull(confirmPasswordField.getText()).toString().trim();

            if (oldPassword.isEmpty()) {
                oldPasswordField.requestFocus();
                oldPasswordField.setError(getResources().getString(R.string.please_enter_old_password));
                return false;
            } else if (newPassword.isEmpty()) {
                newPasswordField.requestFocus();
                newPasswordField.setError(getResources().getString(R.string.please_enter_new_password));
                return false;
            } else if (confirmPassword.isEmpty()) {
                confirmPasswordField.requestFocus();
                confirmPasswordField.setError(getResources().getString(R.string.please_enter_confirm_password));
                return false;
            } else if (!newPassword.equals(confirmPassword)) {
                confirmPasswordField.requestFocus();
                confirmPasswordField.setError(getResources().getString(R.string.password_does_not_match));
                return false;
            } else if (isValidPassword(newPassword)==false) {
                newPasswordField.requestFocus();
                newPasswordField.setError("A minimum 8 characters password contains a combination of uppercase and lowercase letter and number.");
                return false;
            } else {
                return true;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_changepassword);

        ActivityHelper.applyWindowInsets(this);
        initViews();
    }


    @Override
    protected void onStart() {
        // Pairs with onStop: the receiver is registered on every start and unregistered on every
        // stop, and unregistering a receiver that is not registered throws, so the two calls must
        // stay balanced.
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        ContextCompat.registerReceiver(this, connectivityReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        super.onStart();
    }

    @Override
    protected void onStop() {
        unregisterReceiver(connectivityReceiver);
        super.onStop();
    }


    public void submitPasswordChange() {

        // The loader stays up until one of the callbacks cancels it.
        loader.show();
        Call<ResponseModel> call = Retrofit_Client.getInstance().getApi().changePassword(oldPassword, newPassword, userId);
        call.enqueue(new Callback<ResponseModel>() {
            @Override
            public void onFailure(Call<ResponseModel> call, Throwable t) {
                loader.cancel();
                BrandUi.toast(ChangePasswordActivity.this, "check_network");
            }

            @Override
            public void onResponse(Call<ResponseModel> call, Response<ResponseModel> response) {
                // A null body, which Retrofit gives for a non-2xx HTTP status, and any code other
                // than 200 or 406 fall through to the final cancel with no message.
                if (response.body() != null) {

                    switch (response.body().getCode()) {

                        case 200:
                            loader.cancel();
                            BrandUi.toast(ChangePasswordActivity.this, "Login with new password!");
                            // After a successful change, control goes to
                            // SupportHelper.logoutToLogin, matching the toast that tells the user
                            // to log in with the new password.
                            SupportHelper.logoutToLogin(ChangePasswordActivity.this);
                            break;

                        case 406:
                            SessionDialogs.showNotice(ChangePasswordActivity.this, response.body().getMessage());
                            loader.cancel();
                            break;
                    }
                }
                loader.cancel();
            }
        });
    }
}
