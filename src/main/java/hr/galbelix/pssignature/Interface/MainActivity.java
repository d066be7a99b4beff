/*
 * Runs the scanner screen, where barcodes decoded continuously by DecoratedBarcodeView, or numbers
 * typed into a manual-entry dialog, both go to processValidateShipment. That method looks the
 * shipment up on the gateway on a worker thread and opens SignatureActivity with request code 1.
 * The static inProcess flag blocks new scans from the moment a lookup starts until it fails or the
 * signature screen returns. Each onResume shows the splash and, after 2 s, checks permissions and
 * either sends the user to LoginActivity when the last login is 24 hours or more old, or fades the
 * splash out. Public methods also drive an app update path (InitJob, DownloadJob, APK install
 * through FileProvider or a file URI) and the torch menu item.
 */
package hr.galbelix.pssignature.Interface;

import android.Manifest.permission;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.InputType;
import android.text.method.HideReturnsTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import hr.galbelix.pssignature.APIClasses.APIShipmentResult;
import hr.galbelix.pssignature.Classes.LocalStore;
import hr.galbelix.pssignature.Classes.ProcessUtil;
import hr.galbelix.pssignature.Communication.HttpRequest;
import hr.galbelix.pssignature.Enums.GatewayAPIResultStatus;
import hr.galbelix.pssignature.Enums.ResponseCode;
import hr.galbelix.pssignature.Jobs.DownloadJob;
import hr.galbelix.pssignature.Jobs.InitJob;
import hr.galbelix.pssignature.R;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class MainActivity extends AppCompatActivity implements DecoratedBarcodeView.TorchListener {
    private final String TAG = MainActivity.class.getSimpleName();
    /**
     * Public static reference to the current instance, reassigned on every onCreate, so other
     * classes can call its public methods.
     */
    public static MainActivity Activity;
    private Toolbar toolbar;
    private CoordinatorLayout mainView;
    private ImageView splashImage;
    private boolean torchIsOn = false;
    private Menu menu;
    private NavigationView navigation;
    private MaterialButton scanButton;
    private MaterialButton manualInput;
    private DecoratedBarcodeView barcodeScannerView;
    /**
     * Counts permission requests; once one has been made, a later askForPermissions shows
     * alertNoPermission instead of asking again.
     */
    private int requestCount = 0;
    public static final int PERMISSIONS_SCREEN = 100;
    /**
     * When true, decoded barcodes are ignored; it is shared by the camera callback, the manual
     * dialog and the activity-result handler.
     */
    private static boolean inProcess;
    /**
     * Time in epoch milliseconds of the last InitJob start; the initial 0 lets the first
     * StartInitJob call run.
     */
    public static long lastInitJob = 0;
    /**
     * Any nonzero value makes ContinueInstall return without installing.
     */
    public static int installMode = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Activity = MainActivity.this;

        // Reset on every creation, so a recreated activity accepts scans again.
        inProcess = false;
        // Crashlytics reports are tagged with the device ID as the user ID.
        FirebaseCrashlytics.getInstance().setUserId(ProcessUtil.getDeviceID(Activity));

        splashImage = findViewById(R.id.imageView);
        mainView = findViewById(R.id.scanView);

        Toolbar myToolbar = findViewById(R.id.toolbar_scan);
        myToolbar.setTitle(R.string.toolbar_title_skeniraj);
        setSupportActionBar(myToolbar);

        barcodeScannerView = findViewById(R.id.zxing_barcode_scanner);
        barcodeScannerView.initializeFromIntent(getIntent());
        // Continuous decoding calls the callback for every decoded barcode rather than once, which
        // is why inProcess is needed to stop duplicate lookups.
        barcodeScannerView.decodeContinuous(callback);

    }

    private void setupDialog() {

        View managerInputView = getLayoutInflater().inflate(R.layout.dialog_input, null);

        TextInputEditText ins = managerInputView.findViewById(R.id.InputSdglfdNr);
        try {
            // Numeric password input gives a digit keyboard, and HideReturnsTransformationMethod
            // keeps the typed digits visible instead of masked.
            ins.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            ins.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }

        AlertDialog dialog = new MaterialAlertDialogBuilder(Activity)
                .setTitle(getString(R.string.manual_input)).create();

        managerInputView.findViewById(R.id.dialogCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        managerInputView.findViewById(R.id.dialogSubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blank input gets a validation toast; otherwise parseNumber must return a
                // non-empty string, and "" is reported as invalid input.
                if (ins.getText().toString().trim().length() == 0) {
                    ProcessUtil.makeToast(Activity, getString(R.string.manual_input_validation));
                } else {
                    String tmp = ProcessUtil.parseNumber(ins.getText().toString());
                    if ("".equals(tmp)) {
                        ProcessUtil.makeToast(Activity, getString(R.string.manual_input_invalid));
                    } else {
                        // The flag is set before the lookup starts so that barcodes scanned while
                        // the request runs are ignored.
                        inProcess = true;
                        processValidateShipment(tmp, dialog);
                        dialog.dismiss();
                        ProcessUtil.makeToast(Activity, "Obrada u tijeku. Molimo pri\u010dekajte");
                    }
                }
            }
        });

        dialog.setView(managerInputView);
        dialog.show();
        ProcessUtil.openKeyboard(Activity, ins);
    }

    /**
     * Fetches the shipment on a worker thread. An OK status with a non-empty shipment number opens
     * SignatureActivity, and inProcess stays true until onActivityResult clears it; any other
     * outcome shows a toast and clears the flag at once.
     */
    private void processValidateShipment(String sdglfdnr, AlertDialog alertDialog) {
        Thread thr = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String url = "https://gateway.example/getshipment/" + "?sdglfdnr=" + sdglfdnr;
                    String jsonString = HttpRequest.readJsonTextFromUrl(url);
                    Gson gson = new GsonBuilder().create();
                    APIShipmentResult result = gson.fromJson(jsonString, APIShipmentResult.class);

                    if (result.Status == GatewayAPIResultStatus.OK && result.getSdglfdnr().length() > 0) {
                        Intent intent = new Intent(Activity, SignatureActivity.class);
                        intent.putExtra("sdglfdnr", result.getSdglfdnr());
                        // Request code 1 is the value processActivityResult matches to clear
                        // inProcess and report the signature result.
                        startActivityForResult(intent, 1);
                    } else {
                        ProcessUtil.makeToast(Activity, result.Message);
                        inProcess = false;
                    }
                } catch (Exception ex) {
                    // Failures are recorded in Crashlytics, shown as a generic toast, and clear
                    // inProcess so scanning resumes.
                    FirebaseCrashlytics.getInstance().recordException(ex);
                    ProcessUtil.makeToast(Activity, "Dogodila se pogre\u0161ka");
                    inProcess = false;
                }
            }
        });
        thr.start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        processActivityResult(requestCode, resultCode, data);
    }

    /**
     * Dispatches returning activities. The unknown-sources settings screen with RESULT_OK retries
     * installOreo, the pre-Nougat installer screen exits the process, and request code 1 clears
     * inProcess whatever the result. A toast appears only for the ERROR_PROCESSING or Processed
     * codes, so a cancelled signature shows nothing.
     */
    private void processActivityResult(int requestCode, int resultCode, Intent data) {
        String result = "";
        if (requestCode == ResponseCode.INSTALL_PACKAGES_REQUESTCODE.getValue() && resultCode == RESULT_OK) {
            installOreo();
        } else if (requestCode == ResponseCode.INSTALL_SCREEN.getValue()) {
            Activity.finish();
            System.exit(0);
        }
        if (requestCode == 1) {
            inProcess = false;
        }
        if (requestCode == 1 && resultCode == ResponseCode.ERROR_PROCESSING.getValue()) {
            result = "Dogodila se pogre\u0161ka";
        } else if (requestCode == 1 && resultCode == ResponseCode.Processed.getValue()) {
            result = "Uspje\u0161no poslan potpis";
        }
        if (result.length() > 0) {
            ProcessUtil.makeToast(Activity, result);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only this activity's own request code is handled; a denial of any checked permission
        // shows the blocking alert, otherwise startup continues with authenticate.
        if (requestCode == PERMISSIONS_SCREEN) {
            if (hasRequiredPermissions() == false) {
                alertNoPermission();
                return;
            }
            authenticate();
        }
    }

    /**
     * Check if authentication is needed
     *
     * @return boolean
     */
    private boolean isLoginNeeded() {
        // The absolute difference means a stored login time in the future also counts toward the
        // 24-hour limit. TimeUnit.convert truncates, so 23 h 59 min gives 23 and no login, while
        // exactly 24 h requires one.
        long current = (new Date()).getTime();
        long lastlogin = ProcessUtil.getLastLoginDate();
        long diff = Math.abs(current - lastlogin);

        if (TimeUnit.HOURS.convert(diff, TimeUnit.MILLISECONDS) >= 24) {
            return true;
        }
        return false;
    }

    /**
     * Decision if show login or be on main screen
     */
    private void authenticate() {
        // When a login is needed, LoginActivity replaces this screen and finish stops it;
        // otherwise the splash fades out to reveal the scanner.
        if (isLoginNeeded()) {
            Intent intent = new Intent(Activity, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            Activity.finish();
            return;
        } else {
            hideSplash();
        }
    }

    /**
     * A one-second cross-fade to the splash image; the main view is set to GONE only when its
     * fade-out animation ends.
     */
    private void showSplash() {
        splashImage.setAlpha(0f);
        splashImage.setVisibility(View.VISIBLE);
        splashImage.animate().alpha(1f).setDuration(1000);
        mainView.animate().alpha(0f).setDuration(1000).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                mainView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * The reverse cross-fade: the main view fades in from alpha 0 while the splash fades out and
     * is then set to GONE.
     */
    private void hideSplash() {
        mainView.setAlpha(0f);
        mainView.setVisibility(View.VISIBLE);
        mainView.animate().alpha(1f).setDuration(1000);
        splashImage.animate().alpha(0f).setDuration(1000).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                splashImage.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Checking if all required permissions are OK
     *
     * @return boolean, true if OK
     */
    private boolean hasRequiredPermissions() {
        // Only INTERNET, read and write storage, and CAMERA are checked; the location, network
        // state and phone state permissions requested in askForPermissions do not affect the
        // result.
        boolean result = true;
        result &= (ContextCompat.checkSelfPermission(Activity, permission.INTERNET) == PackageManager.PERMISSION_GRANTED);
        result &= (ContextCompat.checkSelfPermission(Activity, permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        result &= (ContextCompat.checkSelfPermission(Activity, permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        result &= (ContextCompat.checkSelfPermission(Activity, permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
        return result;
    }

    /**
     * Starting initialization job, at most once every 30 seconds
     */
    public void StartInitJob() {
        long current = (new Date()).getTime();
        // Throttles InitJob to one run per 30 s: with the last start at t, a call at t+20 s is
        // skipped and one at t+31 s runs, passing the app version.
        if (current - lastInitJob > 30000) {
            new InitJob().execute(ProcessUtil.getVersion());
            lastInitJob = (new Date()).getTime();
        }
    }

    /**
     * Starting a request for missing permissions
     */
    private void askForPermissions() {
        // A second request is never made; the alert's OK button exits the app, and only that
        // button resets the counter.
        if (requestCount > 0) {
            alertNoPermission();
            return;
        }
        // The result arrives in onRequestPermissionsResult under PERMISSIONS_SCREEN.
        ActivityCompat.requestPermissions(Activity,
                new String[]{
                        permission.ACCESS_FINE_LOCATION,
                        permission.INTERNET,
                        permission.ACCESS_NETWORK_STATE,
                        permission.READ_PHONE_STATE,
                        permission.READ_EXTERNAL_STORAGE,
                        permission.WRITE_EXTERNAL_STORAGE,
                        permission.CAMERA
                },
                PERMISSIONS_SCREEN
        );
        requestCount++;
    }

    /**
     * Error message displayed if permissions are missing
     */
    private void alertNoPermission() {
        // This dialog cannot be cancelled, so the only way out is OK, which finishes the activity
        // and ends the process.
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setMessage(getText(R.string.no_permissions));
        builder.setTitle(getText(R.string.no_permissions_title));
        builder.setPositiveButton(getText(R.string.string_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Activity.finish();
                requestCount = 0;
                System.exit(0);
            }
        });
        builder.setCancelable(false);
        android.app.AlertDialog dialog = builder.show();
    }

    /**
     * New version detected event. Showing a notification with a message
     *
     * @param url URL address to download APK
     */
    public void InstallVersion(String url) {
        // The dialog cannot be cancelled, so the user must confirm, and OK starts downloading the
        // APK from url.
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setMessage(getText(R.string.new_version));
        builder.setTitle(getText(R.string.new_version_title));
        builder.setPositiveButton(getText(R.string.string_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                DownloadApk(url);
            }
        });
        builder.setCancelable(false);
        android.app.AlertDialog dialog = builder.create();
        dialog.show();

    }

    /**
     * Starting a background process for downloading new version APK file
     *
     * @param url URL address to download APK file
     */
    public void DownloadApk(String url) {
        new DownloadJob().execute(url);
    }

    /**
     * Installing APK file on device (SDK version Nougat and above)
     */
    public void installOreo() {
        // Below Android O there is no per-app install permission, so installing is allowed; from O
        // on, canRequestPackageInstalls decides.
        boolean unknownSourceAllowed = Build.VERSION.SDK_INT < Build.VERSION_CODES.O || getPackageManager().canRequestPackageInstalls();
        if (unknownSourceAllowed == false) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).setData(Uri.parse(String.format("package:%s", getPackageName())));
            // Opens the unknown-sources settings for this package; a RESULT_OK return brings
            // control back to installOreo through processActivityResult.
            startActivityForResult(intent, ResponseCode.INSTALL_PACKAGES_REQUESTCODE.getValue());
        } else {
            try {
                File apkFile = LocalStore.getExternalFile("appinstall.apk", false);
                // The authority is the package name plus ".fileprovider", so it must match a
                // FileProvider declared with that authority, or getUriForFile throws.
                Uri apkURI = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", apkFile);
                Intent intentOreo = new Intent(Intent.ACTION_INSTALL_PACKAGE, apkURI);
                List<ResolveInfo> resolvedIntentActivities = getPackageManager().queryIntentActivities(intentOreo, PackageManager.MATCH_DEFAULT_ONLY);
                // Each activity that can handle the install intent is granted read and write
                // access to the content URI so it can open the APK.
                for (ResolveInfo resolvedIntentInfo : resolvedIntentActivities) {
                    String packageName = resolvedIntentInfo.activityInfo.packageName;
                    grantUriPermission(packageName, apkURI, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
                intentOreo.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
                intentOreo.setDataAndType(apkURI, "application/vnd.android.package-archive");
                intentOreo.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intentOreo.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intentOreo);
            } catch (Exception ex) {
                // A failed install is only logged and recorded; the user sees no message.
                FirebaseCrashlytics.getInstance().recordException(ex);
                Log.e(TAG, "Error install oreo", ex);
            }
        }
    }

    /**
     * Installing APK file on device (ACTION_VIEW below Nougat)
     */
    public void ContinueInstall(String url) {
        // Does nothing while installMode is nonzero. From Nougat on it uses installOreo's content
        // URI; below Nougat it opens the file URI directly, and the returning INSTALL_SCREEN code
        // exits the process.
        if (installMode != 0) {
            return;
        }

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                installOreo();
            } else {
                File apkFile = LocalStore.getExternalFile("appinstall.apk", false);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivityForResult(intent, ResponseCode.INSTALL_SCREEN.getValue());
            }
        } catch (Exception ex) {
            Log.e(TAG, "Install new version", ex);
        }
    }

    /**
     * Error message displayed if contact with GatewayAPI failed.
     */
    public void contactServerFailed() {
        // Cannot be cancelled; OK finishes the activity and exits the process, because the screen
        // cannot work without the gateway.
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setMessage(getText(R.string.no_server));
        builder.setTitle(getText(R.string.no_server_title));
        builder.setPositiveButton(getText(R.string.string_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Activity.finish();
                System.exit(0);
            }
        });
        builder.setCancelable(false);
        android.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Event on Flashlight is turned ON
     */
    @Override
    public void onTorchOn() {
        torchIsOn = true;
        // menu is set in onCreateOptionsMenu, so the torch callbacks depend on the options menu
        // having been created first.
        MenuItem menuItem = menu.findItem(R.id.action_torch);
        menuItem.setIcon(R.drawable.ic_flash_on);
        menuItem.setTitle(R.string.scan_menu_torch_on);
        barcodeScannerView.setTorchOn();
    }

    /**
     * Event on Flashlight is turned OFF
     */
    @Override
    public void onTorchOff() {
        torchIsOn = false;
        MenuItem menuItem = menu.findItem(R.id.action_torch);
        menuItem.setIcon(R.drawable.ic_flash_off);
        menuItem.setTitle(R.string.scan_menu_torch_off);
        barcodeScannerView.setTorchOff();
    }

    /**
     * Turning ON or OFF Flashlight
     */
    public void switchFlashlight() {
        // torchIsOn is the only record of the torch state, so each call flips it and updates both
        // the menu item and the camera.
        if (torchIsOn == false) {
            onTorchOn();
        } else {
            onTorchOff();
        }
    }

    /**
     * Event on ActionBar Menu item selected
     *
     * @param item
     * @return boolean
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {

            // The list comes from dialog_multi_choice_array: index 0 opens manual entry, and any
            // other index logs out and restarts MainActivity with CLEAR_TOP so its startup checks
            // run again.
            final String[] items = getResources().getStringArray(R.array.dialog_multi_choice_array);

            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
            builder.setTitle(R.string.settings)
                    .setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The 'which' argument contains the index position
                            // of the selected item
                            if (which == 0) {
                                setupDialog();
                            } else {
                                ProcessUtil.logoutUser();
                                Intent intent = new Intent(Activity, MainActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                Activity.finish();
                            }
                            dialog.dismiss();
                        }
                    }).show();

        } else if (id == R.id.action_torch) {
            switchFlashlight();
            return true;
        }
        // Every other item is passed to super, but true is still returned.
        super.onOptionsItemSelected(item);
        return true;
    }

    /**
     * Checking if device has Flashlight
     *
     * @return boolean
     */
    private boolean hasFlash() {
        return getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    /**
     * Event on ActionBar Menu load event
     *
     * @param menu Menu object - used for additional actions on menu item
     * @return boolean
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_scan, menu);
        // Kept so that onTorchOn and onTorchOff can update the torch item later.
        this.menu = menu;
        MenuItem item = menu.findItem(R.id.action_torch);
        // The torch item is hidden on devices without a camera flash, so switchFlashlight cannot
        // be reached there.
        if (!hasFlash()) {
            item.setVisible(false);
        }
        return true;
    }
    /**
     * Event just before Activity is displayed
     */
    @Override
    protected void onResume() {
        super.onResume();

        // The camera and the init job start only while the last login is still valid; otherwise
        // authenticate will redirect to the login screen.
        if (isLoginNeeded() == false) {
            barcodeScannerView.resume();
            StartInitJob();
        }

        splashImage.setVisibility(View.VISIBLE);
        // After 2000 ms the permission check runs: a missing permission leads to a request (or the
        // exit alert on a repeat), and otherwise authenticate decides between the login screen and
        // hiding the splash.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (hasRequiredPermissions() == false) {
                    askForPermissions();
                } else {
                    authenticate();
                }
            }
        }, 2000);

    }

    /**
     * Event just before Activity is paused
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Pausing releases the camera while the activity is not in the foreground; onResume
        // resumes it only when no login is needed.
        barcodeScannerView.pause();
    }

    /**
     * Capturing key down events passed to the View.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The scanner view handles a key first; the activity's default handling runs only when the
        // view does not consume it.
        return barcodeScannerView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    /**
     * BarcodeCallback to capture scanned barcodes.
     */
    private BarcodeCallback callback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            // Barcodes without text are ignored; parseNumber must yield a non-empty string, and
            // inProcess blocks repeats while a lookup or signature is pending.
            if (result.getText() == null) {
                return;
            }
            String tmp = ProcessUtil.parseNumber(result.getText());

            if (tmp.length() > 0 && !inProcess) {
                inProcess = true;
                processValidateShipment(tmp, null);
            }
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {
        }
    };

}
