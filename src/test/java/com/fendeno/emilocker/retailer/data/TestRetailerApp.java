package com.fendeno.emilocker.retailer.data;

import app.prefs.PrefStore;

/**
 * The host's part (Robolectric creates this in place of RetailerApp, by its name): the device starts with the
 * API base setting pointing at this machine, as a cached brand would, so the app's start-up fetches don't go to
 * the fixed default host. Tests and the start command then point it at the API stand-in.
 */
public class TestRetailerApp extends RetailerApp {
    @Override
    public void onCreate() {
        PrefStore.writeString(PrefStore.getPrefs(this), "brandJson", "{\"api_base\":\"http://127.0.0.1:9/api/v2/\"}");
        super.onCreate();
    }
}
