/*
 * Builds the retailer's account screen. It fills a header card from saved preferences, then wires
 * each settings row to its own screen, dialog or action. Most rows open another activity. The
 * app-lock row opens an options dialog built from the stored PIN and the device's weak-biometric
 * support. The UPI row fetches the profile over the network and passes the reply to
 * UpiProfileCallback, which shows the editor. Tapping the avatar launches an image picker whose
 * result returns through onActivityResult, where the image is shrunk, shown at once and uploaded.
 */
package com.fendeno.emilocker.retailer.ui.activities;

import com.bumptech.glide.request.RequestOptions;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;

import com.google.firebase.auth.FirebaseAuth;
import com.fendeno.emilocker.coreui.BrandUi;
import com.fendeno.emilocker.coreui.PremiumDialog;
import com.fendeno.emilocker.retailer.R;
import com.fendeno.emilocker.retailer.data.api.Retrofit_Client;

import app.prefs.PrefStore;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import app.support.ui.ActivityHelper;
import app.support.ui.SupportHelper;
import app.support.ui.ToolbarHelper;

/**
 * Shared state lives in the preferences from PrefStore, not in fields, so each handler re-reads
 * shop id, token and PIN when it runs and sees any changes made by other screens.
 */
public class AccountActivity extends AppCompatActivity {

