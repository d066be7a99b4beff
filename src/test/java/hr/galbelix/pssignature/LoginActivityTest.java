/*
 * Drives LoginActivity's PIN form against the local GatewayStub. The device ID field must show the
 * Android ID that TestSupport sets. A correct PIN must finish the activity, start MainActivity and
 * store the driver ID, a non-empty submit key and a login time no earlier than the click. An empty
 * PIN must toast at once. A wrong PIN must toast the gateway's refusal and store nothing.
 */
package hr.galbelix.pssignature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

import hr.galbelix.pssignature.Classes.ProcessUtil;
import hr.galbelix.pssignature.Interface.LoginActivity;
import hr.galbelix.pssignature.Interface.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private LoginActivity activity;

    @Before
    public void setUp() throws Exception {
        // This must run before buildActivity, because the first test expects the device ID field
        // to be filled from the Android ID set here.
        TestSupport.startStubOnDevice();
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private void submit(String pin) {
        ((EditText) activity.findViewById(R.id.InputPIN)).setText(pin);
        activity.findViewById(R.id.ButtonSubmit).performClick();
    }

    @Test
    public void rightPinStoresTheLoginAndOpensMainActivity() throws Exception {
        assertEquals(TestSupport.DEVICE_ID, ((EditText) activity.findViewById(R.id.InputDeviceID)).getText().toString());
        long before = new Date().getTime();

        submit(TestSupport.PIN);
        // The login completes off the main thread after the stub answers, so the test polls,
        // idling the main looper each time, until the activity finishes.
        TestSupport.waitFor(activity::isFinishing);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(TestSupport.DRIVER_ID, ProcessUtil.getDriverID());
        assertFalse(ProcessUtil.getSubmitKey().isEmpty());
        assertTrue(ProcessUtil.getLastLoginDate() >= before);
    }

    @Test
    public void refusedLoginsToastAndStay() throws Exception {
        // An empty PIN is refused on the spot with login_empty_pin, before any request is made, so
        // no wait is needed.
        submit("");
        assertEquals(activity.getString(R.string.login_empty_pin), ShadowToast.getTextOfLatestToast());

        // 9999 is not the PIN held for this device, so the refusal text starting with Pogrešan
        // arrives later as a toast and has to be waited for.
        submit("9999");
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("Pogre\u0161an"));

        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
        // An empty driver ID shows that neither refusal stored a login.
        assertEquals("", ProcessUtil.getDriverID());
    }
}
