/*
 * Stand-in for Firebase Crashlytics, the remote crash-reporting service (its library does not
 * resolve here). It sends nothing: it writes what the app reports to android.util.Log.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {

    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void recordException(Throwable throwable) {
        Log.e(TAG, "Recorded exception", throwable);
    }

    public void setUserId(String identifier) {
        Log.i(TAG, "User ID: " + identifier);
    }
}
