/*
 * Shows one locked device with its customer and loan, and sends control, customer and loan
 * requests for it to the server. onCreate reads the login token and shop id from preferences and
 * the device row from the intent, builds the header and three tab containers, then starts two
 * independent requests. fetchDeviceInfo refreshes the status and customer fields, and loadEmiPlan
 * fills the Installments tab. Every request starts from baseParams and branches on isIos, which
 * picks the endpoint and parameter names for the "ios" surface or the default "dlc" one. Render
 * methods rebuild their container from the fields each time, so callbacks change fields first and
 * re-render after.
 */
package com.fendeno.emilocker.retailer.ui.activities;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.fendeno.emilocker.coreui.BrandUi;
import com.fendeno.emilocker.coreui.PremiumDialog;
import com.fendeno.emilocker.retailer.R;
import com.fendeno.emilocker.retailer.data.api.Retrofit_Client;
import com.fendeno.emilocker.retailer.data.models.AllUserModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.prefs.PrefStore;

import app.support.ui.ActivityHelper;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class ExtlockDetailActivity extends AppCompatActivity {

    // Action codes for the Android/DLC device action endpoint.
    private static final String LOCK_ACTION = "3";
    /**
     * The "ios" surface sends the words LOCK and UNLOCK instead of these codes; see lockDevice and
     * unlockDevice.
     */
    private static final String UNLOCK_ACTION = "4";

    /**
     * Bound in onCreate from the layout. Each render method clears and refills exactly one of
     * these containers.
     */
    private LinearLayout summaryContainer;
    private LinearLayout tabContainer;
    private LinearLayout detailsContainer;
    private LinearLayout scheduleContainer;
    private LinearLayout controlsContainer;
    /**
     * Filled by buildTabs in the order Details, Installments, Controls. selectTab relies on list
     * index i matching container index i, for i from 0 to 2.
     */
    private final List<TextView> tabViews = new ArrayList<>();
    private String loginToken;
    /**
     * shopId and loginToken are read once in onCreate and are sent with every request through
     * baseParams.
     */
    private int shopId;
    /**
     * Resolved by resource name at runtime, so a build without a ds_primary colour still gets the
     * fixed fallback value.
     */
    private int themeColor;
    private AllUserModel device;  // device row passed in the intent
    /**
     * Never null or empty after onCreate, because a missing value becomes "dlc". It is sent as the
     * "surface" parameter on info, plan, customer, loan and payment requests.
     */
    private String surface;
    /**
     * True only when surface equals "ios", ignoring case. Every other value, including "dlc",
     * takes the Android branches.
     */
    private boolean isIos;
    private String regNum;
    /**
     * Raw status text from the intent, replaced by fetchDeviceInfo and shown through
     * makeStatusChip and the Status row.
     */
    private String extStatus;
    /**
     * Package-private so that CustomerUpdateCallback can write the saved values before it asks for
     * a re-render.
     */
    String customerName;
    String customerMobile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.emi_extlock_detail);

        SharedPreferences sp = getSharedPreferences(PrefStore.prefsFileName, MODE_PRIVATE);
        loginToken = PrefStore.readString(sp, PrefStore.loginTokenKey);
        shopId = PrefStore.readInt(sp, PrefStore.shopIdKey);
        // getIdentifier returns 0 when no colour resource with this name exists, which selects the
        // fallback on the next line.
        int brand = getResources().getIdentifier("ds_primary", "color", getPackageName());
        themeColor = brand != 0 ? getResources().getColor(brand) : 0xFF2563EB;

        // The intent must carry the device row as a Serializable under "userData". Without it the
        // screen shows an error and closes before any view is bound, because every later step
        // dereferences device.
        device = (AllUserModel) getIntent().getSerializableExtra("userData");
        if (device == null) {
            BrandUi.error(this, "Device not found");
            finish();
            return;
        }
        surface = device.getExtSurface();
        // A null or empty surface is treated as "dlc", so isIos is false and the Android endpoints
        // are used.
        if (surface == null || surface.isEmpty()) surface = "dlc";
        isIos = "ios".equalsIgnoreCase(surface);
        regNum = device.getRegNum();
        customerName = device.getName();
        customerMobile = device.getMobile();
        extStatus = device.getExtStatus();

        // These lookups must happen before the render calls below, which call removeAllViews on
        // the containers without null checks. The optional toolbar views further down are
        // null-checked.
        summaryContainer = findViewById(R.id.summaryContainer);
        tabContainer = findViewById(R.id.tabContainer);
        detailsContainer = findViewById(R.id.detailsContainer);
        scheduleContainer = findViewById(R.id.scheduleContainer);
        controlsContainer = findViewById(R.id.controlsContainer);

        TextView tvToolbarTitle = findViewById(R.id.tvToolbarTitle);
        if (tvToolbarTitle != null) {
            tvToolbarTitle.setText(isIos ? "iPhone device" : "DLC device");
        }

        View btnBack = findViewById(R.id.btnBack);
        if (btnBack != null) btnBack.setOnClickListener(this::closeScreen);

        View btnHelp = findViewById(R.id.btnHelp);
        if (btnHelp != null) btnHelp.setOnClickListener(this::openHelp);

        ActivityHelper.applyNavigationTheme(this, R.id.emiExtlockDetailRoot);
        ActivityHelper.applyWindowInsets(this);

        // The order matters. renderHeader and showLoading fill the containers from intent data,
        // and selectTab(0) needs tabViews from buildTabs to style the active tab and show only
        // Details.
        renderHeader();
        buildTabs();
        showLoading();
        selectTab(0);

        // The two requests run at the same time. Each callback redraws only its own containers, so
        // either may return first.
        fetchDeviceInfo();
        loadEmiPlan();
    }

    private void closeScreen(View v) {
        finish();
    }

    private void openHelp(View v) {
        ActivityHelper.openDashboard(this);
    }

    private void onEditCustomerClick(View v) {
        showEditCustomerDialog();
    }

    private void onAddLoanClick(View v) {
        showAddLoanDialog();
    }

    private void onRecordPaymentClick(View v) {
        showPayEmiDialog();
    }

    /**
     * The view argument is ignored; only the index captured in buildTabs decides which tab is
     * shown.
     */
    private void onTabClicked(int index, View v) {
        selectTab(index);
    }

    private void lockDevice() {
        // The "ios" endpoint takes the words LOCK and UNLOCK, while the Android one takes the
        // numeric codes defined above.
        sendDeviceAction(isIos ? "LOCK" : LOCK_ACTION);
    }

    private void unlockDevice() {
        sendDeviceAction(isIos ? "UNLOCK" : UNLOCK_ACTION);
    }

    private void sendReminder() {
        // Reached only on the Android path, because renderControlsTab adds this button only when
        // isIos is false. sendDeviceAction adds a title and message for code "1".
        sendDeviceAction("1"); // REMINDER
    }

    /**
     * The dialog is dismissed before the request starts. refreshingCallback reports the outcome
     * with a message and then refetches device info.
     */
    private void onRestrictApps(PremiumDialog dialog) {
        dialog.dismiss();
        setAppLock(true);
    }

    private void onReleaseApps(PremiumDialog dialog) {
        dialog.dismiss();
        setAppLock(false);
    }

    /* --------------------------------------------------------------------- */
    /*  HEADER                                                                */
    /* --------------------------------------------------------------------- */

    final void renderHeader() {
        // Clears and rebuilds the whole header on each call, so it can be called again after any
        // field change without duplicating views.
        summaryContainer.removeAllViews();
        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.VERTICAL);
        header.setBackgroundColor(Color.WHITE);
        int p = dpToPx(16);
        header.setPadding(p, dpToPx(12), p, dpToPx(14));

        TextView badge = new TextView(this);
        badge.setText(isIos ? "iPhone" : "DLC (Android)");
        badge.setTextSize(10.5f);
        badge.setTypeface(badge.getTypeface(), android.graphics.Typeface.BOLD);
        badge.setTextColor(isIos ? 0xFF0F172A : themeColor);
        // On the Android surface the background keeps the theme colour's RGB with its alpha
        // replaced by 0x18; for example, 0xFF2563EB becomes 0x182563EB. A 999 dp radius is larger
        // than any badge height, so the ends are fully rounded.
        badge.setBackground(roundedBackground(isIos ? 0x14000000 : (themeColor & 0x00FFFFFF) | 0x18000000, 999));
        badge.setPadding(dpToPx(9), dpToPx(3), dpToPx(9), dpToPx(3));
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout badgeRow = new LinearLayout(this);
        badgeRow.addView(badge, bp);
        header.addView(badgeRow);

        TextView name = new TextView(this);
        // A null, empty or whitespace-only name shows a dash.
        name.setText(customerName != null && !customerName.trim().isEmpty() ? customerName : "—");
        name.setTextColor(0xFF0F172A);
        name.setTextSize(19f);
        name.setTypeface(name.getTypeface(), android.graphics.Typeface.BOLD);
        name.setPadding(0, dpToPx(8), 0, 0);
        header.addView(name);

        LinearLayout sub = new LinearLayout(this);
        sub.setOrientation(LinearLayout.HORIZONTAL);
        sub.setGravity(Gravity.CENTER_VERTICAL);
        sub.setPadding(0, dpToPx(4), 0, 0);
        TextView meta = new TextView(this);
        // For example, regNum "R1" and mobile "12345" give "Reg R1  ·  12345". A blank mobile, or
        // the text "null", drops both the separator and the number, and a null regNum shows as
        // "Reg ".
        meta.setText("Reg " + orEmpty(regNum) + (isBlank(customerMobile) ? "" : "  ·  " + customerMobile));
        meta.setTextColor(0xFF94A3B8);
        meta.setTextSize(12.5f);
        // Zero width with weight 1 lets the meta text take all spare width, which pushes the
        // status chip to the right end.
        LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(0,
            LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        sub.addView(meta, mp);
        sub.addView(makeStatusChip(extStatus));
        header.addView(sub);

        summaryContainer.addView(header);
    }

    private TextView makeStatusChip(String status) {
        // The status is upper-cased once, so the substring tests and the chip text are
        // case-insensitive. A null status becomes empty.
        String s = status == null ? "" : status.toUpperCase();
        // "LOCKED" counts as locked, but "UNLOCKED" does not because of the UNLOCK test. Any text
        // containing UNREG or UNINSTALL also counts as locked. "UNLOCK_PENDING" is therefore
        // pending, not locked. Locked takes priority over pending, and anything else, including
        // empty, gets the third colour pair.
        boolean locked = (s.contains("LOCK") && !s.contains("UNLOCK")) || s.contains("UNREG") || s.contains("UNINSTALL");
        boolean pending = s.contains("PENDING");
        int bg = locked ? 0xFFFEE2E2 : (pending ? 0xFFFEF3C7 : 0xFFDCFCE7);
        int fg = locked ? 0xFFB91C1C : (pending ? 0xFF92400E : 0xFF15803D);
        TextView chip = new TextView(this);
        // An empty status shows a dash, but it still gets the third colour pair.
        chip.setText(s.isEmpty() ? "—" : s);
        chip.setTextSize(11f);
        chip.setTypeface(chip.getTypeface(), android.graphics.Typeface.BOLD);
        chip.setTextColor(fg);
        chip.setBackground(roundedBackground(bg, 999));
        chip.setPadding(dpToPx(10), dpToPx(5), dpToPx(10), dpToPx(5));
        return chip;
    }

    /* --------------------------------------------------------------------- */
    /*  TABS                                                                  */
    /* --------------------------------------------------------------------- */

    private void buildTabs() {
        // Both the views and tabViews are cleared, so a rebuild keeps list indexes 0 to 2 aligned
        // with the three containers.
        tabContainer.removeAllViews();
        tabViews.clear();
        LinearLayout pill = new LinearLayout(this);
        pill.setOrientation(LinearLayout.HORIZONTAL);
        pill.setBackground(roundedBackground(0xFFE2E8F0, 999));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        int m = dpToPx(14);
        lp.setMargins(m, dpToPx(10), m, dpToPx(8));
        pill.setLayoutParams(lp);
        int inset = dpToPx(3);
        pill.setPadding(inset, inset, inset, inset);

        String[] names = {"Details", "Installments", "Controls"};
        // The loop bound 3 must match names.length and the three containers that selectTab
        // toggles.
        for (int i = 0; i < 3; i++) {
            TextView tv = new TextView(this);
            tv.setText(names[i]);
            tv.setGravity(Gravity.CENTER);
            tv.setTextSize(13f);
            tv.setPadding(dpToPx(6), dpToPx(9), dpToPx(6), dpToPx(9));
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            tv.setLayoutParams(p);
            // Copied to a final local so that each listener captures its own index rather than the
            // loop variable.
            final int idx = i;
            tv.setOnClickListener(cv -> onTabClicked(idx, cv));
            pill.addView(tv);
            tabViews.add(tv);
        }
        tabContainer.addView(pill);
    }

    private void selectTab(int index) {
        // An index outside 0 to 2 hides all three containers and styles no tab as active.
        setVisible(detailsContainer, index == 0);
        setVisible(scheduleContainer, index == 1);
        setVisible(controlsContainer, index == 2);
        for (int i = 0; i < tabViews.size(); i++) {
            TextView tv = tabViews.get(i);
            boolean active = i == index;
            // Inactive tabs lose their background, so the grey pill behind them shows through.
            // Only the active tab gets the white rounded chip.
            tv.setBackground(active ? roundedBackground(Color.WHITE, 999) : null);
            tv.setTextColor(active ? themeColor : 0xFF475569);
            tv.setTypeface(null, active ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
        }
    }

    private void setVisible(View v, boolean show) {
        if (v != null) v.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /* --------------------------------------------------------------------- */
    /*  LOADING                                                               */
    /* --------------------------------------------------------------------- */

    private void showLoading() {
        // Details and controls can render at once from intent data. Only the schedule needs the
        // network, so it alone gets a placeholder until loadEmiPlan's callback replaces it.
        renderDetailsTab();
        renderControlsTab();
        scheduleContainer.removeAllViews();
        scheduleContainer.addView(makeMessageText("Loading loan details…"));
    }

    /* --------------------------------------------------------------------- */
    /*  TAB 0 — DETAILS                                                       */
    /* --------------------------------------------------------------------- */

    final void renderDetailsTab() {
        // Rebuilt from the current fields, and called again by fetchDeviceInfo and
        // CustomerUpdateCallback. The device and loan rows read the intent's device row, which no
        // request here updates, so only the name, mobile and status can change after the first
        // load.
        detailsContainer.removeAllViews();

        LinearLayout customer = makeSection("Customer");
        customer.addView(makeInfoRow("Name", customerName));
        customer.addView(makeInfoRow("Mobile", customerMobile));
        Button editBtn = makeButton("Edit customer", themeColor, Color.WHITE);
        editBtn.setOnClickListener(v -> onEditCustomerClick(v));
        customer.addView(makeSpacer(8));
        customer.addView(editBtn);
        detailsContainer.addView(customer);

        LinearLayout dev = makeSection("Device");
        dev.addView(makeInfoRow("Type", isIos ? "iPhone (Apple MDM)" : "DLC (Android)"));
        dev.addView(makeInfoRow("Registration", regNum));
        dev.addView(makeInfoRow("IMEI 1", device.getImei()));
        dev.addView(makeInfoRow("IMEI 2", device.getImei2()));
        dev.addView(makeInfoRow("Serial", device.getSerialNo()));
        dev.addView(makeInfoRow("Status", extStatus));
        detailsContainer.addView(dev);

        LinearLayout loan = makeSection("Loan");
        // formatAmount does not parse the amount and only adds the rupee sign. A blank value
        // becomes a dash before makeInfoRow sees it.
        loan.addView(makeInfoRow("Financed", formatAmount(device.getMobileAmount())));
        loan.addView(makeInfoRow("Down payment", formatAmount(device.getDownPayment())));
        loan.addView(makeInfoRow("EMI amount", formatAmount(device.getEmiAmount())));
        // Tenure is shown as stored, without a currency sign. A blank value, or the text "null",
        // shows a dash.
        loan.addView(makeInfoRow("Tenure", isBlank(device.getEmiDuration()) ? "—" : device.getEmiDuration()));
        loan.addView(makeInfoRow("Paid", formatAmount(device.getAmountPaid())));
        Button addLoanBtn = makeButton("Add / edit loan", themeColor, Color.WHITE);
        addLoanBtn.setOnClickListener(v -> onAddLoanClick(v));
        loan.addView(makeSpacer(8));
        loan.addView(addLoanBtn);
        detailsContainer.addView(loan);
    }

    /* --------------------------------------------------------------------- */
    /*  TAB 1 — INSTALLMENTS                                                  */
    /* --------------------------------------------------------------------- */

    private void renderScheduleTab(JsonArray schedule) {
        // Receives null after a network failure and extractSchedule's result otherwise. A null or
        // empty array shows the empty-state message, but the loan summary still renders.
        scheduleContainer.removeAllViews();

        // Summary derived from the device's reported loan totals.
        double financed = parseAmount(device.getMobileAmount());
        double each = parseAmount(device.getEmiAmount());
        double paid = parseAmount(device.getAmountPaid());
        // Example: financed "50,000" parses to 50000 and paid 12500, giving outstanding 37500 and
        // progress round(25.0) = 25. Overpayment clamps outstanding at 0, and a financed amount of
        // 0 gives progress 0 rather than dividing by zero.
        double outstanding = Math.max(0, financed - paid);
        int progress = financed > 0 ? (int) Math.round(paid / financed * 100) : 0;
        // Clamping to the range 0 to 100 covers paid above financed, for example 60000 of 50000
        // giving 120, and negative parsed amounts.
        if (progress < 0) progress = 0; if (progress > 100) progress = 100;

        LinearLayout summary = makeSection("Loan summary");
        summary.addView(makeInfoRow("Total financed", formatRupees(financed)));
        summary.addView(makeInfoRow("Paid", formatRupees(paid)));
        summary.addView(makeInfoRow("Outstanding", formatRupees(outstanding)));
        summary.addView(makeInfoRow("Per installment", formatRupees(each)));
        summary.addView(makeInfoRow("Progress", progress + "%"));
        Button recordBtn = makeButton("Record payment", themeColor, Color.WHITE);
        recordBtn.setOnClickListener(v -> onRecordPaymentClick(v));
        summary.addView(makeSpacer(8));
        summary.addView(recordBtn);
        scheduleContainer.addView(summary);

        LinearLayout rows = makeSection("Schedule");
        if (schedule != null && schedule.size() != 0) {
            for (int i = 0; i < schedule.size(); i++) {
                // Precondition: each schedule element is a JSON object, because getAsJsonObject
                // throws for anything else.
                JsonObject row = schedule.get(i).getAsJsonObject();
                LinearLayout item = new LinearLayout(this);
                item.setOrientation(LinearLayout.HORIZONTAL);
                item.setPadding(0, dpToPx(6), 0, dpToPx(6));
                TextView left = new TextView(this);
                // Missing fields read as empty strings, so a row without emiNo shows "#" followed
                // by spaces and the date.
                left.setText("#" + readField(row, "emiNo") + "   " + readField(row, "dueDate"));
                left.setTextColor(0xFF334155);
                left.setTextSize(13f);
                left.setLayoutParams(new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
                TextView right = new TextView(this);
                String status = readField(row, "status");
                right.setText("₹" + readField(row, "emiAmount") + "  " + status);
                // Only a status equal to "PAID", in any case, gets the paid colour. Other statuses
                // use the default text colour.
                right.setTextColor("PAID".equalsIgnoreCase(status) ? 0xFF15803D : 0xFF334155);
                right.setTextSize(13f);
                right.setTypeface(right.getTypeface(), android.graphics.Typeface.BOLD);
                item.addView(left);
                item.addView(right);
                rows.addView(item);
            }
        } else {
            rows.addView(makeMessageText("No schedule yet. Add a loan from the Details tab."));
        }
        scheduleContainer.addView(rows);
    }

    /* --------------------------------------------------------------------- */
    /*  TAB 2 — CONTROLS                                                      */
    /* --------------------------------------------------------------------- */

    private void renderControlsTab() {
        // Lock, unlock and app lock appear for both surfaces. "ios" adds locate and uninstall, and
        // the Android surface adds reminder, temporary unlock and unregister. The set of buttons
        // is fixed when this method runs.
        controlsContainer.removeAllViews();
        LinearLayout section = makeSection("Device controls");
        section.addView(makeControlButton("🔒  Lock", () -> lockDevice()));
        section.addView(makeControlButton("🔓  Unlock", () -> unlockDevice()));
        section.addView(makeControlButton("📵  App lock", () -> showAppLockDialog()));
        if (isIos) {
            section.addView(makeControlButton("📍  Locate", () -> loadLocation()));
            section.addView(makeControlButton("🗑  Uninstall", () -> showUninstallDialog()));
        } else {
            section.addView(makeControlButton("🔔  Notify (reminder)", () -> sendReminder()));
            section.addView(makeControlButton("⏳  Temporary unlock", () -> showTempUnlockDialog()));
            section.addView(makeControlButton("🗑  Unregister", () -> showUninstallDialog()));
        }
        controlsContainer.addView(section);
    }

    private Button makeControlButton(String title, Runnable action) {
        Button b = new Button(this);
        b.setText(title);
        b.setAllCaps(false);
        b.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        b.setTextColor(0xFF0F172A);
        b.setTextSize(14.5f);
        // White fill with a 1 dp border and 12 dp corners, so that control buttons look different
        // from the filled action buttons.
        b.setBackground(strokedBackground(Color.WHITE, 0xFFE2E8F0, 12));
        // Removing the state list animator drops the default press elevation animation, so the
        // flat background is drawn as set.
        b.setStateListAnimator(null);
        b.setPadding(dpToPx(14), 0, dpToPx(14), 0);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(50));
        p.bottomMargin = dpToPx(10);
        b.setLayoutParams(p);
        b.setOnClickListener(v -> action.run());
        return b;
    }

    /* --------------------------------------------------------------------- */
    /*  DIALOGS                                                               */
    /* --------------------------------------------------------------------- */

    private void showAppLockDialog() {
        // Both choices dismiss the dialog before sending, through onRestrictApps and
        // onReleaseApps. Cancel passes a null action.
        PremiumDialog dialog = new PremiumDialog(this).icon("📵").title("App lock")
            .subtitle("Restrict the customer's apps, or release them.");
        dialog.choice("Restrict apps", null, () -> onRestrictApps(dialog));
        dialog.choice("Release apps", null, () -> onReleaseApps(dialog));
        dialog.secondary("Cancel", null).show();
    }

    private void showTempUnlockDialog() {
        PremiumDialog dialog = new PremiumDialog(this).icon("⏳").title("Temporary unlock")
            .subtitle("Grant a grace period. The device re-locks after the date below.");
        // The date is sent exactly as typed. submitTempUnlock only rejects an empty value.
        EditText dateInput = dialog.addInput("Extend until (YYYY-MM-DD)", InputType.TYPE_CLASS_TEXT);
        dialog.primary("Unlock temporarily", () -> submitTempUnlock(dateInput, dialog))
            .secondary("Cancel", null).show();
    }

    private void showUninstallDialog() {
        PremiumDialog dialog = new PremiumDialog(this).icon("🗑")
            .title(isIos ? "Uninstall device?" : "Unregister device?")
            .subtitle("Removes the device from the platform and clears its lock. The key is returned to your wallet.");
        String label = isIos ? "Uninstall" : "Unregister";
        // Nothing is sent until the user confirms. On success confirmUninstall's callback closes
        // this screen.
        dialog.primary(label, () -> confirmUninstall(dialog)).secondary("Cancel", null).show();
    }

    private void showEditCustomerDialog() {
        PremiumDialog dialog = new PremiumDialog(this).icon("✏️").title("Edit customer")
            .subtitle(isIos ? "Updates the mirror and the iPhone's MDM record." : "Updates the customer on this device.");
        EditText nameInput = dialog.addInput("Customer name", InputType.TYPE_CLASS_TEXT);
        EditText mobileInput = dialog.addPhoneInput("Customer mobile");
        // Prefilled with the current values, so saving without edits sends them again unchanged.
        if (customerName != null) {
            nameInput.setText(customerName);
        }
        if (customerMobile != null) {
            mobileInput.setText(customerMobile);
        }
        dialog.primary("Save", () -> submitCustomerUpdate(nameInput, mobileInput, dialog))
            .secondary("Cancel", null).show();
    }

    private void showAddLoanDialog() {
        PremiumDialog dialog = new PremiumDialog(this).icon("➕").title("Add loan")
            .subtitle("Creates the repayment schedule.");
        EditText loanNo = dialog.addInput("Loan number", InputType.TYPE_CLASS_TEXT);
        // Only the hint changes by surface. The value is always sent as financeTypeBank.
        EditText bank = dialog.addInput(isIos ? "Finance bank name" : "Bank ID", InputType.TYPE_CLASS_TEXT);
        EditText price = dialog.addInput("Product price", InputType.TYPE_CLASS_NUMBER);
        EditText downPayment = dialog.addInput("Down payment", InputType.TYPE_CLASS_NUMBER);
        EditText balance = dialog.addInput("Balance financed", InputType.TYPE_CLASS_NUMBER);
        EditText tenure = dialog.addInput("Tenure (installments)", InputType.TYPE_CLASS_NUMBER);
        EditText perMonth = dialog.addInput("Per-installment amount", InputType.TYPE_CLASS_NUMBER);
        EditText totalEmi = dialog.addInput("Total EMI amount", InputType.TYPE_CLASS_NUMBER);
        EditText interest = dialog.addInput("Interest rate %", InputType.TYPE_CLASS_NUMBER);
        EditText dueDate = dialog.addInput("First due date (YYYY-MM-DD)", InputType.TYPE_CLASS_TEXT);
        // The argument order differs from the on-screen field order: interest comes before
        // totalEmi and perMonth. It must match submitAddLoan's parameter list, not the dialog
        // layout.
        dialog.primary("Add",
                () -> submitAddLoan(loanNo, bank, price, downPayment, balance, tenure, interest, totalEmi, perMonth, dueDate, dialog))
            .secondary("Cancel", null).show();
    }

    private void showPayEmiDialog() {
        PremiumDialog dialog = new PremiumDialog(this).icon("💰").title("Pay EMI")
            .subtitle("Record a repayment.");
        // No field here is validated before sending; see submitPayment.
        EditText loanNo = dialog.addInput("Loan number", InputType.TYPE_CLASS_TEXT);
        EditText amount = dialog.addInput("Amount", InputType.TYPE_CLASS_NUMBER);
        EditText reference = dialog.addInput("Transaction reference", InputType.TYPE_CLASS_TEXT);
        dialog.primary("Pay", () -> submitPayment(loanNo, amount, reference, dialog))
            .secondary("Cancel", null).show();
    }

    /* --------------------------------------------------------------------- */
    /*  NETWORK                                                               */
    /* --------------------------------------------------------------------- */

    private void fetchDeviceInfo() {
        // Updates only the status, customer name and mobile, and only for keys that are present
        // and not JSON null. A partial reply keeps the other current values.
        Map<String, String> params = baseParams();
        params.put("surface", surface);
        params.put("reg_num", regNum);
        Retrofit_Client.getInstance().getApi().extlockSingle(params).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                // For a non-2xx reply Retrofit's body() is null. unwrapData passes the null
                // through, and the handler then returns without changes.
                JsonObject data = unwrapData((JsonObject) response.body());
                if (data == null) {
                    return;
                }
                if (data.has("status") && !data.get("status").isJsonNull()) {
                    extStatus = data.get("status").getAsString();
                }
                if (data.has("customer_name") && !data.get("customer_name").isJsonNull()) {
                    customerName = data.get("customer_name").getAsString();
                }
                if (data.has("customer_mobile") && !data.get("customer_mobile").isJsonNull()) {
                    customerMobile = data.get("customer_mobile").getAsString();
                }
                // The schedule and controls are not redrawn, because only the header and Details
                // tab show these three fields.
                renderHeader();
                renderDetailsTab();
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                // Keeps the values passed in the intent.
            }
        });
    }

    /**
     * Package-private so that AddLoanCallback and PayEmiCallback can reload the schedule after a
     * change. The device key is deviceRegNum for "ios" and deviceId otherwise, the same as in
     * submitAddLoan.
     */
    final void loadEmiPlan() {
        Map<String, String> params = baseParams();
        params.put("surface", surface);
        params.put(isIos ? "deviceRegNum" : "deviceId", regNum);
        Retrofit_Client.getInstance().getApi().extlockEmiPlan(params).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, Throwable t) {
                renderScheduleTab(null);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // A non-2xx reply has a null body, so it also reaches the empty-state schedule,
                // just like a network failure.
                renderScheduleTab(extractSchedule((JsonObject) response.body()));
            }
        });
    }

    /**
     * Offered only on the "ios" surface. The reply may use either latitude/longitude or lat/lng
     * keys.
     */
    private void loadLocation() {
        Map<String, String> params = baseParams();
        params.put("deviceRegNum", regNum);
        Retrofit_Client.getInstance().getApi().extlockIosLocation(params).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, Throwable t) {
                BrandUi.error(ExtlockDetailActivity.this, "Network error");
            }

            @Override
            public void onResponse(Call call, Response response) {
                JsonObject data = unwrapData((JsonObject) response.body());
                String lat = readField(data, "latitude");
                String lng = readField(data, "longitude");
                // The short keys are tried only when latitude is missing or empty. Both values
                // must then be non-empty to be shown; for example, lat "12.9" with an empty lng
                // shows the no-location message.
                if (lat.isEmpty()) {
                    lat = readField(data, "lat");
                    lng = readField(data, "lng");
                }
                if (!lat.isEmpty() && !lng.isEmpty()) {
                    BrandUi.alert(ExtlockDetailActivity.this, "Last location", lat + ", " + lng);
                    return;
                }
                BrandUi.alert(ExtlockDetailActivity.this, "Location", "No location reported yet.");
            }
        });
    }

    /**
     * The "ios" surface uses deviceRegNum and the ios action endpoint. The Android surface uses
     * deviceRegistrationNumber and the DLC endpoint. Both report through refreshingCallback, which
     * refetches device info on success.
     */
    private void sendDeviceAction(String action) {
        Map<String, String> params = baseParams();
        Call<JsonObject> call;
        if (isIos) {
            params.put("deviceRegNum", regNum);
            params.put("action", action);
            call = Retrofit_Client.getInstance().getApi().extlockIosAction(params);
        } else {
            params.put("deviceRegistrationNumber", regNum);
            params.put("action", action);
            // Code "1" is the reminder sent by sendReminder, and it is the only code that carries
            // a notification title and message.
            if ("1".equals(action)) {
                params.put("title", "EMI Payment Reminder");
                params.put("message", "Your EMI payment is due.");
            }
            call = Retrofit_Client.getInstance().getApi().extlockDlcAction(params);
        }
        call.enqueue(refreshingCallback("Done"));
    }

    /**
     * The flag is "1" to restrict and "0" to release. The key is named flag for "ios" and
     * applockFlag on the Android surface.
     */
    private void setAppLock(boolean restrict) {
        Map<String, String> params = baseParams();
        Call<JsonObject> call;
        if (isIos) {
            params.put("deviceRegNum", regNum);
            params.put("flag", restrict ? "1" : "0");
            call = Retrofit_Client.getInstance().getApi().extlockIosAppLock(params);
        } else {
            params.put("deviceRegistrationNumber", regNum);
            params.put("applockFlag", restrict ? "1" : "0");
            call = Retrofit_Client.getInstance().getApi().extlockDlcAppLock(params);
        }
        call.enqueue(refreshingCallback(restrict ? "Apps restricted" : "Apps released"));
    }

    /**
     * Only the empty case is checked here; the date's format and whether it is in the future are
     * left to the server. The dialog closes before the request, so the result shows without it.
     */
    private void submitTempUnlock(EditText dateInput, PremiumDialog dialog) {
        String date = dateInput.getText().toString().trim();
        if (date.isEmpty()) {
            BrandUi.error(this, "Enter a future date (YYYY-MM-DD)");
            return;
        }
        Map<String, String> params = baseParams();
        params.put("deviceRegistrationNumber", regNum);
        params.put("extendedDate", date);
        dialog.dismiss();
        Retrofit_Client.getInstance().getApi().extlockDlcTempUnlock(params).enqueue(refreshingCallback("Temporary unlock set"));
    }

    /**
     * The dialog closes first. closingCallback finishes the activity on success, because the
     * screen no longer has a device to show.
     */
    private void confirmUninstall(PremiumDialog dialog) {
        dialog.dismiss();
        Map<String, String> params = baseParams();
        if (isIos) {
            params.put("deviceRegNum", regNum);
            Retrofit_Client.getInstance().getApi().extlockIosUninstall(params)
                .enqueue(closingCallback(isIos ? "Uninstalled" : "Unregistered"));
        } else {
            params.put("deviceRegistrationNumber", regNum);
            Retrofit_Client.getInstance().getApi().extlockDlcUnregister(params).enqueue(closingCallback("Unregistered"));
        }
    }

    /**
     * An empty mobile skips validation and is sent as an empty string. A non-empty one must pass
     * isValidMobile, and the name is not checked. The busy state set below lasts until
     * CustomerUpdateCallback clears it.
     */
    private void submitCustomerUpdate(EditText nameInput, EditText mobileInput, PremiumDialog dialog) {
        String name = nameInput.getText().toString().trim();
        String mobile = mobileInput.getText().toString().trim();
        if (!mobile.isEmpty() && !PremiumDialog.isValidMobile(mobile)) {
            BrandUi.error(this, "Enter a valid 10-digit mobile number");
            return;
        }
        Map<String, String> params = baseParams();
        params.put("surface", surface);
        params.put("reg_num", regNum);
        params.put("customerName", name);
        params.put("customerMobile", mobile);
        dialog.setBusy(true);
        Retrofit_Client.getInstance().getApi().extlockUpdateCustomer(params)
            .enqueue(new CustomerUpdateCallback(this, dialog, name, mobile));
    }

    /**
     * No field is validated here, so empty inputs go out as empty strings and the server decides
     * what is acceptable. otherCharges is always "0" and tenureType is always "MONTHLY".
     */
    private void submitAddLoan(EditText loanNo, EditText bank, EditText price, EditText downPayment,
                               EditText balance, EditText tenure, EditText interest, EditText totalEmi,
                               EditText perMonth, EditText dueDate, PremiumDialog dialog) {
        Map<String, String> params = baseParams();
        params.put("surface", surface);
        params.put(isIos ? "deviceRegNum" : "deviceId", regNum);
        params.put("loanNo", loanNo.getText().toString().trim());
        params.put("financeTypeBank", bank.getText().toString().trim());
        params.put("productPrice", price.getText().toString().trim());
        params.put("downPayment", downPayment.getText().toString().trim());
        params.put("otherCharges", "0");
        params.put("balanceAmount", balance.getText().toString().trim());
        params.put("tenure", tenure.getText().toString().trim());
        params.put("tenureType", "MONTHLY");
        params.put("interestRate", interest.getText().toString().trim());
        params.put("totalEmiAmount", totalEmi.getText().toString().trim());
        params.put("perMonthEmi", perMonth.getText().toString().trim());
        params.put("dueDate", dueDate.getText().toString().trim());
        dialog.setBusy(true);
        Retrofit_Client.getInstance().getApi().extlockEmiAdd(params).enqueue(new AddLoanCallback(this, dialog));
    }

    /**
     * The Android surface sends no device key, only the loan number, while "ios" adds
     * deviceRegNum. PaymentMode is always "CASH".
     */
    private void submitPayment(EditText loanNo, EditText amount, EditText reference, PremiumDialog dialog) {
        Map<String, String> params = baseParams();
        params.put("surface", surface);
        if (isIos) {
            params.put("deviceRegNum", regNum);
        }
        params.put("loanNumber", loanNo.getText().toString().trim());
        params.put("amount", amount.getText().toString().trim());
        params.put("PaymentMode", "CASH");
        params.put("transactionReference", reference.getText().toString().trim());
        dialog.setBusy(true);
        Retrofit_Client.getInstance().getApi().extlockEmiPay(params).enqueue(new PayEmiCallback(this, dialog));
    }

    // On success shows the message and reloads the device info.
    private Callback refreshingCallback(String successMessage) {
        // Each action gets its own instance that carries its success message. A non-2xx reply
        // counts as a failure and shows the server message or "Failed".
        return new Callback() {
            @Override
            public void onFailure(Call call, Throwable t) {
                BrandUi.error(ExtlockDetailActivity.this, "Network error");
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (!response.isSuccessful()) {
                    BrandUi.error(ExtlockDetailActivity.this, parseErrorMessage(response, "Failed"));
                    return;
                }
                BrandUi.success(ExtlockDetailActivity.this, successMessage);
                // Refetches device info because actions such as lock or unlock change the status
                // that the chip and Details tab show.
                fetchDeviceInfo();
            }
        };
    }

    // On success shows the message and closes the screen.
    private Callback closingCallback(String successMessage) {
        return new Callback() {
            @Override
            public void onFailure(Call call, Throwable t) {
                BrandUi.error(ExtlockDetailActivity.this, "Network error");
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (!response.isSuccessful()) {
                    BrandUi.error(ExtlockDetailActivity.this, parseErrorMessage(response, "Failed"));
                    return;
                }
                BrandUi.success(ExtlockDetailActivity.this, successMessage);
                // Leaves the screen after a removal, with no refetch.
                finish();
            }
        };
    }

    /**
     * Package-private for the callback classes. The error body can be read only once, and it is
     * expected to be a JSON object with a "message" key. For example, {"message":"Invalid token"}
     * gives "Invalid token", while a plain-text body or any parse error gives the fallback.
     */
    final String parseErrorMessage(Response<?> response, String fallback) {
        try {
            if (response.errorBody() != null) {
                String body = response.errorBody().string();
                JsonObject json = JsonParser.parseString(body).getAsJsonObject();
                if (json.has("message")) {
                    return json.get("message").getAsString();
                }
            }
        } catch (Throwable ignored) {
        }
        return fallback;
    }

    /* --------------------------------------------------------------------- */
    /*  JSON helpers                                                          */
    /* --------------------------------------------------------------------- */

    // The schedule is either "data" itself or nested as "data.data".
    private static JsonArray extractSchedule(JsonObject body) {
        if (body == null) {
            return null;
        }
        try {
            // For example, {"data":[...]} and {"data":{"data":[...]}} both yield the array. Any
            // other shape, or a parse problem, yields null, which renders the empty state.
            if (body.has("data")) {
                JsonElement data = body.get("data");
                if (data.isJsonArray()) {
                    return data.getAsJsonArray();
                }
                if (data.isJsonObject() && data.getAsJsonObject().has("data") && data.getAsJsonObject().get("data").isJsonArray()) {
                    return data.getAsJsonObject().getAsJsonArray("data");
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    // Returns the "data" object when present, otherwise the body itself.
    private static JsonObject unwrapData(JsonObject body) {
        if (body == null) {
            return null;
        }
        try {
            // A "data" value that is an array, a primitive or JSON null is ignored and the whole
            // body is returned, so readField then looks up keys on the outer object.
            if (body.has("data") && body.get("data").isJsonObject()) {
                body = body.getAsJsonObject("data");
            }
        } catch (Throwable ignored) {
        }
        return body;
    }

    /**
     * Never returns null. Missing keys, JSON null and values that getAsString rejects, such as
     * objects or arrays, all become the empty string.
     */
    private static String readField(JsonObject json, String key) {
        String value = "";
        if (json != null) {
            try {
                if (json.has(key) && !json.get(key).isJsonNull()) {
                    value = json.get(key).getAsString();
                }
            } catch (Throwable ignored) {
            }
        }
        return value;
    }

    /* --------------------------------------------------------------------- */
    /*  UI helpers                                                            */
    /* --------------------------------------------------------------------- */

    private LinearLayout makeSection(String title) {
        // Returns the card with its upper-cased caption already added. Callers append their rows
        // below it and then add the card to a container.
        LinearLayout section = new LinearLayout(this);
        section.setOrientation(LinearLayout.VERTICAL);
        section.setBackground(roundedBackground(Color.WHITE, 14));
        int p = dpToPx(14);
        section.setPadding(p, dpToPx(12), p, dpToPx(14));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = dpToPx(12);
        section.setLayoutParams(lp);

        TextView tv = new TextView(this);
        tv.setText(title);
        tv.setTextColor(0xFF94A3B8);
        tv.setTextSize(11.5f);
        tv.setTypeface(tv.getTypeface(), android.graphics.Typeface.BOLD);
        tv.setAllCaps(true);
        tv.setPadding(0, 0, 0, dpToPx(8));
        section.addView(tv);
        return section;
    }

    private View makeSpacer(int dp) {
        View v = new View(this);
        v.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(dp)));
        return v;
    }

    /**
     * Label and value each get weight 1 at zero width, which splits the row in half. A null, blank
     * or "null" value shows a dash.
     */
    private View makeInfoRow(String label, String value) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(0, dpToPx(6), 0, dpToPx(6));

        TextView lbl = new TextView(this);
        lbl.setText(label);
        lbl.setTextColor(0xFF64748B);
        lbl.setTextSize(13f);
        lbl.setLayoutParams(new LinearLayout.LayoutParams(0,
            LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

        TextView val = new TextView(this);
        val.setText(isBlank(value) ? "—" : value);
        val.setTextColor(0xFF0F172A);
        val.setTextSize(14f);
        val.setTypeface(val.getTypeface(), android.graphics.Typeface.BOLD);
        val.setGravity(Gravity.END);
        val.setLayoutParams(new LinearLayout.LayoutParams(0,
            LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

        row.addView(lbl);
        row.addView(val);
        return row;
    }

    /**
     * Fixed 44 dp height and full width. The caller sets the click listener.
     */
    private Button makeButton(String title, int bg, int fg) {
        Button b = new Button(this);
        b.setText(title);
        b.setAllCaps(false);
        b.setTextColor(fg);
        b.setTextSize(14f);
        b.setTypeface(b.getTypeface(), android.graphics.Typeface.BOLD);
        b.setBackground(roundedBackground(bg, 12));
        b.setStateListAnimator(null);
        b.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(44)));
        return b;
    }

    private TextView makeMessageText(String text) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextColor(0xFF64748B);
        tv.setTextSize(13f);
        tv.setPadding(0, dpToPx(6), 0, dpToPx(6));
        return tv;
    }

    private static String formatAmount(String s) {
        // Adds the sign to the raw string without parsing it, so "1,200" shows as "₹1,200".
        return isBlank(s) ? "—" : "₹" + s;
    }

    private static String formatRupees(double value) {
        // Whole values drop the decimal part: 2500.0 shows "₹2500" and 2500.5 shows "₹2500.5".
        return "₹" + (value == Math.floor(value) ? String.valueOf((long) value) : String.valueOf(value));
    }

    // Strips everything but digits, '.' and '-' before parsing; 0 on failure.
    private static double parseAmount(String s) {
        double value = 0.0;
        if (s == null) {
            return 0.0;
        }
        try {
            // Example: "₹1,250.50" becomes "1250.50", which parses to 1250.5. An empty result, two
            // dots or a minus sign inside the number fails to parse and yields 0.
            value = Double.parseDouble(s.replaceAll("[^0-9.\\-]", ""));
        } catch (Throwable ignored) {
        }
        return value;
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    private int dpToPx(float dp) {
        // Rounded to whole pixels; for example, 16 dp at density 2.75 is 44 px.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    private GradientDrawable roundedBackground(int color, float radiusDp) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        // Corner radii use the unrounded float so small radii are not lost to rounding.
        d.setCornerRadius(dpToPxFloat(radiusDp));
        return d;
    }

    private GradientDrawable strokedBackground(int fill, int stroke, float radiusDp) {
        GradientDrawable d = roundedBackground(fill, radiusDp);
        d.setStroke(dpToPx(1), stroke);
        return d;
    }

    private float dpToPxFloat(float dp) {
        return dp * getResources().getDisplayMetrics().density;
    }

    /**
     * Builds a new map on each call, so keys added for one request never carry over to another. A
     * null token is sent as an empty string, and shopId is sent as decimal text.
     */
    private Map<String, String> baseParams() {
        Map<String, String> m = new HashMap<>();
        m.put("shop_id", String.valueOf(shopId));
        m.put("login_token", loginToken == null ? "" : loginToken);
        return m;
    }

    private static boolean isBlank(String s) {
        // The literal text "null", in any case and with surrounding spaces, counts as blank, so
        // such values show as a dash.
        return s == null || s.trim().isEmpty() || "null".equalsIgnoreCase(s.trim());
    }
}
