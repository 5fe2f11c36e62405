package app.support.ui;

import com.fendeno.emilocker.retailer.TestShop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.fendeno.emilocker.retailer.ui.activities.LoginActivity;

import app.prefs.PrefStore;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ApiStandIn;

@RunWith(RobolectricTestRunner.class)
public class SupportHelperTest {
    private ApiStandIn standIn;
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PrefStore.getPrefs(app);

    @Before
    public void pointAtStandIn() {
        standIn = TestShop.startStandIn();
        // Shop id 101 is seeded so the logout test can see it reset to 0.
        PrefStore.writeInt(prefs, PrefStore.shopIdKey, 101);
    }

    @After
    public void stop() {
        standIn.stop();
    }

    @Test
    public void appConfigRefreshStoresFlagsNumbersAndForcedUpdate() throws Exception {
        standIn.account.settings.put("support_number", "9811122233");
        standIn.account.settings.put("cibil_enabled", "1");
        // Removing app_self_register while the stored value is "1" checks that a missing setting
        // is written back as "0" rather than keeping the old value.
        standIn.account.settings.remove("app_self_register");
        // A minimum of 480, above this app's version, makes the update required.
        standIn.account.forceUpdate.put("min_app_version", 480);
        PrefStore.writeString(prefs, PrefStore.appSelfRegisterKey, "1");

        // The refresh completes asynchronously. The loop below polls up to 250 times, 20 ms apart
        // (about 5 s), and idles the main looper each round so posted callbacks run.
        SupportHelper.refreshAppConfig(app);
        for (int i = 0; i < 250 && !UpdateChecker.isUpdateRequired(app); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("stored minimum 480 is above this app's 471", UpdateChecker.isUpdateRequired(app));
        assertEquals("1", PrefStore.readString(prefs, PrefStore.cibilEnabledKey));
        assertEquals("0", PrefStore.readString(prefs, PrefStore.appSelfRegisterKey));
        // A single support number comes back as a one-element list and is also the primary number.
        assertEquals(Arrays.asList("9811122233"), SupportHelper.getSupportNumbers(app));
        assertEquals("9811122233", SupportHelper.getPrimarySupportNumber(app));
    }

    @Test
    public void logoutToLoginClearsTheSession() {
        PrefStore.writeBoolean(prefs, PrefStore.userLoginKey, true);
        // This seeds session state that the logout must undo.
        PrefStore.writeString(prefs, PrefStore.loginTokenKey, "seed-token");
        Activity screen = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

        SupportHelper.logoutToLogin(screen);

        assertFalse(PrefStore.readBoolean(prefs, PrefStore.userLoginKey));
        // The shop id seeded as 101 reads back as 0 once cleared.
        assertEquals(0, PrefStore.readInt(prefs, PrefStore.shopIdKey));
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // CLEAR_TASK in the flags means the login screen replaces the whole task, and the current
        // screen is finished as well.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(screen.isFinishing());
    }
}
