package com.fendeno.emilocker.retailer.ui.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.gson.JsonObject;
import com.fendeno.emilocker.coreui.AppLoader;
import com.fendeno.emilocker.coreui.Brand;
import com.fendeno.emilocker.coreui.BrandUi;
import com.fendeno.emilocker.retailer.R;

import app.payment.PaymentDialogs;
import app.prefs.AnalyticsEvents;
import app.prefs.PrefStore;
import app.support.ui.SessionDialogs;
import app.support.ui.SupportHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * What the subscription and key screens share: the session, the app's code handling, and paying
 * for an item by card (payment link), UPI (QR / UPI app) or manual UPI.
 */
abstract class PaymentScreen extends AppCompatActivity {

    AppLoader         loader;
    SharedPreferences prefs;
    int               shopId;
    String            token;
    /** Set when a manual UPI payment was opened: the WhatsApp share follows on return. */
    String            shareOnReturn;

    /** Reads the signed-in shop and makes the loader; call after setContentView. */
    void readSession() {
        prefs  = PrefStore.getPrefs(this);
        shopId = PrefStore.readInt(prefs, PrefStore.shopIdKey);
        token  = PrefStore.readString(prefs, PrefStore.loginTokenKey);
        loader = SessionDialogs.createLoader(this, getString(R.string.loading));
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (shareOnReturn != null) {
            String text = shareOnReturn;
            shareOnReturn = null;
            shareToWhatsapp(text);
        }
    }

    Map<String, String> fields() {
        Map<String, String> f = new HashMap<>();
        f.put("shop_id", String.valueOf(shopId));
        f.put("login_token", token);
        return f;
    }

    /** The app's usual answer to 401, 403 and 406; true when the code was one of them. */
    private boolean handleCode(int code, String message) {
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

    /** Runs a route and hands a code-200 body to onOk; other codes and failures end here. */
    void call(Call<JsonObject> call, boolean showLoader, OnOk onOk) {
        if (showLoader) loader.show();
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> c, Response<JsonObject> response) {
                loader.cancel();
                JsonObject body = response.body();
                if (body == null) {
                    BrandUi.error(PaymentScreen.this, "Something went wrong — try again");
                    return;
                }
                int code = ResponseHelper.parseInt(ResponseHelper.getString(body, "code"));
                if (code == 200) onOk.run(body);
                else if (!handleCode(code, ResponseHelper.getString(body, "message")))
                    BrandUi.error(PaymentScreen.this, "Something went wrong — try again");
            }

            @Override
            public void onFailure(Call<JsonObject> c, Throwable t) {
                loader.cancel();
                Log.d("Emi Locker payment", t.toString());
                BrandUi.error(PaymentScreen.this, "Network error — try again");
            }
        });
    }

    interface OnOk {
        void run(JsonObject body);
    }

    int brandColor() {
        return Brand.color(this, ContextCompat.getColor(this, R.color.brand));
    }

    /**
     * The payment choice for an item: card -> cardOrder's payment link, UPI -> upiOrder's upi://
     * link as a QR, manual -> the stored manual UPI id (note is its transaction note, forWhat ends
     * the WhatsApp text).
     */
    void pay(String name, String price, String blurb, String note, String forWhat,
             Supplier<Call<JsonObject>> cardOrder, Supplier<Call<JsonObject>> upiOrder) {
        AnalyticsEvents.logBeginCheckout(this, name, ResponseHelper.parseFloat(price));
        // The stored switches: card unless switched off ("1" is the config's default), UPI and
        // manual UPI only when switched on.
        boolean card = !"0".equals(PrefStore.readString(prefs, PrefStore.onlinePayEnabledKey));
        boolean upi = "1".equals(PrefStore.readString(prefs, PrefStore.myapiPayEnabledKey));
        boolean manual = "1".equals(PrefStore.readString(prefs, PrefStore.manualPayEnabledKey));
        PaymentDialogs.showPaymentMethodDialog(this, brandColor(), blurb, card, upi, manual,
                () -> call(cardOrder.get(), true, body -> openLink(ResponseHelper.getString(body, "payment_link"))),
                () -> call(upiOrder.get(), true, body -> PaymentDialogs.showUpiQrDialog(this, brandColor(), blurb,
                        ResponseHelper.getString(body, "upi_url"), null)),
                () -> payManually(note, forWhat, price, blurb));
    }

    /** Pay the stored manual UPI id, then share the screenshot to the stored WhatsApp number. */
    private void payManually(String note, String forWhat, String price, String blurb) {
        String upiId = PrefStore.readString(prefs, PrefStore.manualPayUpiKey);
        String url = "upi://pay?pa=" + Uri.encode(upiId)
                + "&pn=" + Uri.encode(Brand.name(this, getString(R.string.app_name)))
                + "&am=" + Uri.encode(price) + "&cu=INR&tn=" + Uri.encode(note);
        String text = "Paid ₹" + price + " for " + forWhat + ". Store ID " + shopId + ". Screenshot attached.";
        // The share waits for the return from the UPI app, so it does not cover the payment.
        PaymentDialogs.showUpiQrDialog(this, brandColor(), blurb, url, () -> shareOnReturn = text);
    }

    private void shareToWhatsapp(String text) {
        String number = PrefStore.readString(prefs, PrefStore.manualPayWhatsappKey).replaceAll("[^0-9]", "");
        try {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://wa.me/" + number + "?text=" + Uri.encode(text))));
        } catch (Exception notFound) {
            BrandUi.toast(this, "Send the payment screenshot to " + number);
        }
    }

    void openLink(String link) {
        if (link.isEmpty()) {
            BrandUi.error(this, "Payment link unavailable");
            return;
        }
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        } catch (Exception notFound) {
            BrandUi.error(this, "Could not open the payment page");
        }
    }
}
