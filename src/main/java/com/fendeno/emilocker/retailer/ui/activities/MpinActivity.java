/*
 * Lets the user either choose a 4-digit PIN or unlock the app with one. The "mode" intent extra
 * picks which. Set mode shows a confirm field, saves the PIN and sends it to the server without
 * waiting for a reply. Unlock mode compares the input with the stored PIN, can offer a fingerprint
 * prompt first, and can reset the PIN after the server checks the account password. Every
 * successful path ends in markUnlockedAndFinish, which writes the unlocked flag before closing the
 * screen. Shared state lives in the preference store: the PIN, the biometric opt-in flag, the shop
 * id, the token and the unlocked flag.
 */
package com.fendeno.emilocker.retailer.ui.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;

import com.fendeno.emilocker.coreui.BrandUi;
import com.fendeno.emilocker.coreui.PremiumDialog;
import com.fendeno.emilocker.retailer.R;
import com.fendeno.emilocker.retailer.data.api.Retrofit_Client;
import com.fendeno.emilocker.retailer.data.models.ResponseModel;

import app.prefs.PrefStore;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MpinActivity extends AppCompatActivity {

    private SharedPreferences prefs;
    /**
     * Set once in onCreate and never changed after, so the click handler, the back handler and the
     * layout all agree on the mode.
     */
    private boolean setMode; // true = set a new MPIN, false = enter existing
    private EditText pinEt, confirmEt;
    private TextView tvMsg;

    // In set-up mode leave normally; otherwise send the app to the background
    // instead of getting past the lock screen.
    @Override
    public void onBackPressed() {
        if (setMode) super.onBackPressed();
        else moveTaskToBack(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mpin);

        prefs   = PrefStore.getPrefs(this);
        // Only the exact string "SET" selects set mode; a missing extra or any other value gives
        // unlock mode.
        setMode = "SET".equals(getIntent().getStringExtra("mode"));

        pinEt     = findViewById(R.id.et_pin);
        confirmEt = findViewById(R.id.et_confirm);
        View confirmRow = findViewById(R.id.confirm_row);
        tvMsg = findViewById(R.id.tv_msg);
        TextView tvTitle = findViewById(R.id.tv_title);
        TextView tvSub   = findViewById(R.id.tv_subtitle);
        TextView btnConfirm = findViewById(R.id.btn_confirm);
        TextView tvReset = findViewById(R.id.tv_reset);

        // The two branches mirror each other: set mode shows the confirm row and hides the reset
        // link, unlock mode does the reverse.
        if (setMode) {
            tvTitle.setText("Set MPIN");
            tvSub.setText("Choose a 4-digit PIN to lock the app");
            btnConfirm.setText("Save PIN");
            confirmRow.setVisibility(View.VISIBLE);
            tvReset.setVisibility(View.GONE);
        } else {
            tvTitle.setText("Enter MPIN");
            tvSub.setText("Enter your 4-digit PIN to unlock");
            btnConfirm.setText("Unlock");
            confirmRow.setVisibility(View.GONE);
            tvReset.setVisibility(View.VISIBLE);
        }

        btnConfirm.setOnClickListener(v -> { if (setMode) savePin(); else verifyPin(); });
        tvReset.setOnClickListener(v -> showResetDialog());

        // When already set up, offer biometric (fingerprint) as the primary way in.
        // The PIN still works as a fallback — "Use PIN" on the prompt leaves the PIN field.
        if (!setMode && canUseBiometric()) {
            // This overwrites the unlock subtitle chosen above, and only when a fingerprint prompt
            // is about to appear.
            tvSub.setText("Use fingerprint, or enter your 4-digit PIN");
            showBiometricPrompt();
        }
    }

    /** True if biometric unlock is enabled by the user AND the device can do it. */
    private boolean canUseBiometric() {
        // The opt-in flag must be exactly "1". It is checked first, so the device is only queried
        // for users who enabled biometric unlock.
        if (!"1".equals(PrefStore.readString(prefs, PrefStore.mpinBiometricKey))) return false;
        BiometricManager bm = BiometricManager.from(this);
        // Uses the same BIOMETRIC_WEAK class that the prompt allows below, so this check and the
        // prompt agree on what counts as available.
        return bm.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK)
                == BiometricManager.BIOMETRIC_SUCCESS;
    }

    private void showBiometricPrompt() {
        try {
            // Callbacks run on the main executor, so the success path can write prefs and finish
            // the activity on the UI thread.
            BiometricPrompt prompt = new BiometricPrompt(this, androidx.core.content.ContextCompat.getMainExecutor(this),
                    new BiometricPrompt.AuthenticationCallback() {
                        // Tapping the "Use PIN" negative button also arrives here as an error,
                        // which leaves the PIN field usable.
                        @Override public void onAuthenticationError(int errorCode, CharSequence errString) {
                            // PIN entry stays the way in.
                        }

                        @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                            // Success → unlock, same as a correct PIN.
                            markUnlockedAndFinish();
                        }
                    });
            // The negative button text is required here because device credentials are not among
            // the allowed authenticators.
            BiometricPrompt.PromptInfo info = new BiometricPrompt.PromptInfo.Builder()
                    .setTitle("Unlock")
                    .setSubtitle("Use your fingerprint to unlock the app")
                    .setNegativeButtonText("Use PIN")
                    .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK)
                    .build();
            prompt.authenticate(info);
        } catch (Throwable ignore) {
            // biometric not available — PIN entry stays the way in.
        }
    }

    private void savePin() {
        // trim only strips the ends, so " 1234 " counts as "1234"; the length check counts
        // characters, not digits.
        String pin = pinEt.getText().toString().trim();
        String confirm = confirmEt.getText().toString().trim();
        if (pin.length() != 4) { tvMsg.setText("MPIN must be 4 digits"); return; }
        // Example: "1234" with confirm "1243" stops here and stores nothing.
        if (!pin.equals(confirm)) { tvMsg.setText("PINs don't match"); return; }
        // The PIN is saved locally before the network call, so unlocking later never depends on
        // the server accepting it.
        storeMpin(pin);
        // also sync to backend (best-effort)
        int shopId = PrefStore.readInt(prefs, PrefStore.shopIdKey);
        String token = PrefStore.readString(prefs, PrefStore.loginTokenKey);
        // The call is queued and its result ignored, so the screen closes at once whether or not
        // the sync succeeds.
        Retrofit_Client.getInstance().getApi().setMpin(shopId, token, pin).enqueue(emptyCb("MPIN set"));
        markUnlockedAndFinish();
    }

    private void verifyPin() {
        String pin = pinEt.getText().toString().trim();
        String saved = PrefStore.readString(prefs, PrefStore.mpinKey);
        // String.equals returns false for a null saved value, so with no stored PIN no input
        // unlocks. Example: saved "1234" with input "1234" unlocks; input "12" fails.
        if (pin.equals(saved) && pin.length() == 4) {
            markUnlockedAndFinish();
        } else {
            tvMsg.setText("Wrong MPIN, try again");
            // Clearing the field lets the next attempt start empty.
            pinEt.setText("");
        }
    }

    /** Forgot MPIN: confirm with account password, then set a new PIN via the API. */
    private void showResetDialog() {
        PremiumDialog dialog = new PremiumDialog(this)
                .icon("🔐")
                .title("Reset MPIN")
                .subtitle("Enter your account password to set a new MPIN.");
        EditText passEt = dialog.addInput("Account password", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        EditText newPinEt = dialog.addInput("New 4-digit MPIN", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);

        dialog.primary("Reset", () -> {
            String pass = passEt.getText().toString();
            String newPin = newPinEt.getText().toString().trim();
            // Checked before dismiss, so a wrong-length PIN keeps the dialog open for correction;
            // the password is sent untrimmed, as typed.
            if (newPin.length() != 4) { BrandUi.toast(this, "MPIN must be 4 digits"); return; }
            dialog.dismiss();
            int shopId = PrefStore.readInt(prefs, PrefStore.shopIdKey);
            Retrofit_Client.getInstance().getApi().resetMpin(shopId, pass, newPin).enqueue(new Callback() {
                @Override public void onFailure(Call call, Throwable t) { BrandUi.toast(MpinActivity.this, "Network error"); }
                @Override public void onResponse(Call call, Response response) {
                    // Success needs a non-null body with code 200. A null body, for example on an
                    // HTTP error, is reported as a wrong password, the same as any other code.
                    boolean ok = response.body() != null && ((ResponseModel) response.body()).getCode() == 200;
                    // The new PIN is stored only after the server accepts the password, and it is
                    // stored before the unlocked flag is written and the screen closes.
                    if (ok) { storeMpin(newPin); BrandUi.toast(MpinActivity.this, "MPIN reset"); markUnlockedAndFinish(); }
                    else BrandUi.toast(MpinActivity.this, "Wrong password");
                }
            });
        });
        dialog.secondary("Cancel", () -> dialog.dismiss());
        dialog.show();
    }

    final void storeMpin(String pin) {
        PrefStore.writeString(prefs, PrefStore.mpinKey, pin);
    }

    final void markUnlockedAndFinish() {
        // The flag is written before finish, so it is already set when control returns to the
        // previous screen.
        PrefStore.writeString(prefs, PrefStore.mpinUnlockedKey, "1");
        finish();
    }

    /**
     * Both handlers are empty, so neither a response nor a transport failure has any visible
     * effect.
     */
    private Callback emptyCb(String okMsg) {
        return new Callback() {
            @Override public void onFailure(Call call, Throwable t) { }
            @Override public void onResponse(Call call, Response response) { }
        };
    }
}
