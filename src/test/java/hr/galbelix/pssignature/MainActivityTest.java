/*
 * Covers MainActivity's flows under Robolectric against GatewayStub. These are the permission
 * request on first start, the 24-hour login window that chooses between the scanner and
 * LoginActivity, scans and manual entries that launch SignatureActivity, the signature page's
 * callbacks returning to MainActivity, logging out and the torch menu item. Scans are injected
 * through the activity's private callback field. Tests that depend on a server answer poll with
 * TestSupport.waitFor.
 */
package hr.galbelix.pssignature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.time.Duration;

import hr.galbelix.pssignature.Interface.LoginActivity;
import hr.galbelix.pssignature.Interface.MainActivity;
import hr.galbelix.pssignature.Interface.SignatureActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so the stub is up and the Android ID is set before any activity
        // is built.
        TestSupport.startStubOnDevice();
    }

    /** The Toolbar set as action bar holds the items of menu_scan. */
    private static Menu menu(Activity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar_scan)).getMenu();
    }

    private static void scan(MainActivity activity, String text) throws Exception {
        // Reads MainActivity's private field named callback by reflection, so renaming that field
        // breaks every scan test here. The injected result holds only the text and CODE_128; its
        // raw bytes, result points and source data are null.
        Field field = MainActivity.class.getDeclaredField("callback");
        field.setAccessible(true);
        ((BarcodeCallback) field.get(activity))
                .barcodeResult(new BarcodeResult(new Result(text, null, null, BarcodeFormat.CODE_128), null));
    }

    private static Intent awaitSignatureScreen(MainActivity activity) throws InterruptedException {
        // SignatureActivity starts only after the gateway answers off the main thread, so the test
        // polls with peek, which leaves the intent queued for the get that follows.
        TestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SignatureActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void firstStartAsksForPermissionsThenLeadsToLogin() {
        // No permission is granted and no login is stored, as on a fresh install, so the splash
        // image is still up.
        MainActivity activity = TestSupport.startMainActivity();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageView).getVisibility());
        // The request names seven permissions, while the answer below passes four names with new
        // int[4], whose four zeros each equal PERMISSION_GRANTED.
        assertEquals(MainActivity.PERMISSIONS_SCREEN, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(7, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);

        TestSupport.grantPermissions();
        activity.onRequestPermissionsResult(MainActivity.PERMISSIONS_SCREEN, TestSupport.PERMISSIONS, new int[4]);

        assertEquals(LoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusedPermissionsShowTheNoPermissionsDialog() {
        MainActivity activity = TestSupport.startMainActivity();
        // Each -1 equals PERMISSION_DENIED, so all four answers are refusals and the activity
        // stays open behind the dialog.
        activity.onRequestPermissionsResult(MainActivity.PERMISSIONS_SCREEN, TestSupport.PERMISSIONS, new int[]{-1, -1, -1, -1});

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.no_permissions), shadowOf(dialog).getMessage().toString());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void loginWithin24HoursShowsTheScannerAndOlderOneLeadsToLogin() {
        TestSupport.grantPermissions();
        // A login 23 hours old falls inside the 24-hour window, so the splash is gone, the scanner
        // shows and no other activity starts.
        TestSupport.loginAged(Duration.ofHours(23));
        // Registers camera 0 so the scanner has a camera to open, which the camera-instance
        // assertion below relies on.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        MainActivity activity = TestSupport.startMainActivity();
        assertEquals(View.GONE, activity.findViewById(R.id.imageView).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.scanView).getVisibility());
        DecoratedBarcodeView scanner = activity.findViewById(R.id.zxing_barcode_scanner);
        assertNotNull(scanner.getBarcodeView().getCameraInstance());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // At 25 hours the window has passed, so a newly started MainActivity sends the driver to
        // LoginActivity.
        TestSupport.loginAged(Duration.ofHours(25));
        MainActivity later = TestSupport.startMainActivity();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(later).getNextStartedActivity().getComponent().getClassName());
    }

    /** Plays the signature page's part: it calls androidObj, and the result comes back to MainActivity. */
    private static void sign(MainActivity activity, Intent intent, boolean success) {
        SignatureActivity signature = Robolectric.buildActivity(SignatureActivity.class, intent).setup().get();
        // androidObj is the name under which SignatureActivity's WebView exposes its JavaScript
        // interface, and the shadow returns that object.
        Object androidObj = shadowOf((WebView) signature.findViewById(R.id.webView)).getJavascriptInterface("androidObj");
        if (success) {
            ((SignatureActivity.WebViewJavascriptInterface) androidObj).onAppSuccess();
        } else {
            ((SignatureActivity.WebViewJavascriptInterface) androidObj).onAppError();
        }
        assertTrue(signature.isFinishing());
        // Delivers SignatureActivity's result code to MainActivity as the framework would on
        // return, which raises the toast the caller checks.
        shadowOf(activity).receiveResult(intent, shadowOf(signature).getResultCode(), null);
    }

    @Test
    public void twoScansInTurnBothReachTheSignatureScreen() throws Exception {
        TestSupport.grantPermissions();
        TestSupport.loginAged(Duration.ofHours(1));
        MainActivity activity = TestSupport.startMainActivity();

        // Seventeen characters: the prefix 0191001, the number 12345678 and the tail 99.
        // parseNumber keeps 12345678, which becomes the sdglfdnr extra.
        scan(activity, "0191001" + "12345678" + "99");
        Intent first = awaitSignatureScreen(activity);
        assertEquals("12345678", first.getStringExtra("sdglfdnr"));
        sign(activity, first, true);
        assertEquals("Uspje\u0161no poslan potpis", ShadowToast.getTextOfLatestToast());

        // The other form, prefix 191001 with no tail, yields 87654321; this time signing fails, so
        // the error toast replaces the success toast.
        scan(activity, "191001" + "87654321");
        Intent second = awaitSignatureScreen(activity);
        assertEquals("87654321", second.getStringExtra("sdglfdnr"));
        sign(activity, second, false);
        assertEquals("Dogodila se pogre\u0161ka", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedScansToastOrSendNothing() throws Exception {
        TestSupport.grantPermissions();
        TestSupport.loginAged(Duration.ofHours(1));
        MainActivity activity = TestSupport.startMainActivity();

        // 191001 followed by only five digits gives no eight-digit number, so the scan is dropped
        // without a toast once the main looper is idle.
        scan(activity, "19100112345");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getTextOfLatestToast());

        // Eight digits pass the check, so the gateway is asked. It does not know shipment
        // 11111111, so its not-found message becomes the toast and no signature screen starts.
        scan(activity, "11111111");
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Po\u0161iljka 11111111 nije prona\u0111ena", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    /** Keeps what the app asks of WebView's remote debugging, which Robolectric's own shadow drops. */
    @Implements(WebView.class)
    public static class DebuggingWebViewShadow extends ShadowWebView {
        /**
         * Static so the test can read what the activity asked for; only the static method below
         * sets it.
         */
        static boolean debugging;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            debugging = enabled;
        }
    }

    @Test
    @Config(shadows = DebuggingWebViewShadow.class)
    public void signaturePageLoadsWithTheLoginAndKeepsOtherHostsOut() {
        TestSupport.loginAged(Duration.ofHours(1));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SignatureActivity.class)
                .putExtra("sdglfdnr", "12345678");
        SignatureActivity signature = Robolectric.buildActivity(SignatureActivity.class, intent).setup().get();
        WebView webView = signature.findViewById(R.id.webView);
        ShadowWebView shadowWebView = shadowOf(webView);
        // The URL carries the sdglfdnr extra, the driver ID 1057 and key k1 stored by loginAged,
        // and the Android ID from setUp.
        assertEquals("https://pssignature.example/?sdglfdnr=12345678&driverID=1057&key=k1&deviceID="
                + TestSupport.DEVICE_ID, shadowWebView.getLastLoadedUrl());
        // A true result from shouldOverrideUrlLoading means the WebView does not load the page
        // itself, so another host is blocked while a further page on the signature site loads.
        assertTrue(shadowWebView.getWebViewClient().shouldOverrideUrlLoading(webView, "https://other.example/"));
        assertFalse(shadowWebView.getWebViewClient().shouldOverrideUrlLoading(webView, "https://pssignature.example/next"));
        assertFalse("remote debugging in a build that isn't debuggable", DebuggingWebViewShadow.debugging);

        ((SignatureActivity.WebViewJavascriptInterface) shadowWebView.getJavascriptInterface("androidObj")).onAppReturn();
        // onAppReturn is checked only for closing the signature screen, with no result sent on to
        // MainActivity.
        assertTrue(signature.isFinishing());
    }

    private static Dialog openManualInput(MainActivity activity) {
        // action_settings opens a list dialog: item 0 opens the manual input dialog, and item 1
        // logs out, as logOutRestartsIntoLogin uses it.
        menu(activity).performIdentifierAction(R.id.action_settings, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        return ShadowDialog.getLatestDialog();
    }

    private static void submitManual(Dialog dialog, String text) {
        ((EditText) dialog.findViewById(R.id.InputSdglfdNr)).setText(text);
        dialog.findViewById(R.id.dialogSubmit).performClick();
        // Runs the work the click posted, so the toast or the dismissal is in place for the next
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void manualInputChecksTheNumberLikeAScan() throws Exception {
        TestSupport.grantPermissions();
        TestSupport.loginAged(Duration.ofHours(1));
        MainActivity activity = TestSupport.startMainActivity();

        Dialog dialog = openManualInput(activity);
        // An empty field gives manual_input_validation and seven digits give manual_input_invalid;
        // eight digits close the dialog and go on as a scan does.
        submitManual(dialog, "");
        assertEquals(activity.getString(R.string.manual_input_validation), ShadowToast.getTextOfLatestToast());
        submitManual(dialog, "1234567");
        assertEquals(activity.getString(R.string.manual_input_invalid), ShadowToast.getTextOfLatestToast());
        submitManual(dialog, "12345678");
        assertFalse(dialog.isShowing());
        assertEquals("12345678", awaitSignatureScreen(activity).getStringExtra("sdglfdnr"));
    }

    @Test
    public void logOutRestartsIntoLogin() {
        TestSupport.grantPermissions();
        TestSupport.loginAged(Duration.ofHours(1));
        MainActivity activity = TestSupport.startMainActivity();

        menu(activity).performIdentifierAction(R.id.action_settings, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // Logging out finishes the activity and starts MainActivity again, not LoginActivity
        // directly.
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(activity.isFinishing());

        MainActivity restarted = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        // Past the splash's two seconds, the restarted activity finds no valid login and starts
        // LoginActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(LoginActivity.class.getName(),
                shadowOf(restarted).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void torchItemTogglesWithAFlashAndHidesWithout() {
        // FEATURE_CAMERA_FLASH decides whether the torch item shows, so it has to be set before
        // the activity builds its menu.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        MainActivity activity = TestSupport.startMainActivity();
        MenuItem torch = menu(activity).findItem(R.id.action_torch);
        assertTrue(torch.isVisible());

        // Each press flips the torch: the first turns it on and switches the title and icon to the
        // on state, and the second switches both back to off.
        menu(activity).performIdentifierAction(R.id.action_torch, 0);
        assertEquals(activity.getString(R.string.scan_menu_torch_on), torch.getTitle().toString());
        assertEquals(R.drawable.ic_flash_on, shadowOf(torch.getIcon()).getCreatedFromResId());
        menu(activity).performIdentifierAction(R.id.action_torch, 0);
        assertEquals(activity.getString(R.string.scan_menu_torch_off), torch.getTitle().toString());
        assertEquals(R.drawable.ic_flash_off, shadowOf(torch.getIcon()).getCreatedFromResId());

        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false);
        // A new activity reads the feature again, so with no flash the torch item is hidden.
        assertFalse(menu(TestSupport.startMainActivity()).findItem(R.id.action_torch).isVisible());
    }
}
