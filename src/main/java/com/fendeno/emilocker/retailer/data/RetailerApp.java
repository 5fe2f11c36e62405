package com.fendeno.emilocker.retailer.data;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.fendeno.emilocker.coreui.Brand;
import com.fendeno.emilocker.coreui.BrandSurfaces;
import com.fendeno.emilocker.retailer.data.api.Retrofit_Client;
import com.fendeno.emilocker.retailer.ui.activities.MpinActivity;

import app.prefs.DiagLogger;
import app.prefs.PrefStore;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;

public class RetailerApp extends Application {

	/**
	 * Holds the Activity weakly so it can still be collected. The reference is replaced on each
	 * change, never cleared in place.
	 */
	private static WeakReference currentActivityRef = new WeakReference(null);

	/** Currently resumed Activity, or null between screens. */
	public static Activity currentActivity() {
		return (Activity) currentActivityRef.get();
	}

	/**
	 * Capture the Play Install Referrer once and store its utm_* parameters.
	 */
	// If the referrer API is absent or fails, just skip.
	private void readInstallReferrer() {
		try {
			SharedPreferences p = PrefStore.getPrefs(this);
			// Once this flag is set, the referrer is never read again. It is written only after
			// all three utm values, so a failure partway leaves it unset and a later launch
			// retries.
			if (PrefStore.readBoolean(p, PrefStore.referrerCapturedKey))
				return;
			final InstallReferrerClient client = InstallReferrerClient.newBuilder(this).build();
			client.startConnection(new InstallReferrerStateListener() {
				@Override
				public void onInstallReferrerSetupFinished(int responseCode) {
					if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
						try {
							ReferrerDetails d = client.getInstallReferrer();
							String ref = d.getInstallReferrer();
							SharedPreferences sp = PrefStore.getPrefs(RetailerApp.this);
							PrefStore.writeString(sp, PrefStore.utmSourceKey, queryParam(ref, "utm_source"));
							PrefStore.writeString(sp, PrefStore.utmMediumKey, queryParam(ref, "utm_medium"));
							PrefStore.writeString(sp, PrefStore.utmCampaignKey, queryParam(ref, "utm_campaign"));
							PrefStore.writeBoolean(sp, PrefStore.referrerCapturedKey, true);
						} catch (Throwable ignore) {
						}
					}
					try {
						// The connection is ended after every setup result, not only after OK.
						client.endConnection();
					} catch (Throwable ignore) {
					}
				}

				@Override
				public void onInstallReferrerServiceDisconnected() {
					/* not captured — tried again on the next launch */
				}
			});
		} catch (Throwable ignore) {
		}
	}

	private static String queryParam(String query, String key) {
		if (query == null || query.isEmpty())
			return "";
		try {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				// eq > 0 skips pairs with no "=" or an empty key. For example,
				// "utm_source=a%20b&x" with key "utm_source" gives "a b". A missing key or a
				// decoding error gives "".
				if (eq > 0 && pair.substring(0, eq).equals(key))
					return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
			}
		} catch (Throwable ignore) {
		}
		return "";
	}

	/**
	 * Log any uncaught crash through DiagLogger, then hand it to the previous
	 * handler. Guarded so a logging failure can never itself crash the app.
	 */
	private void installCrashReporter() {
		try {
			final Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
				public void uncaughtException(Thread t, Throwable e) {
					try {
						StringWriter sw = new StringWriter();
						e.printStackTrace(new PrintWriter(sw));
						String stack = sw.toString();
						// The trace is capped at 3500 characters before it is logged.
						if (stack.length() > 3500)
							stack = stack.substring(0, 3500);
						DiagLogger.logError(RetailerApp.this, "crash", "thread=" + t.getName() + "\n" + stack);
						// Short pause before handing off to the previous handler.
						Thread.sleep(600);
					} catch (Throwable ignore) {
						/* never block the crash */ }
					// Runs even when logging threw, so the earlier handler always gets the crash.
					if (prev != null)
						prev.uncaughtException(t, e);
				}
			});
		} catch (Throwable ignore) {
			/* swallow */ }
	}

	/**
	 * Client-side MPIN gate: whenever the app returns to the foreground from the
	 * background, force MPIN unless the screen is an exempt entry flow.
	 */
	private void registerAuthGuard() {
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			// Counts started minus stopped activities across the whole app. It falls to zero only
			// when no activity is visible.
			private int startedCount = 0;

			// MpinActivity and the pre-login / approval flow never trigger the gate.
			private boolean isExempt(Activity a) {
				String name = a.getClass().getSimpleName();
				return name.equals("MpinActivity") || name.equals("SplashActivity") || name.equals("LoginActivity")
						|| name.equals("RegisterActivity") || name.equals("ApprovalPendingActivity");
			}

			public void onActivityCreated(Activity a, Bundle s) {
			}

			public void onActivityStarted(Activity a) {
				startedCount++;
			}

			public void onActivityResumed(Activity a) {
				try {
					// The exempt check comes first, so MpinActivity resuming never launches itself
					// again.
					if (isExempt(a))
						return;
					SharedPreferences p = PrefStore.getPrefs(a);
					String mpin = PrefStore.readString(p, PrefStore.mpinKey);
					if (mpin == null || mpin.trim().isEmpty())
						return; // user has no MPIN set
					// Only the exact string "1" counts as unlocked. The empty string written on
					// backgrounding means locked.
					boolean unlocked = "1".equals(PrefStore.readString(p, PrefStore.mpinUnlockedKey));
					if (!unlocked) {
						Intent i = new Intent(a, MpinActivity.class).putExtra("mode", "VERIFY");
						a.startActivity(i);
					}
				} catch (Throwable ignore) {
					/* never break navigation over the gate */ }
			}

			public void onActivityPaused(Activity a) {
			}

			public void onActivityStopped(Activity a) {
				// Real app-background = the last started activity stopped. At that moment
				// clear the unlock flag, so the next foreground lands on MPIN.
				startedCount--;
				// Using <= instead of == also clears the flag if stops ever outnumber starts. A
				// configuration change (e.g. rotation) stops and restarts the screen without
				// backgrounding, so it keeps the flag.
				if (startedCount <= 0 && !a.isChangingConfigurations()) {
					try {
						PrefStore.writeString(PrefStore.getPrefs(a), PrefStore.mpinUnlockedKey, "");
					} catch (Throwable ignore) {
					}
				}
			}

			public void onActivitySaveInstanceState(Activity a, Bundle o) {
			}

			public void onActivityDestroyed(Activity a) {
			}
		});
	}

	/**
	 * Track the resumed Activity and re-apply branding on every resume.
	 */
	private void registerBrandTracking() {
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			public void onActivityCreated(Activity a, Bundle s) {
			}

			public void onActivityStarted(Activity a) {
			}

			public void onActivityResumed(Activity a) {
				currentActivityRef = new WeakReference(a);
				BrandSurfaces.applyTo(a);
			}

			public void onActivityPaused(Activity a) {
				// Clears only when the paused activity is still the tracked one, so a pause
				// arriving after the next resume keeps the newer entry.
				if (currentActivityRef.get() == a) {
					currentActivityRef = new WeakReference(null);
				}
			}

			public void onActivityStopped(Activity a) {
			}

			public void onActivitySaveInstanceState(Activity a, Bundle o) {
			}

			public void onActivityDestroyed(Activity a) {
			}
		});
	}

	@Override
	public void onCreate() {
		super.onCreate();
		/**
		 * Set the API base from Brand, with the default as fallback.
		 */
		try {
			// The base URL is set before the branding fetch and before any lifecycle callbacks are
			// registered.
			Retrofit_Client.setBaseUrl(Brand.apiBase(this, "https://service.example/api/v2/"));
		} catch (Throwable ignore) {
		}
		// Log a small "app started" line.
		try {
			DiagLogger.logInfo(this, "app_start", "retailer app started");
		} catch (Throwable ignore) {
		}
		/**
		 * Pin app-wide light mode (AppCompat MODE_NIGHT_NO).
		 */
		try {
			androidx.appcompat.app.AppCompatDelegate
					.setDefaultNightMode(androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_NO);
		} catch (Throwable ignore) {
		}
		installCrashReporter();
		/**
		 * Fetch the branding in the background.
		 */
		try {
			Brand.fetchAsync(this, "1", Brand.apiBase(this, "https://service.example/api/v2/"));
		} catch (Throwable ignore) {
		}
		// Brand tracking is registered before the MPIN guard, so a resume updates currentActivity
		// and branding before the gate check runs.
		registerBrandTracking();
		registerAuthGuard();
		readInstallReferrer();
	}
}
