package com.solnetor.simregistration_bel.common;

import android.util.Log;

/**
 * Log of the face detection and verification steps.
 */
public class LogHelper {

    public static void addVerificationLog(String log) {
        Log.d("Verification", String.valueOf(log));
    }
}
