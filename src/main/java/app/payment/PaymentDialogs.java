/*
 * Builds two code-only Android dialogs for choosing and making a payment, laid out as a ScrollView
 * around a vertical LinearLayout with sizes converted through dp. showPaymentMethodDialog adds one
 * option card per enabled flag, and each card dismisses the dialog before running its Action.
 * showUpiQrDialog renders the upi URL as a QR bitmap on the calling thread, shows it only when
 * rendering succeeds, and always adds a button that opens an app chooser for the same URL. In both
 * methods the AlertDialog is created before the clickable views, so their listeners can capture
 * it, and it is shown only after every view has been added.
 */
package app.payment;

import com.google.zxing.MultiFormatWriter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.fendeno.emilocker.retailer.R;

/**
 * Payment-method chooser and UPI / QR payment dialogs. The QR is rendered
 * synchronously; if rendering fails the QR block is left out and the
 * "open UPI app" button stays usable.
 */
public abstract class PaymentDialogs {
    /** Callback run when a payment option is chosen. */
    public interface Action {
        /**
         * Takes no arguments and returns nothing, so any result must be handled inside the
         * callback.
         */
        void run();
    }

    /**
     * Delegates straight to the action; a null action throws NullPointerException when the card is
     * tapped, not when it is built.
     */
    private static void runAction(Action action) { action.run(); }

    /**
     * Dismisses first, so the action runs with the chooser already closed, even if the action then
     * throws.
     */
    private static void dismissThenRunUpi(androidx.appcompat.app.AlertDialog dlg, Action action) {
        dlg.dismiss();
        action.run();
    }

    /**
     * Same dismiss-then-run order as the UPI path, used for the card option.
     */
    private static void dismissThenRunCard(androidx.appcompat.app.AlertDialog dlg, Action action) {
        dlg.dismiss();
        action.run();
    }

    /**
     * Converts density-independent units to pixels and rounds to the nearest pixel, e.g. density
     * 2.625 and 230 gives 603.75, which becomes 604.
     */
    private static int dp(Context ctx, float value) {
        return Math.round(value * ctx.getResources().getDisplayMetrics().density);
    }

