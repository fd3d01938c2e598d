// Stand-in for Firebase Crashlytics (crash reporting), which needs a Firebase project that can't be
// had here: it only logs the exceptions it is handed.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {

    private static final String TAG = "CRASHLYTICS";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void recordException(Throwable throwable) {
        Log.w(TAG, "recordException()", throwable);
    }
}
