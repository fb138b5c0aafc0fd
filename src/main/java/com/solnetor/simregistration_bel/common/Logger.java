/*
 * Thin stateless helpers for the screens: debug logging, a one-button alert and hiding the soft
 * keyboard.
 */
package com.solnetor.simregistration_bel.common;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Log output, alerts and the soft keyboard, shared by the screens.
 */
public class Logger {

    public static void print(String tag, String message) {
        // String.valueOf turns a null message into the text "null", so logging does not fail on
        // it.
        Log.d(tag, String.valueOf(message));
    }

    public static void showAlert(Context context, String title, String message) {
        // Showing a dialog fails when the context is not a running activity. The exception is
        // printed and no alert appears.
        try {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
            // Not cancelable, so only the OK button closes it.
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.setTitle(title).setMessage(message);
            alertDialogBuilder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialogBuilder.create().show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void closeKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Without an input method service or a view, nothing happens. The view's window token
        // selects the window whose keyboard is hidden.
        if (imm != null && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
