/*
 * Lists the key packs from the keyPrices response as tappable rows and hands a picked pack to the
 * inherited pay flow, with the pack's id sent as pack_id. The pack list loads once in onCreate,
 * while the balance reloads in onResume. Both requests go through the inherited call helper with
 * the request map from fields(), and readSession runs before either request is built.
 */
package com.fendeno.emilocker.retailer.ui.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.fendeno.emilocker.retailer.R;
import com.fendeno.emilocker.retailer.data.api.Retrofit_Client;

import app.support.ui.ActivityHelper;
import app.support.ui.ToolbarHelper;

import java.util.Map;

/**
 * Buys key packs: the key balance and the packs, paid by card (payment link), UPI (QR / UPI app)
 * or manual UPI, as on the subscription screen. The balance reloads on every resume, so keys paid
 * in the browser show when the return link reopens this screen (PaymentReturnActivity, flow=keys).
 */
public class BuyKeysActivity extends PaymentScreen {

    TextView          balanceView;
    LinearLayout      packsList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy_keys);
        ActivityHelper.applyWindowInsets(this);
        ToolbarHelper.setupToolbar(this, getString(R.string.pay_title_buy_keys));

        readSession();

        balanceView = findViewById(R.id.tv_key_balance);
        packsList   = findViewById(R.id.packs_list);
        // Packs load only here, once per creation; the balance is not fetched here because
        // onResume runs right after onCreate and fetches it.
        call(Retrofit_Client.getInstance().getApi().keyPrices(fields()), false, this::showPacks);
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadBalance();
    }

    public void loadBalance() {
        call(Retrofit_Client.getInstance().getApi().keyAccount(fields()), false,
                body -> balanceView.setText(ResponseHelper.getString(body, "balance")));
    }

    private void showPacks(JsonObject body) {
        // Old rows are cleared first, so a repeated response replaces the list instead of adding
        // to it.
        packsList.removeAllViews();
        JsonArray packs = ResponseHelper.getArray(body, "packs");
        // With no "packs" array the list stays empty and nothing fails.
        if (packs == null) return;
        for (JsonElement el : packs) {
            // Entries that are not JSON objects are skipped.
            if (!el.isJsonObject()) continue;
            JsonObject pack = el.getAsJsonObject();
            View row = getLayoutInflater().inflate(R.layout.row_payment_item, packsList, false);
            ((TextView) row.findViewById(R.id.tv_item_title)).setText(ResponseHelper.getString(pack, "name"));
            ((TextView) row.findViewById(R.id.tv_item_detail)).setText(ResponseHelper.getString(pack, "keys") + " keys");
            ((TextView) row.findViewById(R.id.tv_item_price)).setText("₹" + ResponseHelper.getString(pack, "price"));
            // Each row's listener captures its own pack object, so a tap pays for the pack on that
            // row.
            row.setOnClickListener(v -> pickPack(pack));
            packsList.addView(row);
        }
    }

    // ── Buying a pack: the same payment choice as the subscription ──

    private void pickPack(JsonObject pack) {
        String name = ResponseHelper.getString(pack, "name");
        String price = ResponseHelper.getString(pack, "price");
        // The third argument joins the pack's name and price: name "Gold" with price "499" gives
        // "Gold · ₹499". The two lambdas only build the keyBuy and keyUpiBuy calls, and a call is
        // made only when pay invokes its lambda.
        pay(name, price, name + " · ₹" + price, name, name,
                () -> Retrofit_Client.getInstance().getApi().keyBuy(packFields(pack)),
                () -> Retrofit_Client.getInstance().getApi().keyUpiBuy(packFields(pack)));
    }

    private Map<String, String> packFields(JsonObject pack) {
        // The pack's "id" is added as pack_id to the map that fields() returns, so each buy
        // request carries the common fields plus the pack.
        Map<String, String> f = fields();
        f.put("pack_id", ResponseHelper.getString(pack, "id"));
        return f;
    }
}
