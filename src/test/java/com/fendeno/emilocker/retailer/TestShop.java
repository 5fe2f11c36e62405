package com.fendeno.emilocker.retailer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;

import com.fendeno.emilocker.retailer.data.api.Retrofit_Client;

import app.prefs.PrefStore;

import java.util.function.BooleanSupplier;

import standin.ApiStandIn;

/** What the tests share: the API stand-in with the app pointed at it, its shop signed in, and waiting on the main looper. */
public final class TestShop {
    private TestShop() {
    }

    /** Starts the API stand-in and points the app at it by its base-URL setting. */
    public static ApiStandIn startStandIn() {
        ApiStandIn standIn = ApiStandIn.start(0);
        Retrofit_Client.setBaseUrl(standIn.baseUrl());
        return standIn;
    }

    /** Signs the stand-in's seeded shop in through the prefs, as a saved login does. */
    public static void signIn(SharedPreferences prefs) {
        PrefStore.writeBoolean(prefs, PrefStore.userLoginKey, true);
        PrefStore.writeInt(prefs, PrefStore.shopIdKey, 101);
        PrefStore.writeString(prefs, PrefStore.loginTokenKey, "seed-token");
    }

    /** Idles the main looper (where Retrofit answers) until done holds, 5 s at most. */
    public static void waitFor(BooleanSupplier done) {
        waitFor(5000, done);
    }

    public static void waitFor(long ms, BooleanSupplier done) {
        for (long i = 0; i < ms / 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", done.getAsBoolean());
    }
}
