package hr.galbelix.pssignature;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest.permission;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Date;
import java.util.function.BooleanSupplier;

import hr.galbelix.pssignature.Classes.ProcessUtil;
import hr.galbelix.pssignature.Interface.MainActivity;

import stubserver.GatewayStub;

/**
 * The device and driver that stubs/server/data.properties knows, and the wait for the app's own
 * threads, which talk to the stand-in server and post back to the main looper.
 */
final class TestSupport {

    static final String DEVICE_ID = "5f3a9c21b7e04d68";
    static final String PIN = "4321";
    static final String DRIVER_ID = "1057";
    static final String[] PERMISSIONS = {permission.INTERNET, permission.READ_EXTERNAL_STORAGE,
            permission.WRITE_EXTERNAL_STORAGE, permission.CAMERA};

    private TestSupport() {
    }

    static void startStubOnDevice() throws Exception {
        GatewayStub.ensureStarted();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, DEVICE_ID);
    }

    static void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
    }

    /** A driver who logged in on this device, with the login made the given time ago. */
    static void loginAged(Duration age) {
        ProcessUtil.setDriverID(DRIVER_ID);
        ProcessUtil.setSubmitKey("k1");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putLong("lastlogin", new Date().getTime() - age.toMillis()).commit();
    }

    /** MainActivity as the launcher starts it, past the splash's two seconds. */
    static MainActivity startMainActivity() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return activity;
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
