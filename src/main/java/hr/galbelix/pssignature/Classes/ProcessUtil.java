/*
 * Gathers app-wide helpers: device and version lookup, values kept in the default shared
 * preferences, parsing of numbers with fixed prefixes, and UI helpers for toasts and the soft
 * keyboard. The preference methods all go through getSettings, which takes its context from
 * PSSignatureApplication, and every setter writes synchronously with commit. The login time,
 * submit key and driver ID live under fixed keys. The UI helpers post their work to the main
 * thread and log any exception instead of throwing it.
 */
package hr.galbelix.pssignature.Classes;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Calendar;
import java.util.Date;

public class ProcessUtil {

    private static final String TAG = ProcessUtil.class.getSimpleName();
    private static final String loginKey = "lastlogin";
    private static final String submitKey = "submitKey";
    /**
     * Holds the last toast shown so makeToast can cancel it before showing the next one; it is
     * only touched inside the UI-thread runnable.
     */
    private static Toast t = null;

    public static final String apiKey = "YOUR_API_KEY";

    public static final String siteURL =  "https://pssignature.example";
    public static final String siteURLPrefix =  "pssignature.example";

    private static String driverKey = "driverID";

    @SuppressLint("HardwareIds")
    public static String getDeviceID(Activity a)
    {
        // Reads ANDROID_ID from secure settings through the application context's content
        // resolver.
        return Settings.Secure.getString(a.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getVersion()
    {
        // Stays "default" when the package lookup throws; the exception is then reported to
        // Crashlytics and logged.
        String version = "default";
        try
        {
            Context context = PSSignatureApplication.getAppContext();
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        }
        catch (Exception exc)
        {
            FirebaseCrashlytics.getInstance().recordException(exc);
            Log.e("Install", exc.getMessage());
        }

        return version;
    }

    public static SharedPreferences getSettings()
    {
        // Returns null when obtaining the preferences throws, after reporting the exception to
        // Crashlytics.
        try
        {
            return PreferenceManager.getDefaultSharedPreferences(PSSignatureApplication.getAppContext());
        }
        catch (Exception exc)
        {
            FirebaseCrashlytics.getInstance().recordException(exc);
        }

        return null;
    }

    public static long getLastLoginDate()
    {
        SharedPreferences settings = getSettings();
        // With no saved login, the default is now minus three days: called at noon, it returns the
        // millisecond time of noon three days earlier. Calendar.add rolls over month and year
        // boundaries.
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        cal.add(Calendar.DAY_OF_YEAR, -3);
        return settings.getLong(loginKey, cal.getTimeInMillis());
    }

    public static void setLastLoginDate()
    {
        SharedPreferences settings = getSettings();
        SharedPreferences.Editor editor = settings.edit();
        // Stores epoch milliseconds, the same unit that getLastLoginDate returns.
        editor.putLong(loginKey, new Date().getTime());
        editor.commit();
    }

    public static String getSubmitKey()
    {
        SharedPreferences settings = getSettings();
        // Returns an empty string when no submit key has been saved.
        return settings.getString(submitKey, "");
    }

    public static void setSubmitKey(String value)
    {
        SharedPreferences settings = getSettings();
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(submitKey, value);
        editor.commit();
    }

    public static void logoutUser()
    {
        SharedPreferences settings = getSettings();
        SharedPreferences.Editor editor = settings.edit();
        // Only the login time is removed; the submit key and driver ID stay stored, and
        // getLastLoginDate goes back to its three-day default.
        editor.remove(loginKey);
        editor.commit();
    }

    // Strips a "0191001" or "191001" prefix and keeps the next 8 characters; returns "" if invalid
    public static String parseNumber(String Number)
    {
        boolean Valid = true;
        if (Number.startsWith("0191001"))
        {
            // Example: "0191001123456789" becomes "123456789" after the 7-character prefix, then
            // keeps the first 8 characters, "12345678"; "0191001123" leaves only 3 characters and
            // returns "".
            Number = Number.substring(7);
            if (Number.length() >= 8)
                Number = Number.substring(0, 8);
            else
                Valid = false;
        }
        else if (Number.startsWith("191001"))
        {
            // Example: "19100112345678" drops the 6-character prefix, leaving exactly "12345678".
            Number = Number.substring(6);
            if (Number.length() >= 8)
                Number = Number.substring(0, 8);
            else
                Valid = false;
        }
        else
        {
            // Without either prefix, the input is returned unchanged only when it is exactly 8
            // characters long; "1234567" or "123456789" returns "". A null input throws at
            // startsWith.
            if (Number.length()!=8)
                Valid = false;
        }

        if (!Valid)
            return "";

        return Number;
    }

    public static void setDriverID(String value)
    {
        SharedPreferences settings = getSettings();
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(driverKey, value);
        editor.commit();
    }

    public static String getDriverID()
    {
        SharedPreferences settings = getSettings();
        // Returns an empty string until setDriverID has stored a value.
        return settings.getString(driverKey, "");
    }

    public static void makeToast (Activity activity, final String message)
    {
        try
        {
            // Posting to the UI thread lets background threads call this; cancelling the previous
            // toast first keeps messages from queuing behind one another.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try
                    {
                        if (t!=null)
                            t.cancel();
                    }catch (Exception ee){}
                    t = Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_LONG);
                    // Centred on the screen with no offset.
                    t.setGravity(Gravity.CENTER, 0, 0);
                    t.show();
                }
            });
        }
        catch (Exception exc)
        {
            Log.e(TAG, exc.getMessage(), exc);
        }
    }

    public static void openKeyboard(final Activity activity, final TextInputEditText input)
    {
        try
        {
            // Does nothing when the field already has text, so the keyboard opens only for an
            // empty field.
            if (input.getText().length() > 0)
                return;

            input.setFocusableInTouchMode(true);
            input.requestFocus();
            // Runs 200 ms later through the view's message queue, after the focus request above.
            input.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(input, 0);
                    }
                    catch (Exception e)
                    {
                        Log.e(TAG, e.getMessage(), e);
                    }
                }
            }, 200);
        }
        catch (Exception exGeneral)
        {
            Log.e(TAG, exGeneral.getMessage(), exGeneral);
        }
    }

    public static void closeKeyboard(final Activity activity)
    {
        try
        {
            // Hides the keyboard 100 ms later on the main looper; if no view has focus,
            // getCurrentFocus returns null and the resulting exception is logged.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    try
                    {
                        InputMethodManager imm = (InputMethodManager)
                                activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                    catch (Exception e)
                    {
                        Log.e(TAG, e.getMessage(), e);
                    }
                }
            }, 100);
        }
        catch (Exception exGeneral)
        {
            Log.e(TAG, exGeneral.getMessage(), exGeneral);
        }
    }

}
