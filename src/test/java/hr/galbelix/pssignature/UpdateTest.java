/*
 * Tests MainActivity's update check against GatewayStub's getVersion by setting the installed
 * versionName before startup. A differing version must bring the new_version dialog. Its positive
 * button downloads the APK into the app's external downloads directory and, once installs are
 * allowed, passes the file to the installer. A matching version must show no dialog, and an empty
 * version or a failed download must show no_server.
 */
package hr.galbelix.pssignature;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

import hr.galbelix.pssignature.Interface.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    private ShadowPackageManager packageManager;

    @Before
    public void setUp() throws Exception {
        TestSupport.startStubOnDevice();
        TestSupport.grantPermissions();
        TestSupport.loginAged(Duration.ofHours(1));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // lastInitJob is static, so it is set back to 0 before each test builds MainActivity
        // rather than keeping what an earlier test left.
        MainActivity.lastInitJob = 0;
    }

    private void installedVersion(String versionName) {
        // Changes the versionName that the package manager reports for the app itself.
        packageManager.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName())
                .versionName = versionName;
    }

    private static void awaitDialog(int message) throws InterruptedException {
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(message), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void newVersionIsDownloadedAndHandedToTheInstaller() throws Exception {
        installedVersion("0.9");
        MainActivity activity = TestSupport.startMainActivity();
        awaitDialog(R.string.new_version);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        TestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        // While canRequestPackageInstalls is false, the app first sends the user to the
        // unknown-sources settings screen.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());

        packageManager.setCanRequestPackageInstalls(true);
        // Returning from settings with installs now allowed makes the app start the install intent
        // straight away.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        // The APK is passed to the installer as a content URI under the app's file provider, not
        // as a file path.
        assertEquals("content://hr.galbelix.pssignature.fileprovider/downloads/appinstall.apk",
                install.getData().toString());

        File apk = new File(activity.getExternalFilesDir("downloads"), "appinstall.apk");
        // The saved file must match, byte for byte, the APK the stub serves from stubs/server; the
        // path is relative to the working directory.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/pssignature.apk")), Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void sameVersionShowsNoDialog() throws Exception {
        TestSupport.startMainActivity();
        // With nothing to wait on, the test waits until the shared AsyncTask pool has no running
        // or queued job, then drains the main looper, so any late dialog would already be showing.
        ThreadPoolExecutor jobs = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        TestSupport.waitFor(() -> jobs.getActiveCount() == 0 && jobs.getQueue().isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void unusableAnswerOrFailedDownloadShowsNoServer() throws Exception {
        // An empty versionName makes the stub answer status 2, which the app must report as
        // no_server.
        installedVersion("");
        MainActivity activity = TestSupport.startMainActivity();
        awaitDialog(R.string.no_server);

        // Clears the recorded dialogs, so awaitDialog sees only the dialog that the failed
        // download brings.
        ShadowAlertDialog.reset();
        // missing.apk is not the APK name the stub serves, so the download gets a 404.
        activity.DownloadApk("https://pssignature.example/download/missing.apk");
        awaitDialog(R.string.no_server);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
