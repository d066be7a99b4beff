/*
 * Boots the app under Robolectric with its manifest and checks that each of the three activities
 * comes up. The launch intent must name MainActivity, which must show its splash image and hold
 * the barcode scanner view. LoginActivity must have its submit button. SignatureActivity, given an
 * sdglfdnr extra, must not finish at once.
 */
package hr.galbelix.pssignature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import hr.galbelix.pssignature.Interface.LoginActivity;
import hr.galbelix.pssignature.Interface.MainActivity;
import hr.galbelix.pssignature.Interface.SignatureActivity;

/**
 * Starts the app in its host: the MAIN/LAUNCHER activity of the real manifest, then the others.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void eachActivityComesUpFromTheManifest() {
        Context app = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage resolves the activity declared with MAIN and LAUNCHER and
        // gives null when there is none, which the next line checks.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull(launch);
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.imageView).getVisibility());
        assertNotNull(main.findViewById(R.id.zxing_barcode_scanner));

        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertNotNull(login.findViewById(R.id.ButtonSubmit));

        // With an eight-digit sdglfdnr extra, SignatureActivity must still be open after setup.
        Intent sign = new Intent(app, SignatureActivity.class).putExtra("sdglfdnr", "12345678");
        Activity signature = Robolectric.buildActivity(SignatureActivity.class, sign).setup().get();
        assertFalse(signature.isFinishing());
    }
}
