/*
 * Shows the device ID as read-only text beside a PIN field. On submit it checks that the PIN is
 * not blank, then on a worker thread sends the device ID and PIN to the gateway's authenticate
 * endpoint and parses the JSON reply with Gson. A reply with OK status and a non-empty DriverID
 * stores the login time, driver ID and key through ProcessUtil, then replaces this screen with
 * MainActivity. Any other reply, or any exception, ends in a toast.
 */
package hr.galbelix.pssignature.Interface;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import hr.galbelix.pssignature.APIClasses.APIAuthenticateResult;
import hr.galbelix.pssignature.Classes.ProcessUtil;
import hr.galbelix.pssignature.Communication.HttpRequest;
import hr.galbelix.pssignature.Enums.GatewayAPIResultStatus;
import hr.galbelix.pssignature.R;

import java.net.URLEncoder;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Validate device and PIN on GatewayAPI (authenticate).
 */
public class LoginActivity extends AppCompatActivity {

    private final String TAG = LoginActivity.class.getSimpleName();
    /**
     * Holds this instance so the anonymous listeners and the worker thread can pass it as the
     * context; it is set in onCreate before any listener is attached.
     */
    private LoginActivity Activity;
    private TextInputEditText inputDeviceID;
    private TextInputEditText inputPin;
    private MaterialButton button;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        Activity = this;

        inputDeviceID = findViewById(R.id.InputDeviceID);
        // TYPE_NULL together with a null key listener makes the field uneditable, while
        // setTextIsSelectable still lets the user select and copy the ID.
        inputDeviceID.setInputType(InputType.TYPE_NULL);
        inputDeviceID.setTextIsSelectable(true);
        inputDeviceID.setKeyListener(null);
        inputDeviceID.setText(ProcessUtil.getDeviceID(Activity));
        inputDeviceID.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Nothing can be typed here, so the keyboard is hidden whenever the field gains
                // focus.
                if (hasFocus == true) {
                    ProcessUtil.closeKeyboard(Activity);
                }
            }
        });

        inputPin = findViewById(R.id.InputPIN);
        button = findViewById(R.id.ButtonSubmit);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                ProcessUtil.closeKeyboard(Activity);
                // The AtomicReference lets validate hand back a message alongside its boolean
                // result; it starts empty and is only shown when validation fails.
                AtomicReference<String> errorMessage = new AtomicReference<>("");

                if (validate(errorMessage)) {
                    // The HTTP call runs off the main thread, because Android throws
                    // NetworkOnMainThreadException for network access on the UI thread.
                    Thread thr = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The PIN is URL-encoded as UTF-8 so characters such as & or
                                // spaces cannot break the query string; the device ID is appended
                                // as it is.
                                String url = "https://gateway.example/authenticate/" +
                                        "?deviceid=" + ProcessUtil.getDeviceID(Activity) + "&pin="
                                        + URLEncoder.encode(String.valueOf(inputPin.getText()), "UTF-8");
                                String jsonString = HttpRequest.readJsonTextFromUrl(url);
                                Gson gson = new GsonBuilder().create();
                                APIAuthenticateResult result = gson.fromJson(jsonString, APIAuthenticateResult.class);
                                // A null DriverID is turned into "" so the length check below
                                // cannot throw.
                                String driverid = result.DriverID == null ? "" : result.DriverID;

                                // Both a status of OK and a non-empty driver ID are required; an
                                // OK reply without a DriverID is treated as a failure.
                                if (result.Status == GatewayAPIResultStatus.OK && driverid.length() > 0) {
                                    ProcessUtil.setLastLoginDate();
                                    ProcessUtil.setDriverID(driverid);
                                    ProcessUtil.setSubmitKey(result.Key);
                                    Intent intent = new Intent(Activity, MainActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                    Activity.finish();
                                } else {
                                    // The server's Message is preferred, but a message that is
                                    // null or only whitespace (for example "  ", which trims to
                                    // length 0) falls back to the generic login_failed text.
                                    boolean isShown = false;
                                    if (result.Message!=null){
                                        if (result.Message.trim().length() > 0) {
                                            ProcessUtil.makeToast(Activity, result.Message);
                                            isShown = true;
                                        }
                                    }
                                    if (!isShown) {
                                        ProcessUtil.makeToast(Activity, getString(R.string.login_failed));
                                    }
                                }
                            } catch (Exception ex) {
                                // This catches network and parse failures, including a null result
                                // from Gson on an empty body, which would otherwise throw when
                                // result.DriverID is read.
                                ex.printStackTrace();
                                ProcessUtil.makeToast(Activity, getString(R.string.login_failed));
                            }
                        }
                    });
                    thr.start();
                } else {
                    ProcessUtil.makeToast(Activity, errorMessage.toString());
                }
            }
        });
    }

    /**
     * Checking validation on PIN.
     *
     * @param errorMessage String - used for returning error message
     * @return boolean
     */
    private boolean validate(AtomicReference<String> errorMessage) {
        // Only emptiness is checked: the PIN is trimmed first, so "   " fails with
        // login_empty_pin, while any other text passes with an empty message.
        boolean isOK = true;
        String result = "";
        int length = inputPin.getText().toString().trim().length();
        if (length == 0) {
            result += getText(R.string.login_empty_pin);
            isOK = false;
        }
        errorMessage.set(result);
        return isOK;
    }


}