    /**
     * Renders data as a square QR code bitmap. Null on any failure — callers
     * must null-check.
     */
    private static android.graphics.Bitmap buildQrBitmap(String data, int size) {
        // Catches any Throwable, including encoding errors and failed bitmap allocation, so
        // callers get null instead of an exception.
        try {
            com.google.zxing.common.BitMatrix matrix = new MultiFormatWriter().encode(
                    data,
                    com.google.zxing.BarcodeFormat.QR_CODE, size, size);
            // RGB_565 has no alpha channel and uses two bytes per pixel, which is enough for pure
            // black and white.
            android.graphics.Bitmap bmp = android.graphics.Bitmap
                    .createBitmap(size, size, android.graphics.Bitmap.Config.RGB_565);
            // Copies one pixel per loop step on the calling thread, e.g. a 604-pixel side makes
            // 364,816 setPixel calls.
            for (int px = 0; px < size; px++) {
                for (int py = 0; py < size; py++) {
                    // Treats px as the column and py as the row; set modules become black and all
                    // others white.
                    bmp.setPixel(px, py, matrix.get(px, py) ? Color.BLACK : Color.WHITE);
                }
            }
            return bmp;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** Option card — filled with the brand colour when primary, outlined otherwise. */
    private static View makeOptionCard(Activity act, int brand, boolean primary,
            final String title, final String subtitle, final Action click) {
        LinearLayout card = new LinearLayout(act);
        card.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable bg = new GradientDrawable();
        // Uses the same rounded radius for the filled and the outlined style.
        bg.setCornerRadius((float) dp(act, 12));
        // A primary card is filled with the brand colour; any other card is white with a 1dp brand
        // outline.
        if (primary) {
            bg.setColor(brand);
        } else {
            bg.setColor(Color.WHITE);
            bg.setStroke(dp(act, 1), brand);
        }
        card.setBackground(bg);
        card.setPadding(dp(act, 16), dp(act, 12), dp(act, 16), dp(act, 12));
        // Spans the full width with a 10dp gap below, so stacked cards stay separated.
        LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        cardLp.bottomMargin = dp(act, 10);
        card.setLayoutParams(cardLp);

        TextView heading = new TextView(act);
        heading.setText(title);
        // getDimension already returns pixels, so the size is set in PX units to avoid scaling it
        // a second time.
        heading.setTextSize(TypedValue.COMPLEX_UNIT_PX, heading.getResources().getDimension(R.dimen.text_size_action));
        heading.setTypeface(heading.getTypeface(), Typeface.BOLD);
        heading.setTextColor(primary ? Color.WHITE : brand);
        TextView detail = new TextView(act);
        detail.setText(subtitle);
        detail.setTextSize(TypedValue.COMPLEX_UNIT_PX, detail.getResources().getDimension(R.dimen.text_size_caption));
        // The subtitle colour is chosen by primary, in the same way as the heading colour above.
        detail.setTextColor(primary ? -570425345 : -10193781);
        card.addView(heading);
        card.addView(detail);
        card.setOnClickListener(v -> runAction(click));
        return card;
    }

    /**
     * "Choose a payment method" dialog: a filled "Pay via UPI" card, an
     * outlined manual UPI / QR card and an outlined card / net-banking card,
     * each shown only when its flag is set.
     */
    public static void showPaymentMethodDialog(Activity act, int brand,
            String blurb, boolean hasCard, boolean hasUpi, boolean hasManual,
            final Action payCard, final Action payUpi, final Action payManual) {
        // The ScrollView holds the single body layout, so a long list of cards can scroll.
        ScrollView sv = new ScrollView(act);
        LinearLayout body = new LinearLayout(act);
        body.setOrientation(LinearLayout.VERTICAL);
        // The same horizontal padding is used on both sides.
        int px = dp(act, 20);
        body.setPadding(px, dp(act, 18), px, dp(act, 10));
        sv.addView(body);

        TextView head = new TextView(act);
        head.setText("Choose a payment method");
        head.setTextSize(TypedValue.COMPLEX_UNIT_PX, head.getResources().getDimension(R.dimen.text_size_heading));
        head.setTextColor(-15788246);
        head.setTypeface(head.getTypeface(), Typeface.BOLD);
        body.addView(head);
        TextView desc = new TextView(act);
        desc.setText(blurb);
        desc.setTextColor(brand);
        desc.setTextSize(TypedValue.COMPLEX_UNIT_PX, desc.getResources().getDimension(R.dimen.text_size_subtitle));
        desc.setTypeface(desc.getTypeface(), Typeface.BOLD);
        desc.setPadding(0, dp(act, 6), 0, dp(act, 14));
        body.addView(desc);

        // The dialog is created before the cards so their click lambdas can capture it and dismiss
        // it.
        androidx.appcompat.app.AlertDialog dlg = new androidx.appcompat.app.AlertDialog.Builder(act)
                .setView(sv)
                .setNegativeButton("Cancel", null)
                .create();

        // Each card is added only when its flag is set; with all three flags false, the dialog
        // shows just the heading, the blurb and Cancel.
        if (hasUpi) body.addView(makeOptionCard(act, brand, true, "Pay via UPI",
                "UPI app or scan QR — instant", () -> dismissThenRunUpi(dlg, payUpi)));
        // The manual option is outlined and uses the same dismiss-then-run helper as the UPI card.
        if (hasManual) body.addView(makeOptionCard(act, brand, false, "Manual UPI / QR",
                "Pay, then share the screenshot", () -> dismissThenRunUpi(dlg, payManual)));
        // The card option is added last, so it sits below the UPI options.
        if (hasCard) body.addView(makeOptionCard(act, brand, false, "Card / Net-banking (Razorpay)",
                "Debit/credit card, UPI, net-banking",
                () -> dismissThenRunCard(dlg, payCard)));
        // Shown only after all cards have been added to body.
        dlg.show();
    }

    /**
     * UPI dialog: shows a QR code of the upi:// URL when it can be rendered,
     * and a "Pay via UPI app" button that opens an app chooser for the URL.
     */
    public static void showUpiQrDialog(Activity act, int brand, String subtitle,
            final String upiUrl, final Action onSuccess) {
        ScrollView sv = new ScrollView(act);
        LinearLayout body = new LinearLayout(act);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setGravity(Gravity.CENTER_HORIZONTAL);
        int px = dp(act, 20);
        body.setPadding(px, dp(act, 18), px, dp(act, 10));
        sv.addView(body);

        TextView head = new TextView(act);
        head.setText("Pay via UPI");
        head.setTextSize(TypedValue.COMPLEX_UNIT_PX, head.getResources().getDimension(R.dimen.text_size_heading));
        head.setTextColor(-15788246);
        head.setTypeface(head.getTypeface(), Typeface.BOLD);
        body.addView(head);
        TextView desc = new TextView(act);
        desc.setText(subtitle);
        desc.setTextColor(brand);
        desc.setTextSize(TypedValue.COMPLEX_UNIT_PX, desc.getResources().getDimension(R.dimen.text_size_subtitle));
        desc.setTypeface(desc.getTypeface(), Typeface.BOLD);
        desc.setPadding(0, dp(act, 6), 0, dp(act, 12));
        body.addView(desc);

        // QR — synchronous render into an ImageView; skipped if generation fails.
        int qrSize = dp(act, 230);
        // Rendered at the same pixel size as the ImageView, so the bitmap is shown at one-to-one
        // scale.
        android.graphics.Bitmap qr = buildQrBitmap(upiUrl, qrSize);
        // When rendering returns null, both the QR image and its hint are left out, but the button
        // and note below are still added.
        if (qr != null) {
            ImageView qrView = new ImageView(act);
            LinearLayout.LayoutParams qrLp = new LinearLayout.LayoutParams(qrSize, qrSize);
            qrLp.bottomMargin = dp(act, 10);
            qrView.setLayoutParams(qrLp);
            qrView.setImageBitmap(qr);
            body.addView(qrView);
            TextView hint = new TextView(act);
            hint.setText("Scan with any UPI app, or tap below");
            hint.setTextColor(-10193781);
            hint.setTextSize(TypedValue.COMPLEX_UNIT_PX, hint.getResources().getDimension(R.dimen.text_size_hint));
            hint.setPadding(0, 0, 0, dp(act, 12));
            body.addView(hint);
        }

        // Created before the button so the button's click listener can capture it and dismiss it.
        androidx.appcompat.app.AlertDialog dlg = new androidx.appcompat.app.AlertDialog.Builder(act)
                .setView(sv)
                .setNegativeButton("Close", null)
                .create();

        TextView open = new TextView(act);
        open.setText("Pay via UPI app");
        open.setTextColor(Color.WHITE);
        open.setTextSize(TypedValue.COMPLEX_UNIT_PX, open.getResources().getDimension(R.dimen.text_size_action));
        open.setGravity(Gravity.CENTER);
        open.setTypeface(open.getTypeface(), Typeface.BOLD);
        open.setPadding(dp(act, 16), dp(act, 13), dp(act, 16), dp(act, 13));
        GradientDrawable openBg = new GradientDrawable();
        openBg.setColor(brand);
        openBg.setCornerRadius((float) dp(act, 10));
        open.setBackground(openBg);
        open.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Builds an ACTION_VIEW intent for the upi URL and wraps it in a chooser titled "Pay
        // with".
        open.setOnClickListener(v -> {
            try {
                act.startActivity(Intent.createChooser(
                        new Intent(Intent.ACTION_VIEW, Uri.parse(upiUrl)), "Pay with"));
                // Reached only if startActivity returns normally; if it throws, the dialog stays
                // open.
                dlg.dismiss();
                // onSuccess runs as soon as the chooser starts, without waiting for any payment
                // result; a null callback is allowed.
                if (onSuccess != null) onSuccess.run();
            } catch (Exception notFound) {
                // If starting the chooser throws any Exception, the dialog stays open and only a
                // toast is shown, so the QR can still be scanned.
                Toast.makeText(act, "No UPI app found — scan the QR instead", Toast.LENGTH_LONG).show();
            }
        });
        // Added after the optional QR block, so the button always sits below it.
        body.addView(open);

        TextView note = new TextView(act);
        note.setText("Your plan/keys activate automatically after a successful payment.");
        note.setTextColor(-7035976);
        note.setTextSize(TypedValue.COMPLEX_UNIT_PX, note.getResources().getDimension(R.dimen.text_size_caption));
        note.setPadding(0, dp(act, 10), 0, 0);
        note.setGravity(Gravity.CENTER);
        body.addView(note);
        // Shown last, once the note has been appended under the button.
        dlg.show();
    }
}
