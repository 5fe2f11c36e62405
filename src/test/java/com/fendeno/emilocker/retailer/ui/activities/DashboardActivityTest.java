package com.fendeno.emilocker.retailer.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.fendeno.emilocker.retailer.R;
import com.fendeno.emilocker.retailer.data.api.Retrofit_Client;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.prefs.PrefStore;
import standin.ApiStandIn;

@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {
    private ApiStandIn standIn;
    private SharedPreferences prefs;

    @Before
    public void signIn() {
        standIn = ApiStandIn.start(0);
        Retrofit_Client.setBaseUrl(standIn.baseUrl());
        prefs = PrefStore.getPrefs(RuntimeEnvironment.getApplication());
        PrefStore.writeBoolean(prefs, PrefStore.userLoginKey, true);
        PrefStore.writeInt(prefs, PrefStore.shopIdKey, 101);
        PrefStore.writeString(prefs, PrefStore.loginTokenKey, "seed-token");
        PrefStore.writeString(prefs, PrefStore.userNameKey, standIn.shop.name);
        PrefStore.writeString(prefs, PrefStore.emailKey, standIn.shop.email);
        PrefStore.writeString(prefs, PrefStore.shopNameKey, standIn.shop.shopName);
    }

    @After
    public void stop() {
        standIn.stop();
    }

    private static DashboardActivity open(String extra) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), DashboardActivity.class);
        if (extra != null) i.putExtra(extra, true);
        return Robolectric.buildActivity(DashboardActivity.class, i).setup().get();
    }

    private static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private int count(String path) {
        int n = 0;
        for (ApiStandIn.Req r : standIn.requests()) if (r.path.equals(path)) n++;
        return n;
    }

    private static <T extends View> List<T> find(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), type, out);
        return out;
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private static boolean dialogShows(String text) {
        Dialog d = dialog();
        if (d == null || !d.isShowing()) return false;
        for (TextView tv : find(d.getWindow().getDecorView(), TextView.class, new ArrayList<>()))
            if (tv.getText().toString().contains(text)) return true;
        return false;
    }

    /** Clicks the nearest clickable view holding exactly this text in the latest dialog. */
    private static void click(String text) {
        for (TextView tv : find(dialog().getWindow().getDecorView(), TextView.class, new ArrayList<>())) {
            if (!text.contentEquals(tv.getText())) continue;
            View v = tv;
            while (!v.hasOnClickListeners()) v = (View) v.getParent();
            v.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            return;
        }
        throw new AssertionError("no view with text " + text);
    }

    private static List<EditText> inputs() {
        return find(dialog().getWindow().getDecorView(), EditText.class, new ArrayList<>());
    }

    private static String text(DashboardActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Name, mobile, price, down payment, fee, months, IMEI. */
    private static final String[] ENROL = {"Meena Iyer", "9123456780", "15000", "3000", "500", "6", "356938035643809"};

    @Test
    public void showsShopNameCountsAndKeys() {
        DashboardActivity a = open(null);
        assertEquals(standIn.shop.shopName, text(a, R.id.shop_name));
        waitFor(() -> !text(a, R.id.tv_available_keys).equals("0") && !text(a, R.id.tv_total_count).equals("0"));
        // TODO expected values from the stand-in
    }
}
