/*
 * Validates the entered PAN, mobile, name and consent on the device, then sends one soft-pull
 * request carrying the shop id and login token read in onCreate, and renders the reply in a result
 * card. While a request is in flight the progress bar shows, the submit button is disabled and the
 * old result card is hidden; both callbacks restore the bar and the button. showReport rebuilds
 * reportDetailContainer on each call, adding a score and band, a credit summary, an account list
 * and up to eight recent enquiries, each only when its JSON is present. jsonInt and jsonString
 * turn missing or malformed fields into fallbacks.
 */
package com.fendeno.emilocker.retailer.ui.activities;

import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.fendeno.emilocker.coreui.BrandUi;
import com.fendeno.emilocker.retailer.R;
import com.fendeno.emilocker.retailer.data.api.Retrofit_Client;

import app.prefs.PrefStore;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * CIBIL (soft pull): the retailer enters a customer's PAN, mobile, name and
 * consent, and the returned bureau report is rendered on screen.
 */
public class CibilCheckActivity extends AppCompatActivity {

    /**
     * Read once in onCreate and sent unchanged with every enquiry.
     */
    private int retailerId;
    private String loginToken = "";

    private void onCloseClicked(View v) { finish(); }

    private void onSubmitClicked(View v) { submitEnquiry(); }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cibil_check);

        // Integer.parseInt throws on null or non-numeric text, and that exception is what sends
        // control to the int reader, so either stored form yields the id.
        SharedPreferences prefs = PrefStore.getPrefs(this);
        // Parse the stored shop id as text first, falling back to the int reader.
        try { retailerId = Integer.parseInt(PrefStore.readString(prefs, PrefStore.shopIdKey)); }
        catch (Throwable ignored) { retailerId = PrefStore.readInt(prefs, PrefStore.shopIdKey); }
        // The stored login token is sent with each soft pull.
        loginToken = PrefStore.readString(prefs, PrefStore.loginTokenKey);

        findViewById(R.id.btnClose).setOnClickListener(this::onCloseClicked);
        findViewById(R.id.btnSubmit).setOnClickListener(this::onSubmitClicked);

    }

    /**
     * Returns trimmed text, or an empty string when the view is not found or its text is null, so
     * validation treats both cases as empty input.
     */
    private String inputText(int id) {
        EditText e = findViewById(id);
        return (e == null || e.getText() == null) ? "" : e.getText().toString().trim();
    }

    /**
     * Converts dp to pixels using the screen density, rounded; at density 2.0, dp(20) gives 40
     * pixels, and at 2.625, dp(10) gives 26.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    private void submitEnquiry() {
        // The PAN is upper-cased before the check, so "abcde1234f" passes as "ABCDE1234F".
        String pan = inputText(R.id.etPan).toUpperCase();
        String mobile = inputText(R.id.etMobile);
        String name = inputText(R.id.etName);
        boolean consent = ((android.widget.CheckBox) findViewById(R.id.cbConsent)).isChecked();

        // Checks stop at the first failure with a toast and send nothing. The PAN needs five
        // letters, four digits and a letter; the mobile needs ten digits starting with 6 to 9; the
        // name needs at least two characters after trimming; and the consent box must be ticked.
        if (!pan.matches("^[A-Z]{5}\\d{4}[A-Z]$")) { BrandUi.toast(this, "Enter a valid PAN (ABCDE1234F)"); return; }
        if (!mobile.matches("^[6-9]\\d{9}$"))      { BrandUi.toast(this, "Enter a valid 10-digit mobile"); return; }
        if (name.length() < 2)                     { BrandUi.toast(this, "Enter the customer name"); return; }
        if (!consent)                              { BrandUi.toast(this, "Customer consent is required"); return; }

        // Hide the keyboard before the network call.
        try {
            // The keyboard is hidden only when a view has focus, and any failure here is swallowed
            // so it cannot block the request.
            android.view.inputmethod.InputMethodManager imm =
                    (android.view.inputmethod.InputMethodManager)
                            getSystemService(INPUT_METHOD_SERVICE);
            View focused = getCurrentFocus();
            if (imm != null && focused != null) imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        } catch (Throwable ignored) {}

        final ProgressBar progress = findViewById(R.id.progress);
        final Button submitBtn = findViewById(R.id.btnSubmit);
        final View resultCard = findViewById(R.id.resultCard);
        // The previous result is hidden and the button disabled until a callback runs, which stops
        // a second enquiry while one is pending.
        resultCard.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);
        submitBtn.setEnabled(false);

        // Consent is sent as the literal true, since this point is reached only with the box
        // ticked.
        Retrofit_Client.getInstance().getApi()
                .cibilSoftPull(pan, mobile, name, true, retailerId, loginToken)
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        progress.setVisibility(View.GONE);
                        submitBtn.setEnabled(true);
                        BrandUi.error(CibilCheckActivity.this, "Network error — try again");
                    }

                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        progress.setVisibility(View.GONE);
                        submitBtn.setEnabled(true);
                        JsonObject res = response.body();
                        // The reply counts as a success only when the body exists and its ok field
                        // reads as true; a null body, which Retrofit gives for a non-2xx status,
                        // or a missing ok is a failure.
                        boolean ok = res != null && res.has("ok") && res.get("ok").getAsBoolean();
                        if (!ok) {
                            // The server message is shown only when it is a JSON primitive;
                            // otherwise a fixed text is used.
                            String msg = (res != null && res.has("message")
                                    && res.get("message").isJsonPrimitive())
                                    ? res.get("message").getAsString() : "Could not fetch CIBIL";
                            BrandUi.error(CibilCheckActivity.this, msg);
                            return;
                        }
                        // A successful reply without a report object still shows the card, holding
                        // showReport's no-report message.
                        JsonObject report = (res != null && res.has("report")
                                && res.get("report").isJsonObject())
                                ? res.getAsJsonObject("report") : null;
                        showReport(report);
                        resultCard.setVisibility(View.VISIBLE);
                    }
                });
    }

    // ---------------- report rendering ----------------

    private void showReport(@Nullable JsonObject report) {
        TextView score = findViewById(R.id.tvScore);
        TextView scoreLabel = findViewById(R.id.tvScoreLabel);
        TextView band = findViewById(R.id.tvBand);
        LinearLayout detail = findViewById(R.id.reportDetailContainer);
        // Rows from any earlier report are cleared so that repeated enquiries do not stack.
        detail.removeAllViews();

        if (report == null) {
            score.setVisibility(View.GONE);
            scoreLabel.setVisibility(View.GONE);
            band.setVisibility(View.GONE);
            detail.addView(createMessageView("Enquiry completed, but no report was returned."));
            return;
        }

        // A missing, null or non-numeric score becomes 0, which fails the 300 test below and hides
        // the score and its label; for example a score of 742 is shown, while "NA" hides it.
        int scoreValue = jsonInt(report, "score", 0);
        String bandName = jsonString(report, "band");
        if (scoreValue >= 300) {
            score.setText(String.valueOf(scoreValue));
            score.setVisibility(View.VISIBLE);
            scoreLabel.setVisibility(View.VISIBLE);
        } else {
            score.setVisibility(View.GONE);
            scoreLabel.setVisibility(View.GONE);
        }
        // A band is shown only when it is present and not "NA". Its name picks one of four fill
        // colours, and any name other than Excellent, Good or Fair, such as "Poor", takes the last
        // one.
        if (!bandName.isEmpty() && !"NA".equals(bandName)) {
            band.setText(bandName);
            int color = "Excellent".equals(bandName) ? 0xFF067647
                    : "Good".equals(bandName) ? 0xFF1E88E5
                    : "Fair".equals(bandName) ? 0xFFF59E0B : 0xFFDC2626;
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(color);
            bg.setCornerRadius(dp(20));
            band.setBackground(bg);
            band.setVisibility(View.VISIBLE);
        } else {
            band.setVisibility(View.GONE);
        }

        // Summary
        JsonObject summary = (report.has("summary") && report.get("summary").isJsonObject())
                ? report.getAsJsonObject("summary") : null;
        // addDetailRow skips empty values, so absent summary fields produce no row. The percent
        // fields get a % suffix only when non-empty, so "92" shows as "92%".
        if (summary != null) {
            detail.addView(createSectionHeader("Credit summary"));
            addDetailRow(detail, "On-time payments", withPercent(jsonString(summary, "onTimePayments")));
            addDetailRow(detail, "Card utilisation", withPercent(jsonString(summary, "cardUtilization")));
            addDetailRow(detail, "Credit mix", withPercent(jsonString(summary, "creditMix")));
            addDetailRow(detail, "Total accounts", jsonString(summary, "totalAccounts"));
            addDetailRow(detail, "Enquiries", jsonString(summary, "enquiries"));
            // Checked here because the months suffix would otherwise turn an empty value into a
            // non-empty " months" row.
            String oldestAccountMonths = jsonString(summary, "oldestAccountMonths");
            if (!oldestAccountMonths.isEmpty()) {
                addDetailRow(detail, "Oldest account", oldestAccountMonths + " months");
            }
        }

        // Accounts
        JsonArray accounts = (report.has("accounts") && report.get("accounts").isJsonArray())
                ? report.getAsJsonArray("accounts") : null;
        // Each account becomes a rounded card with a bold line of lender and type and a grey line
        // built from the non-empty balance, open, status and opened values.
        if (accounts != null && accounts.size() > 0) {
            detail.addView(createSectionHeader("Accounts (" + accounts.size() + ")"));
            for (int i = 0; i < accounts.size(); i++) {
                JsonObject account = accounts.get(i).getAsJsonObject();
                String lender = jsonString(account, "lender");
                String type = jsonString(account, "type");
                String balance = jsonString(account, "balance");
                String status = jsonString(account, "status");
                String open = jsonString(account, "open");
                String openedMonth = jsonString(account, "opened");
                LinearLayout row = new LinearLayout(this);
                row.setOrientation(LinearLayout.VERTICAL);
                row.setPadding(dp(12), dp(10), dp(12), dp(10));
                GradientDrawable rowBg = new GradientDrawable();
                rowBg.setColor(0x11FFFFFF);
                rowBg.setCornerRadius(dp(10));
                row.setBackground(rowBg);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.topMargin = dp(8);
                row.setLayoutParams(lp);
                TextView top = new TextView(this);
                // An empty lender shows as a dash, and the type is appended only when present.
                top.setText((lender.isEmpty() ? "—" : lender)
                        + (type.isEmpty() ? "" : "  ·  " + type));
                top.setTextColor(0xFFECEFF4);
                top.setTextSize(14f);
                top.setTypeface(top.getTypeface(), android.graphics.Typeface.BOLD);
                TextView sub = new TextView(this);
                StringBuilder subText = new StringBuilder();
                // Each part after the first gets a separator, so a balance of 5000 with status
                // Active and no open or opened value reads "Balance ₹5000  ·  Active".
                if (!balance.isEmpty()) subText.append("Balance ₹").append(balance);
                if (!open.isEmpty()) subText.append(subText.length() > 0 ? "  ·  " : "").append(open);
                if (!status.isEmpty()) subText.append(subText.length() > 0 ? "  ·  " : "").append(status);
                if (!openedMonth.isEmpty()) subText.append(subText.length() > 0 ? "  ·  " : "").append("since ").append(openedMonth);
                sub.setText(subText.toString());
                sub.setTextColor(0xFF9AA5BD);
                sub.setTextSize(12f);
                sub.setPadding(0, dp(3), 0, 0);
                row.addView(top);
                row.addView(sub);
                detail.addView(row);
            }
        }

        // Enquiries
        JsonArray enquiries = (report.has("enquiries") && report.get("enquiries").isJsonArray())
                ? report.getAsJsonArray("enquiries") : null;
        if (enquiries != null && enquiries.size() > 0) {
            detail.addView(createSectionHeader("Recent enquiries (" + enquiries.size() + ")"));
            // The header counts every enquiry, but only the first eight are listed; with 12
            // enquiries the header reads "Recent enquiries (12)" and eight rows follow.
            int max = Math.min(enquiries.size(), 8);
            for (int i = 0; i < max; i++) {
                JsonObject enquiry = enquiries.get(i).getAsJsonObject();
                String who = jsonString(enquiry, "name");
                String when = jsonString(enquiry, "date");
                String amt = jsonString(enquiry, "amount");
                String type = jsonString(enquiry, "type");
                // Empty parts are left out and a missing name shows as a dash; name "Bank" and
                // type "PL" with no amount or date give "Bank · PL".
                String line = (who.isEmpty() ? "—" : who)
                        + (type.isEmpty() ? "" : " · " + type)
                        + (amt.isEmpty() ? "" : " · ₹" + amt)
                        + (when.isEmpty() ? "" : "  " + when);
                TextView row = new TextView(this);
                row.setText(line);
                row.setTextColor(0xFF9AA5BD);
                row.setTextSize(12f);
                row.setPadding(0, dp(5), 0, 0);
                detail.addView(row);
            }
        }
    }

    private TextView createSectionHeader(String title) {
        TextView header = new TextView(this);
        header.setText(title);
        header.setTextColor(0xFFECEFF4);
        header.setTextSize(14f);
        header.setTypeface(header.getTypeface(), android.graphics.Typeface.BOLD);
        header.setPadding(0, dp(16), 0, dp(4));
        return header;
    }

    private TextView createMessageView(String message) {
        TextView row = new TextView(this);
        row.setText(message);
        row.setTextColor(0xFF9AA5BD);
        row.setTextSize(13f);
        return row;
    }

    /**
     * Trims the value and appends a percent sign, returning empty for null or blank input so that
     * addDetailRow drops the row.
     */
    private static String withPercent(String value) {
        return (value == null || value.trim().isEmpty()) ? "" : value.trim() + "%";
    }

    /**
     * Adds a label-value row only when the value is non-blank; the label takes the spare width
     * through weight 1, which pushes the value to the right edge.
     */
    private void addDetailRow(LinearLayout parent, String label, String value) {
        if (value == null || value.trim().isEmpty()) return;
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(0, dp(4), 0, dp(4));
        TextView labelView = new TextView(this);
        labelView.setText(label);
        labelView.setTextColor(0xFF9AA5BD);
        labelView.setTextSize(13f);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        labelView.setLayoutParams(labelParams);
        TextView valueView = new TextView(this);
        valueView.setText(value);
        valueView.setTextColor(0xFFECEFF4);
        valueView.setTextSize(13f);
        valueView.setTypeface(valueView.getTypeface(), android.graphics.Typeface.BOLD);
        row.addView(labelView);
        row.addView(valueView);
        parent.addView(row);
    }

    /**
     * Returns fallback when the key is absent, JSON null, or not convertible to an int, such as "NA".
     */
    private static int jsonInt(JsonObject json, String key, int fallback) {
        try { return json != null && json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsInt() : fallback; }
        catch (Throwable t) { return fallback; }
    }

    /**
     * Returns an empty string for a null object, an absent key or JSON null. It also returns empty
     * when Gson cannot read the value as a string, such as a nested object, because the exception
     * is caught.
     */
    private static String jsonString(JsonObject json, String key) {
        try { return json != null && json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : ""; }
        catch (Throwable t) { return ""; }
    }
}