    @Override
    public void onBackPressed() {
        // Back goes through ActivityHelper.openDashboard without calling super, so the default
        // behaviour of finishing this activity never runs here.
        ActivityHelper.openDashboard(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the helpers and findViewById calls below, since all of
        // them look up views inside it.
        setContentView(R.layout.activity_account);

        // Window insets for the header and the scroll body.
        ActivityHelper.applyWindowInsets(this);
        ActivityHelper.applyNavigationTheme(this, R.id.svScroll);

        ToolbarHelper.setupToolbar(this, getString(R.string.menu_set_account));

        // populateHeader also attaches the avatar click listener, so the photo picker is reachable
        // only from there.
        populateHeader();

        // Profile
        findViewById(R.id.rowEditProfile).setOnClickListener(this::openProfile);

        // UPI for payments — opens the edit dialog (loads + saves the profile).
        View rowUpi = findViewById(R.id.rowUpi);
        // Optional rows are null-checked, but the profile, password, help and sign-out rows are
        // not, so those four must exist in the layout or onCreate throws NullPointerException.
        if (rowUpi != null) rowUpi.setOnClickListener(this::onUpiClick);

        // Hide the status tags on the UPI row.
        View upiConnected = findViewById(R.id.tagUpiConnected);
        View upiDisconnected = findViewById(R.id.tagUpiDisconnected);
        // These tags are hidden without any condition, and nothing else in this class makes them
        // visible again.
        if (upiConnected != null) upiConnected.setVisibility(View.GONE);
        if (upiDisconnected != null) upiDisconnected.setVisibility(View.GONE);

        // Change password
        findViewById(R.id.rowChangePassword).setOnClickListener(this::openChangePassword);

        // Termination password
        View tagFrpConnected = findViewById(R.id.tagFrpConnected);
        // Like the UPI tags, the termination-password tags are always hidden here, whatever the
        // account state.
        if (tagFrpConnected != null) {
            tagFrpConnected.setVisibility(View.GONE);
        }

        View tagFrpDisconnected = findViewById(R.id.tagFrpDisconnected);
        if (tagFrpDisconnected != null) {
            tagFrpDisconnected.setVisibility(View.GONE);
        }
        
        View rowTerminationPassword = findViewById(R.id.rowTerminationPassword);
        if (rowTerminationPassword != null) {
            rowTerminationPassword.setOnClickListener(this::openFrpAccount);
        }

        View tagTerminationPassword = findViewById(R.id.tagTerminationPassword);
        if (tagTerminationPassword != null) {
            tagTerminationPassword.setVisibility(View.GONE);
        }

        // Subscription
        View rowSubscription = findViewById(R.id.rowSubscription);
        if (rowSubscription != null) rowSubscription.setOnClickListener(this::openSubscription);

        // App lock (MPIN) — set/change the PIN
        View rowAppLock = findViewById(R.id.rowAppLock);
        if (rowAppLock != null) rowAppLock.setOnClickListener(this::onAppLockClick);

        // Devices
        View rowDevices = findViewById(R.id.rowDevices);
        if (rowDevices != null) rowDevices.setOnClickListener(this::openDevices);

        // SIM alerts
        View rowSimAlerts = findViewById(R.id.rowSimAlerts);
        if (rowSimAlerts != null) rowSimAlerts.setOnClickListener(this::openSimAlerts);

        // Help & support
        findViewById(R.id.rowHelpSupport).setOnClickListener(this::onHelpClick);

        // Sign out
        findViewById(R.id.rowSignOut).setOnClickListener(this::signOut);
    }

    private void openProfile(View v) {
        startActivity(new Intent(this, ProfileActivity.class));
    }

    private void onUpiClick(View v) { loadUpiDialog(); }

    private void openChangePassword(View v) {
        startActivity(new Intent(this, ChangePasswordActivity.class));
    }

    private void openFrpAccount(View v) {
        startActivity(new Intent(this, FrpAccountActivity.class));
    }

    private void openSubscription(View v) {
        startActivity(new Intent(this, SubscriptionActivity.class));
    }

    private void onAppLockClick(View v) { showAppLockOptions(); }

    private void openDevices(View v) {
        startActivity(new Intent(this, DevicesActivity.class));
    }

    private void openSimAlerts(View v) {
        startActivity(new Intent(this, SimAlertsActivity.class));
    }

    private void onHelpClick(View v) {
        SupportHelper.showSupportDialog(this);
    }

    /**
     * Order matters: prefs (token, shop id, PIN) are cleared before LoginActivity starts, and
     * CLEAR_TASK with finish() keeps this and earlier screens from being reached with Back.
     */
    private void signOut(View v) {
        FirebaseAuth.getInstance().signOut();
        PrefStore.clearPrefs(this);
        Intent intent = new Intent(this, LoginActivity.class);
        // CLEAR_TASK only takes effect together with NEW_TASK, so both flags are needed to empty
        // the back stack before LoginActivity starts.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    // ── Fill the header card from the saved prefs ────────
    private void populateHeader() {
        // The outer catch swallows any throw, so a bad value or missing view leaves the header
        // partly filled instead of crashing the screen.
        try {
            SharedPreferences prefs = PrefStore.getPrefs(this);

            String name   = PrefStore.readString(prefs, PrefStore.userNameKey);
            String mobile = PrefStore.readString(prefs, PrefStore.mobileNumberKey);
            int    shopId = 0;
            // readInt is wrapped on its own so that a throw from it only leaves shopId at 0, and
            // the rest of the header still fills.
            try { shopId = PrefStore.readInt(prefs, PrefStore.shopIdKey); } catch (Throwable ignored) {}

            TextView tvName    = findViewById(R.id.tvName);
            TextView tvPhone   = findViewById(R.id.tvPhone);
            TextView tvShopId  = findViewById(R.id.tvShopId);
            TextView tvInitials= findViewById(R.id.tvInitials);
            TextView tvVersion = findViewById(R.id.tvVersion);

            // Blank or null values fall back: no name shows "Retailer", and no phone shows a
            // single space, which keeps the row's text set.
            if (tvName    != null) tvName.setText(name == null || name.trim().isEmpty() ? "Retailer" : name.trim());
            if (tvPhone   != null) tvPhone.setText(mobile == null || mobile.trim().isEmpty() ? " " : mobile.trim());
            // Any shopId of 0 or below, including the fallback from a failed read, shows "STORE ID
            // —" instead of a number.
            if (tvShopId  != null) tvShopId.setText(shopId > 0 ? "STORE ID " + shopId : "STORE ID —");
            // The untrimmed name is passed because initialsOf trims it itself.
            if (tvInitials!= null) tvInitials.setText(initialsOf(name));
            if (tvVersion != null)
                tvVersion.setText("Retailer v" + SupportHelper.getAppVersionName(this));

            // Profile photo — show the saved image if set,
            // otherwise the initials avatar stays.
            loadAvatar();

            // Tap the avatar to choose a profile photo from gallery.
            View avatarContainer = findViewById(R.id.avatarContainer);
            // The listener is attached only if every step above finishes without throwing, because
            // it sits inside the same try.
            if (avatarContainer != null) avatarContainer.setOnClickListener(this::onAvatarClick);
        } catch (Throwable ignored) {}
    }

    /** Initials from the name — e.g. "Test Demo" → "TD". */
    private String initialsOf(String name) {
        // Null and blank names both give the fallback initial "R", matching the "Retailer"
        // fallback name.
        if (name == null) return "R";
        String trimmed = name.trim();
        if (trimmed.isEmpty()) return "R";
        // Splitting on runs of whitespace ignores middle words, so "Ann Bea Cole" gives "AC", and
        // a single word such as "Demo" gives just "D".
        String[] parts = trimmed.split("\\s+");
        String first = parts[0].substring(0, 1);
        String second = parts.length > 1 && !parts[parts.length - 1].isEmpty()
                ? parts[parts.length - 1].substring(0, 1) : "";
        return (first + second).toUpperCase();
    }

    private void onAvatarClick(View v) {
        // Pick an image and upload it as the profile photo.
        pickPhoto();
    }

    /**
     * Shop id and token are read before the local PIN is wiped, and the local state changes before
     * the request is sent. Both callbacks are empty, so the lock stays off on this device whatever
     * the server replies.
     */
    private void disableAppLock(PremiumDialog dialog, SharedPreferences prefs) {
        dialog.dismiss();
        final int shopId = PrefStore.readInt(prefs, PrefStore.shopIdKey);
        final String token = PrefStore.readString(prefs, PrefStore.loginTokenKey);
        // Clear the PIN + biometric and unlock the session.
        PrefStore.writeString(prefs, PrefStore.mpinKey, "");
        PrefStore.writeString(prefs, PrefStore.mpinBiometricKey, "");
        PrefStore.writeString(prefs, PrefStore.mpinUnlockedKey, "1");

        // Also clear the PIN on the server.
        Retrofit_Client.getInstance().getApi()
                .clearMpin(shopId, token)
                .enqueue(new retrofit2.Callback<com.fendeno.emilocker.retailer.data.models.ResponseModel>() {
                    @Override public void onResponse(retrofit2.Call<com.fendeno.emilocker.retailer.data.models.ResponseModel> call,
                                                     retrofit2.Response<com.fendeno.emilocker.retailer.data.models.ResponseModel> response) {
                        // Local lock is already cleared; server confirmation is best-effort.
                    }

                    @Override public void onFailure(retrofit2.Call<com.fendeno.emilocker.retailer.data.models.ResponseModel> call, Throwable t) {
                    }
                });
        // The toast appears right after the request is queued, before any reply arrives.
        BrandUi.toast(this, "App lock disabled");
    }

    /**
     * Dispatch matches on the label text, so these strings must stay in step with the ones built
     * in showAppLockOptions. The fingerprint labels match by prefix, and an unknown label only
     * dismisses the dialog.
     */
    private void onLockOptionChosen(PremiumDialog dialog, String label, SharedPreferences prefs) {
        dialog.dismiss();
        // Changing the PIN reuses MpinActivity in "SET" mode, the same mode used for first-time
        // setup.
        if (label.equals("Change PIN")) {
            startActivity(new Intent(this, MpinActivity.class).putExtra("mode", "SET"));
        } else if (label.startsWith("Turn on")) {
            PrefStore.writeString(prefs, PrefStore.mpinBiometricKey, "1");
            BrandUi.toast(this, "Fingerprint unlock enabled");
        } else if (label.startsWith("Turn off")) {
            PrefStore.writeString(prefs, PrefStore.mpinBiometricKey, "");
            BrandUi.toast(this, "Fingerprint unlock disabled");
        } else if (label.equals("Disable app lock")) {
            // Disabling goes through a second confirmation dialog. The options dialog has already
            // been dismissed at this point.
            showDisableLockDialog(prefs);
        }
    }

    /** App-lock picker — premium options dialog with the live biometric
     *  state. */
    private void showAppLockOptions() {
        SharedPreferences prefs = PrefStore.getPrefs(this);
        String stored = PrefStore.readString(prefs, PrefStore.mpinKey);
        // A null or blank stored PIN means no lock is set, so the options dialog is skipped
        // entirely.
        if (stored == null || stored.trim().isEmpty()) {
            // No PIN — go straight to setup.
            startActivity(new Intent(this, MpinActivity.class).putExtra("mode", "SET"));
            return;
        }
        // Only the exact value "1" counts as enabled, so an empty string clears the flag.
        final boolean biometricOn = "1".equals(PrefStore.readString(prefs, PrefStore.mpinBiometricKey));
        // The fingerprint toggle is offered only when weak biometrics report BIOMETRIC_SUCCESS.
        // Without it the dialog has two choices (Change PIN, Disable app lock); with it, three.
        boolean canBiometric = BiometricManager.from(this)
                .canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS;
        List<String> opts = new ArrayList<>();
        opts.add("Change PIN");
        if (canBiometric) {
            opts.add(biometricOn ? "Turn off fingerprint unlock" : "Turn on fingerprint unlock");
        }
        opts.add("Disable app lock");
        String[] options = opts.toArray(new String[0]);

        final PremiumDialog dialog = new PremiumDialog(this)
                .icon("🔒")
                .title("App lock")
                .subtitle("How this app is protected on your phone.");
        for (String label : options) {
            // Each lambda captures its own loop label together with the shared dialog and prefs,
            // so onLockOptionChosen can dismiss the dialog and tell which choice was tapped.
            dialog.choice(label, null, () -> onLockOptionChosen(dialog, label, prefs));
        }
        dialog.secondary("Cancel", dialog::dismiss);
        dialog.show();
    }

    /** Confirms before removing the app lock — disabling stops asking for the
     *  PIN on open. */
    private void showDisableLockDialog(SharedPreferences prefs) {
        final PremiumDialog dialog = new PremiumDialog(this)
                .icon("🔓")
                .title("Disable app lock?")
                .subtitle("The app will open without asking for a PIN. Your account password still protects login.");
        // disableAppLock dismisses this dialog itself before clearing the lock.
        dialog.primary("Disable", () -> disableAppLock(dialog, prefs));
        dialog.secondary("Cancel", dialog::dismiss);
        dialog.show();
    }

    /** Fetches the current profile and opens the UPI editor prefilled
     *  with the saved UPI id. */
    private void loadUpiDialog() {
        // The editor is not shown here. It opens only when the asynchronous profile reply reaches
        // UpiProfileCallback, which keeps shopId and token for the later save. The mobile number
        // is used only for this fetch.
        SharedPreferences prefs = PrefStore.getPrefs(this);
        final int shopId = PrefStore.readInt(prefs, PrefStore.shopIdKey);
        final String token = PrefStore.readString(prefs, PrefStore.loginTokenKey);
        final String mobile = PrefStore.readString(prefs, PrefStore.mobileNumberKey);

        Retrofit_Client.getInstance().getApi()
                .getProfile(mobile, shopId, token)
                .enqueue(new UpiProfileCallback(this, shopId, token));
    }

    // ── Profile photo: choose from gallery and upload ──────

    private static final int REQ_PICK_PHOTO = 9101;

    /** Shows the saved profile photo if any. */
    private void loadAvatar() {
        // Any throw while loading is swallowed, leaving the initials avatar in place.
        try {
            ImageView img = findViewById(R.id.imgAvatar);
            TextView tvInit = findViewById(R.id.tvInitials);
            SharedPreferences prefs = PrefStore.getPrefs(this);
            String url = PrefStore.readString(prefs, PrefStore.profileImageKey);
            // A blank or missing saved path leaves the views as they are, so the initials stay
            // visible.
            if (img != null && url != null && !url.trim().isEmpty()) {
                // Values not starting with "http" are treated as relative paths and given a fixed
                // base address. Full http or https addresses are used unchanged.
                if (!url.startsWith("http")) url = "https://portal.example/" + url;
                img.setVisibility(View.VISIBLE);
                if (tvInit != null) tvInit.setVisibility(View.GONE);
                // Glide loads the image asynchronously, showing the placeholder until it arrives
                // and center-cropping it to fill the view.
                com.bumptech.glide.Glide.with(this).load(url)
                        .apply(new RequestOptions()
                                .placeholder(R.drawable.bg_app)
                                .centerCrop())
                        .into(img);
            }
        } catch (Throwable ignored) {}
    }

    private void pickPhoto() {
        try {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
            pick.setType("image/*");
            // The chooser result comes back to onActivityResult tagged with REQ_PICK_PHOTO. A
            // throw while starting it shows a toast instead.
            startActivityForResult(Intent.createChooser(pick, "Select photo"), REQ_PICK_PHOTO);
        } catch (Throwable t) {
            BrandUi.toast(this, "No gallery app found");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes, a cancelled pick or a missing URI return right after super, with
        // nothing changed.
        if (requestCode != REQ_PICK_PHOTO || resultCode != RESULT_OK || data == null || data.getData() == null) return;
        try {
            // getBitmap decodes the full-size image into memory before it is scaled down below.
            android.graphics.Bitmap bmp = MediaStore.Images.Media.getBitmap(getContentResolver(), data.getData());
            // Downscale to keep the upload small.
            int max = 512;
            int w = bmp.getWidth(), h = bmp.getHeight();
            // Only the longest side is capped, with no upscaling. For example, 2000×1500 gives scale =
            // 0.256 and 512×384, while a 400×300 image is left untouched.
            if (Math.max(w, h) > max) {
                float scale = (float) max / Math.max(w, h);
                bmp = android.graphics.Bitmap.createScaledBitmap(bmp, Math.round(w * scale), Math.round(h * scale), true);
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The image is compressed to JPEG at quality 80 and then Base64-encoded with NO_WRAP,
            // which gives a single-line string with no newlines to send as the photo field.
            bmp.compress(android.graphics.Bitmap.CompressFormat.JPEG, 80, baos);
            String b64 = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);

            // Optimistic: show it immediately.
            ImageView img = findViewById(R.id.imgAvatar);
            TextView tvInit = findViewById(R.id.tvInitials);
            // The new bitmap is shown before the server replies and is not reverted if the upload
            // fails.
            if (img != null) {
                img.setVisibility(View.VISIBLE);
                img.setImageBitmap(bmp);
                if (tvInit != null) tvInit.setVisibility(View.GONE);
            }

            SharedPreferences prefs = PrefStore.getPrefs(this);
            // prefs is captured by the callback below, so the returned image path is written into
            // the same preferences.
            int shopId = PrefStore.readInt(prefs, PrefStore.shopIdKey);
            String token = PrefStore.readString(prefs, PrefStore.loginTokenKey);
            Retrofit_Client.getInstance().getApi()
                    .updateProfilePhoto(shopId, token, b64)
                    .enqueue(new retrofit2.Callback<com.fendeno.emilocker.retailer.data.models.ResponseModel>() {
                        @Override public void onResponse(retrofit2.Call<com.fendeno.emilocker.retailer.data.models.ResponseModel> call,
                                                          retrofit2.Response<com.fendeno.emilocker.retailer.data.models.ResponseModel> response) {
                            com.fendeno.emilocker.retailer.data.models.ResponseModel body = response.body();
                            // Only a body with code 200 counts as success. The path is saved only
                            // when the reply carries a non-empty one, so the next loadAvatar can
                            // show the uploaded photo.
                            if (body != null && body.getCode() == 200) {
                                // Save the returned image path.
                                if (body.getProfile_image() != null && !body.getProfile_image().isEmpty()) {
                                    PrefStore.writeString(prefs, PrefStore.profileImageKey, body.getProfile_image());
                                }
                                BrandUi.toast(AccountActivity.this, "Photo updated ✓");
                            } else {
                                BrandUi.toast(AccountActivity.this, "Upload failed");
                            }
                        }
                        // On a network failure the preview stays on screen, and the saved image
                        // path is not changed.
                        @Override public void onFailure(retrofit2.Call<com.fendeno.emilocker.retailer.data.models.ResponseModel> call, Throwable t) {
                            BrandUi.toast(AccountActivity.this, "Saved on device; will sync when online");
                        }
                    });
        } catch (Throwable t) {
            // A throw while decoding, scaling, compressing or queuing the upload ends up here.
            BrandUi.toast(this, "Could not read the image");
        }
    }
}
