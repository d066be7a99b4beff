package hr.galbelix.pssignature;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import stubserver.GatewayStub;

/**
 * The device and driver that stubs/server/data.properties knows, and the wait for the app's own
 * threads, which talk to the stand-in server and post back to the main looper.
 */
final class TestSupport {

    static final String DEVICE_ID = "5f3a9c21b7e04d68";
    static final String PIN = "4321";
    static final String DRIVER_ID = "1057";

    private TestSupport() {
    }

    static void startStubOnDevice() throws Exception {
        GatewayStub.ensureStarted();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, DEVICE_ID);
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
