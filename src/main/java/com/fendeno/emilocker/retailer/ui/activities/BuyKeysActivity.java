package com.fendeno.emilocker.retailer.ui.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.fendeno.emilocker.coreui.AppLoader;
import com.fendeno.emilocker.coreui.Brand;
import com.fendeno.emilocker.coreui.BrandUi;
import com.fendeno.emilocker.retailer.R;
import com.fendeno.emilocker.retailer.data.api.Retrofit_Client;

import app.payment.PaymentDialogs;
import app.prefs.AnalyticsEvents;
import app.prefs.PrefStore;
import app.support.ui.ActivityHelper;
import app.support.ui.SessionDialogs;
import app.support.ui.SupportHelper;
import app.support.ui.ToolbarHelper;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Buys key packs: the key balance and the packs, paid by card (payment link), UPI (QR / UPI app)
 * or manual UPI, as on the subscription screen. The balance reloads on every resume, so keys paid
 * in the browser show when the return link reopens this screen (PaymentReturnActivity, flow=keys).
 */
public class BuyKeysActivity extends AppCompatActivity {

    AppLoader         loader;
    SharedPreferences prefs;
    int               shopId;
    String            token;
    TextView          balanceView;
    LinearLayout      packsList;
    /** Set when a manual UPI payment was opened: the WhatsApp share follows on return. */
    String            shareOnReturn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy_keys);
        ActivityHelper.applyWindowInsets(this);
        ToolbarHelper.setupToolbar(this, getString(R.string.pay_title_buy_keys));

        prefs  = PrefStore.getPrefs(this);
        shopId = PrefStore.readInt(prefs, PrefStore.shopIdKey);
        token  = PrefStore.readString(prefs, PrefStore.loginTokenKey);
        loader = SessionDialogs.createLoader(this, getString(R.string.loading));

        balanceView = findViewById(R.id.tv_key_balance);
        packsList   = findViewById(R.id.packs_list);
        call(Retrofit_Client.getInstance().getApi().keyPrices(fields()), false, this::showPacks);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (shareOnReturn != null) {
            String text = shareOnReturn;
            shareOnReturn = null;
            shareToWhatsapp(text);
        }
        loadBalance();
    }

    private Map<String, String> fields() {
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
    private void call(Call<JsonObject> call, boolean showLoader, SubscriptionActivity.OnOk onOk) {
        if (showLoader) loader.show();
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> c, Response<JsonObject> response) {
                loader.cancel();
                JsonObject body = response.body();
                if (body == null) {
                    BrandUi.error(BuyKeysActivity.this, "Something went wrong — try again");
                    return;
                }
                int code = ResponseHelper.parseInt(ResponseHelper.getString(body, "code"));
                if (code == 200) onOk.run(body);
                else if (!handleCode(code, ResponseHelper.getString(body, "message")))
                    BrandUi.error(BuyKeysActivity.this, "Something went wrong — try again");
            }

            @Override
            public void onFailure(Call<JsonObject> c, Throwable t) {
                loader.cancel();
                Log.d("Emi Locker buy keys", t.toString());
                BrandUi.error(BuyKeysActivity.this, "Network error — try again");
            }
        });
    }

    public void loadBalance() {
        call(Retrofit_Client.getInstance().getApi().keyAccount(fields()), false,
                body -> balanceView.setText(ResponseHelper.getString(body, "balance")));
    }

    private void showPacks(JsonObject body) {
        packsList.removeAllViews();
        JsonArray packs = ResponseHelper.getArray(body, "packs");
        if (packs == null) return;
        for (JsonElement el : packs) {
            if (!el.isJsonObject()) continue;
            JsonObject pack = el.getAsJsonObject();
            View row = getLayoutInflater().inflate(R.layout.row_payment_item, packsList, false);
            ((TextView) row.findViewById(R.id.tv_item_title)).setText(ResponseHelper.getString(pack, "name"));
            ((TextView) row.findViewById(R.id.tv_item_detail)).setText(ResponseHelper.getString(pack, "keys") + " keys");
            ((TextView) row.findViewById(R.id.tv_item_price)).setText("₹" + ResponseHelper.getString(pack, "price"));
            row.setOnClickListener(v -> pickPack(pack));
            packsList.addView(row);
        }
    }

    // ── Buying a pack: the same payment choice as the subscription ──

    private void pickPack(JsonObject pack) {
        String name = ResponseHelper.getString(pack, "name");
        String price = ResponseHelper.getString(pack, "price");
        AnalyticsEvents.logBeginCheckout(this, name, ResponseHelper.parseFloat(price));
        // The stored switches: card unless switched off ("1" is the config's default), UPI and
        // manual UPI only when switched on.
        boolean card = !"0".equals(PrefStore.readString(prefs, PrefStore.onlinePayEnabledKey));
        boolean upi = "1".equals(PrefStore.readString(prefs, PrefStore.myapiPayEnabledKey));
        boolean manual = "1".equals(PrefStore.readString(prefs, PrefStore.manualPayEnabledKey));
        String blurb = name + " · ₹" + price;
        PaymentDialogs.showPaymentMethodDialog(this, brandColor(), blurb, card, upi, manual,
                () -> payByCard(pack), () -> payByUpi(pack, blurb), () -> payManually(name, price, blurb));
    }

    private int brandColor() {
        return Brand.color(this, ContextCompat.getColor(this, R.color.brand));
    }

    private Map<String, String> packFields(JsonObject pack) {
        Map<String, String> f = fields();
        f.put("pack_id", ResponseHelper.getString(pack, "id"));
        return f;
    }

    private void payByCard(JsonObject pack) {
        call(Retrofit_Client.getInstance().getApi().keyBuy(packFields(pack)), true, body -> {
            String link = ResponseHelper.getString(body, "payment_link");
            if (link.isEmpty()) {
                BrandUi.error(this, "Payment link unavailable");
                return;
            }
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
            } catch (Exception notFound) {
                BrandUi.error(this, "Could not open the payment page");
            }
        });
    }

    private void payByUpi(JsonObject pack, String blurb) {
        call(Retrofit_Client.getInstance().getApi().keyUpiBuy(packFields(pack)), true,
                body -> PaymentDialogs.showUpiQrDialog(this, brandColor(), blurb,
                        ResponseHelper.getString(body, "upi_url"), null));
    }

    /** Pay the stored manual UPI id, then share the screenshot to the stored WhatsApp number. */
    private void payManually(String name, String price, String blurb) {
        String upiId = PrefStore.readString(prefs, PrefStore.manualPayUpiKey);
        String url = "upi://pay?pa=" + Uri.encode(upiId)
                + "&pn=" + Uri.encode(Brand.name(this, getString(R.string.app_name)))
                + "&am=" + Uri.encode(price) + "&cu=INR&tn=" + Uri.encode(name);
        String text = "Paid ₹" + price + " for " + name + ". Store ID " + shopId + ". Screenshot attached.";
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
}
