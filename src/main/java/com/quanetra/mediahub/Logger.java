package com.quanetra.mediahub;

import android.util.Log;

/** Writes the app's error codes to Android's log. */
public final class Logger {

    private static final String TAG = "Quanetra";

    private Logger() {}

    public static void log(String code) {
        Log.w(TAG, code);
    }
}
