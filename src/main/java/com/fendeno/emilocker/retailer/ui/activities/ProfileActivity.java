/*
 * Shows the retailer's stored profile and lets them edit it, set a password and draw a signature.
 * onCreate builds the views, reads the mobile number, login token and shop id from PrefStore, and
 * starts loadProfile, whose callback fills the fields and keeps the profile list. Update Profile
 * sends the edited fields through updateProfile. The password and signature dialogs send their own
 * requests and pass results to PasswordSaveCallback and SignatureSaveCallback, which reach back
 * into the loader field and showSignature. Two broadcast receivers stay registered from onStart to
 * onStop.
 */
package com.fendeno.emilocker.retailer.ui.activities;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.fendeno.emilocker.coreui.AppLoader;
import com.fendeno.emilocker.coreui.BrandUi;
import com.fendeno.emilocker.coreui.PremiumDialog;
import com.fendeno.emilocker.coreui.SignaturePadView;
import com.fendeno.emilocker.retailer.R;
import com.fendeno.emilocker.retailer.data.api.Retrofit_Client;
import com.fendeno.emilocker.retailer.data.models.ProfileDataModel;
import com.fendeno.emilocker.retailer.data.models.ProfileModel;

import app.network.ConnectivityReceiver;
import app.prefs.PrefStore;
import app.broadcasts.OpenActivityReceiver;
import app.support.ui.ActivityHelper;
import app.support.ui.SessionDialogs;
import app.support.ui.ToolbarHelper;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ProfileActivity extends AppCompatActivity {

    /**
     * Progress dialog from SessionDialogs. It is package-visible so PasswordSaveCallback can
     * cancel it when the password request ends.
     */
    AppLoader loader;
    /**
     * Set only by a code-200 profile response and may stay null, so updateProfile checks it before
     * reading the UPI id of its first entry.
     */
    List<ProfileDataModel> profileData;
    TextInputEditText shopName, email, mobile, retailerName, address;
    TextView passwordLink;
    SharedPreferences prefs;
    /**
     * Read once in setupViews. userId holds the stored mobile number, and authToken goes with all
     * four API calls in this class.
     */
    String authToken, userId;
    /**
     * Shop id from PrefStore, sent as the retailer id in every request made here.
     */
    int retailerId;
    /**
     * Created with the activity, but registered only between onStart and onStop.
     */
    ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver();
    OpenActivityReceiver openActivityReceiver = new OpenActivityReceiver();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        ActivityHelper.applyWindowInsets(this);
        setupViews();


    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Must run before loadProfile, because it creates the loader that loadProfile shows and binds
     * the fields its callback writes into.
     */
    private void setupViews() {
        loader = SessionDialogs.createLoader(ProfileActivity.this, getResources().getString(R.string.loader_message));

        shopName = findViewById(R.id.edShop_name);
        retailerName = findViewById(R.id.edRetailerName);
        email = findViewById(R.id.edEmail);
        mobile = findViewById(R.id.edMobile);
        address = findViewById(R.id.edAddress);
        // Session values are read once here, so a later change in PrefStore is not seen until the
        // activity is created again.
        prefs = PrefStore.getPrefs(this);
        userId = PrefStore.readString(prefs, PrefStore.mobileNumberKey);
        authToken = PrefStore.readString(prefs, PrefStore.loginTokenKey);
        retailerId = PrefStore.readInt(prefs, PrefStore.shopIdKey);

        ToolbarHelper.setupToolbar(this, getResources().getString(R.string.title_activity_profile));
        passwordLink = findViewById(R.id.btnPasswordLink);
        passwordLink.setOnClickListener(v -> onPasswordClick(v));
//        edit profile on this activity
        shopName.setEnabled(true);
        // Mobile is not enabled here, and updateProfile does not send it.
        retailerName.setEnabled(true);
        email.setEnabled(true);
        address.setEnabled(true);

        // Both buttons are null-checked, so if the layout lacks one, its action simply isn't
        // wired.
        Button btn = findViewById(R.id.btnSave);
        if (btn != null) {
            btn.setVisibility(View.VISIBLE);
            btn.setText("Update Profile");
            btn.setOnClickListener(v -> onSaveClick(v));
        }
        Button sig = findViewById(R.id.btnSignature);
        if (sig != null) sig.setOnClickListener(v -> onSignatureClick(v));

//        call api to get retailer profile
        loadProfile();


    }

    private void onPasswordClick(View v) {
        showPasswordDialog();
    }

    /**
     * Called from the dialog's Save action. If the trimmed text is under 6 characters, it sets an
     * inline error on the layout and sends nothing. Otherwise it dismisses the dialog, shows the
     * loader and enqueues setPassword, whose callback cancels the loader.
     */
    private void savePassword(TextInputEditText pwdEt, TextInputLayout pwdTil, PremiumDialog dlg) {
        String password = pwdEt.getText() == null ? "" : pwdEt.getText().toString().trim();
        // Example: "abc12" (5 characters) is rejected, while " abc123 " trims to 6 and is sent.
        if (password.length() < 6) {
            pwdTil.setError("At least 6 characters");
            return;
        }
        dlg.dismiss();
        loader.show();
        Retrofit_Client.getInstance().getApi().setPassword(password, retailerId, authToken).enqueue(new PasswordSaveCallback(this));
    }

    /**
     * Wipes the drawn strokes so the user can sign again before saving.
     */
    private static void clearSignature(SignaturePadView pad, View v) {
        pad.clear();
    }

    /**
     * Rejects an unsigned pad with a toast and sends nothing. Otherwise it uploads the pad as a
     * data URL and hands the same string to SignatureSaveCallback, so a success can be displayed
     * without fetching it back.
     */
    private void saveSignature(SignaturePadView pad) {
        if (!pad.isSigned()) {
            BrandUi.toast(this, "Please sign to continue");
            return;
        }
        String dataUrl = pad.toDataUrl();
        Retrofit_Client.getInstance().getApi().setRetailerSignature(retailerId, authToken, dataUrl)
                .enqueue(new SignatureSaveCallback(this, dataUrl));
    }

    private void onSaveClick(View v) {
        updateProfile();
    }

    private void onSignatureClick(View v) {
        showSignatureDialog();
    }

    /**
     * "Set / change password" dialog; saves a new password of at least 6 characters.
     */
    private void showPasswordDialog() {
        // The password field is built in code, outlined and with a show/hide toggle, and then
        // placed in the dialog.
        com.google.android.material.textfield.TextInputLayout til = new com.google.android.material.textfield.TextInputLayout(this);
        til.setHint("New password");
        til.setBoxBackgroundMode(com.google.android.material.textfield.TextInputLayout.BOX_BACKGROUND_OUTLINE);
        til.setEndIconMode(com.google.android.material.textfield.TextInputLayout.END_ICON_PASSWORD_TOGGLE);
        com.google.android.material.textfield.TextInputEditText pwd = new com.google.android.material.textfield.TextInputEditText(til.getContext());
        pwd.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        til.addView(pwd);

        PremiumDialog dlg = new PremiumDialog(this)
                .icon("\uD83D\uDD12")
                .title("Set / change password")
                .subtitle("Optional — add a password to also log in with it. OTP & Google keep working.");
        dlg.addView(til);
        // Save passes the field, its layout and the dialog to savePassword, so it can show an
        // error on that layout or dismiss the dialog. Cancel has no action of its own.
        dlg.primary("Save", () -> savePassword(pwd, til, dlg)).secondary("Cancel", null).show();
    }

    /**
     * Signature capture. Pad is wrapped in a FrameLayout with a light
     * background + a "Clear" text link under it.
     */
    private void showSignatureDialog() {
        // The dp sizes below are turned into pixels with this density. At 2.0 the pad is 340 px
        // tall with 4 px padding; at 1.5 it is 255 px with 3 px.
        float density = getResources().getDisplayMetrics().density;

        PremiumDialog dlg = new PremiumDialog(this)
                .icon("✍️")
                .title("Your signature")
                .subtitle("Draw below. Used on your agreements & documents.");

        SignaturePadView pad = new SignaturePadView(this);

        // The holder's padding leaves a thin band of its own background colour around the pad as a
        // frame.
        FrameLayout padHolder = new FrameLayout(this);
        padHolder.setBackgroundColor(-1710101);
        int padding = Math.round(2f * density);
        padHolder.setPadding(padding, padding, padding, padding);
        FrameLayout.LayoutParams padParams = new FrameLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT, Math.round(170f * density));
        padHolder.addView(pad, padParams);
        dlg.addView(padHolder);

        TextView clear = new TextView(this);
        clear.setText("Clear");
        clear.setTextColor(-14326805);
        clear.setPadding(0, Math.round(8f * density), 0, 0);
        clear.setOnClickListener(v -> clearSignature(pad, v));
        dlg.addView(clear);

        // Save goes through saveSignature, which checks that the pad was signed before uploading.
        dlg.primary("Save", () -> saveSignature(pad)).secondary("Cancel", null).show();
    }

    /**
     * Render a saved signature (data-url or raw base64) into the signature image view.
     */
    final void showSignature(String dataUrl) {
        // Called by SignatureSaveCallback after a successful upload. Any exception, such as
        // invalid base64, is swallowed, and a missing view or null string returns early, so the
        // screen stays as it was.
        try {
            ImageView iv = findViewById(R.id.imgSignature);
            if (iv == null || dataUrl == null) return;
            String b64 = dataUrl;
            // Drops a data-URL prefix up to the first comma; for example
            // "data:image/png;base64,AAAA" becomes "AAAA". A string with no comma is decoded as it
            // is.
            if (b64.contains(",")) b64 = b64.substring(b64.indexOf(',') + 1);
            byte[] bytes = Base64.decode(b64, Base64.DEFAULT);
            // decodeByteArray returns null for bytes that are not an image, and then the image
            // view is left untouched.
            Bitmap bm = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (bm != null) {
                iv.setImageBitmap(bm);
                iv.setVisibility(View.VISIBLE);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Trimmed text of a field; a null view or null text both give "".
     */
    private String textOf(TextInputEditText et) {
        return et == null || et.getText() == null ? "" : et.getText().toString().trim();
    }

    /**
     * Sends the editable fields plus the UPI id from the last loaded profile, since the UPI id has
     * no field on this screen.
     */
    private void updateProfile() {
        String shopNameValue = textOf(shopName);
        String retailerNameValue = textOf(retailerName);
        String emailValue = textOf(email);
        String addressValue = textOf(address);
        // Uses an empty string when no profile has loaded or it has no UPI id, so this value is
        // never null in the request.
        String upiId = ((profileData != null && !profileData.isEmpty() && profileData.get(0).getUpiId() != null)
                ? profileData.get(0).getUpiId() : "");

        // Only store name and retailer name are required; email and address may be sent empty.
        if (shopNameValue.isEmpty() || retailerNameValue.isEmpty()) {
            BrandUi.toast(this, "Store name and retailer name are required");
            return;
        }

        // Shimmer marks the request as running, and both callback branches turn it off.
        ActivityHelper.setShimmerLoading(this, true, R.id.shimmerProfile);
        Retrofit_Client.getInstance().getApi().updateProfile(shopNameValue, retailerNameValue,
                emailValue, addressValue, upiId, retailerId, authToken).enqueue(new Callback<ProfileModel>() {
            @Override
            public void onFailure(Call<ProfileModel> call, Throwable t) {
                loader.cancel();
                ActivityHelper.setShimmerLoading(ProfileActivity.this, false, R.id.shimmerProfile);
                BrandUi.toast(ProfileActivity.this, "Network error, try again");
            }

            @Override
            public void onResponse(Call<ProfileModel> call, Response<ProfileModel> response) {
                loader.cancel();
                ActivityHelper.setShimmerLoading(ProfileActivity.this, false, R.id.shimmerProfile);
                if (response.body() != null && response.body().getCode() == 200) {
                    // Only on success is the trimmed retailer name written to PrefStore under
                    // userNameKey.
                    PrefStore.writeString(prefs, PrefStore.userNameKey, retailerNameValue);
                    BrandUi.toast(ProfileActivity.this, "Profile updated ✓");
                } else {
                    // Shows the server's message when there is one, else a fixed fallback; an HTTP
                    // error's null body also gets the fallback.
                    String msg = (response.body() != null && response.body().getMessage() != null)
                            ? response.body().getMessage() : "Update failed";
                    BrandUi.toast(ProfileActivity.this, msg);
                }
            }
        });
    }

    @Override
    protected void onStart() {
        // Registered before super.onStart and unregistered in onStop, so each start/stop cycle
        // registers once. Unregistering a receiver that was never registered would throw.
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        ContextCompat.registerReceiver(this, connectivityReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        // Not exported, so this receiver gets only broadcasts sent from this app.
        IntentFilter openActivityFilter = new IntentFilter("OPEN_NEW_ACTIVITY");
        ContextCompat.registerReceiver(this, openActivityReceiver, openActivityFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        super.onStart();
    }

    @Override
    protected void onStop() {
        unregisterReceiver(connectivityReceiver); //unregister the receiver if its not used.
        unregisterReceiver(openActivityReceiver); //unregister the receiver if its not used.
        super.onStop();
    }

    /**
     * Fetches the profile for the stored mobile number and shop id. setupViews must have run
     * first, so that the loader and text fields exist.
     */
    public void loadProfile() {
        loader.show();
        Retrofit_Client.getInstance().getApi().getProfile(userId, retailerId, authToken).enqueue(new Callback<ProfileModel>() {
            @Override
            public void onFailure(Call<ProfileModel> call, Throwable t) {
                // On network failure the fields stay empty and no message is shown.
                loader.cancel();
                ActivityHelper.setShimmerLoading(ProfileActivity.this, false, R.id.shimmerProfile);
            }

            @Override
            public void onResponse(Call<ProfileModel> call, Response<ProfileModel> response) {
                // Only codes 200, 401, 403 and 406 are handled. A null body or any other code
                // only ends the loading state.
                if (response.body() != null) {
                    switch (response.body().getCode()) {
                        case 200:
                            loader.show();
                            // Kept in a field so updateProfile can reuse the UPI id.
                            profileData = response.body().getProfileData();
                            // Only the first entry is displayed; a null or empty list leaves the
                            // fields blank.
                            if (profileData != null && !profileData.isEmpty()) {
                                // First and last name are joined with one space, for example "A"
                                // and "B" give "A B". The result goes into the single
                                // retailer-name field that updateProfile later sends back whole.
                                String name = profileData.get(0).getFirstName() + " " +  profileData.get(0).getLastName();
                                retailerName.setText(name);
                                address.setText(profileData.get(0).getAddress());
                                shopName.setText(profileData.get(0).getShopName());
                                email.setText(profileData.get(0).getEmail());
                                mobile.setText(profileData.get(0).getMobile());




                            }
                            loader.cancel();
                            ActivityHelper.setShimmerLoading(ProfileActivity.this, false, R.id.shimmerProfile);
                            break;

                        case 401:
                            // The shared signed-in-elsewhere dialog handles this case instead of
                            // the form.
                            SessionDialogs.showSignedInElsewhere(ProfileActivity.this);
                            break;
                        case 403: // route to ApprovalPending
                            // The flag is stored before navigating so later reads of
                            // approvalPendingKey see it. finish() removes this screen from the
                            // back stack.
                            PrefStore.writeBoolean(prefs, PrefStore.approvalPendingKey, Boolean.TRUE);
                            loader.cancel();
                            ActivityHelper.setShimmerLoading(ProfileActivity.this, false, R.id.shimmerProfile);
                            startActivity(new Intent(ProfileActivity.this, ApprovalPendingActivity.class));
                            finish();
                            break;
                        case 406:
                            // Shows the server's message in a notice dialog and leaves the form as
                            // it was.
                            SessionDialogs.showNotice(ProfileActivity.this, response.body().getMessage());
                            loader.cancel();
                            ActivityHelper.setShimmerLoading(ProfileActivity.this, false, R.id.shimmerProfile);
                            break;

                        default:
                            loader.cancel();
                            ActivityHelper.setShimmerLoading(ProfileActivity.this, false, R.id.shimmerProfile);
                            break;
                    }
                } else {
                    loader.cancel();
                    ActivityHelper.setShimmerLoading(ProfileActivity.this, false, R.id.shimmerProfile);
                }
            }
        });
    }

}
