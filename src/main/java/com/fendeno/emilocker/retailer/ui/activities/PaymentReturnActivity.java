package com.fendeno.emilocker.retailer.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Invisible landing activity for the payment redirect: it reopens the key
 * purchase or subscription screen and finishes at once.
 */
public class PaymentReturnActivity extends Activity {

    private void launchTargetActivity(Intent fromIntent) {
        // Route by the redirect URI's "flow" parameter: "sub" opens the subscription
        // screen, anything else (default "keys") the key purchase screen.
        String flow = "keys";
        try {
            Uri data = (fromIntent != null) ? fromIntent.getData() : null;
            // getQueryParameter throws UnsupportedOperationException on non-hierarchical URIs. The
            // catch leaves flow as "keys".
            if (data != null && data.getQueryParameter("flow") != null) flow = data.getQueryParameter("flow");
        } catch (Exception ignored) { }
        Class<?> target = "sub".equals(flow) ? SubscriptionActivity.class : BuyKeysActivity.class;
        Intent it = new Intent(this, target);
        // CLEAR_TOP with SINGLE_TOP reuses a running instance of the target and drops the screens
        // above it.
        it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                  | Intent.FLAG_ACTIVITY_SINGLE_TOP
                  | Intent.FLAG_ACTIVITY_NEW_TASK);
        try { startActivity(it); } catch (Exception ignored) { }
    }

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        launchTargetActivity(getIntent());
        // Both entry paths finish right after launching, so this screen never stays on the back
        // stack.
        finish();
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        launchTargetActivity(intent);
        finish();
    }
}
