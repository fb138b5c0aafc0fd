/*
 * Takes a SIM ICCID typed twice, makes sure storage and camera permissions are granted, validates
 * the SIM through ApiRequest and, on success, stores the returned values and opens
 * CapturePhotoActivity. A Next tap goes through mayRequestPermissions. Then nextPage runs at once
 * if everything is granted, or later from onRequestPermissionsResult once the system dialog grants
 * it all. nextPage checks permissions, network and both inputs again before it sends the request.
 * The two fields refuse long-press and selection menus, so the confirmation has to be typed.
 * showAlert allows only one of its dialogs at a time.
 */
package com.solnetor.simregistration_bel;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solnetor.simregistration_bel.common.Logger;
import com.solnetor.simregistration_bel.common.NetworkDetailsProvider;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {

    private String TAG = LoginActivity.class.getName();
    private EditText mIccidEt, mConfirmIccidEt;
    private TextView mNextTv;
    private ProgressBar mProgressBar;
    private static final int SPLASH_DISPLAY_LENGTH = 2000;
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
     */
    private final int REQUEST_PERMISSIONS = 0;
    private int activityCount = 0;
    /**
     * Set once the permissions were requested. A permission still missing after that and without a
     * rationale was denied for good, so only app settings can grant it.
     */
    private boolean permissionsRequested = false;
    /**
     * Non-null while a dialog from showAlert is on screen. Its OK button sets this back to null,
     * and until then further showAlert calls are ignored.
     */
    AlertDialog alertDialog_box = null;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.login);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(ContextCompat.getColor(this,R.color.colorPrimaryDark_ststusbar));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getSupportActionBar().setElevation(0f);
        }
        activityCount++;

        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        mIccidEt = (EditText) findViewById(R.id.iccid_et);
        mConfirmIccidEt = (EditText) findViewById(R.id.confirm_iccid);

        // Turning off long-click and using selection callbacks that return false from
        // onCreateActionMode blocks the cut/copy/paste menu. The ICCID then cannot be pasted from
        // one field into the other.
        mConfirmIccidEt.setLongClickable(false);
        mIccidEt.setLongClickable(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);
        Logger.print(TAG, "LangCode " + AppPreferences.instance().getLanguage());
        mNextTv = (TextView) findViewById(R.id.next_tv);
        mNextTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When this returns false, nextPage runs later from onRequestPermissionsResult or
                // on a later tap after the user grants access in settings.
                if (mayRequestPermissions()) {
                    nextPage();
                }
            }
        });

        // Returning false from onCreateActionMode cancels the selection action mode before any
        // menu appears.
        mConfirmIccidEt.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode actionMode) {

            }
        });

        mIccidEt.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode actionMode) {

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Enables Next again when returning from CapturePhotoActivity or from the app settings
        // screen.
        mNextTv.setEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes the activity and the item is still passed on to the superclass, whose result
        // is returned.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns true below API 23, or when read storage, write storage and camera are all granted. A
     * permission that was denied before, whether it still warrants a rationale or was denied for
     * good after a request, gets a dialog pointing to app settings instead of a request. Any other
     * missing permission is requested in one batch. In both cases the caller is told to wait.
     */
    private boolean mayRequestPermissions() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int readStoragePermission = checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE);
            int writeStoragePermission = checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int cameraPermission = checkSelfPermission(Manifest.permission.CAMERA);
            List<String> listPermissionsNeeded = new ArrayList<>();
            // Set when any missing permission either warrants a rationale or is still missing
            // after this activity already requested it.
            boolean BLOCKED_OR_NEVER_ASKED = false;
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                // Trace: on the first tap with the camera never asked, the rationale is false and
                // permissionsRequested is false, so CAMERA joins the batch. If the user denies it,
                // the next tap finds the rationale true or permissionsRequested set, so the
                // settings dialog is shown.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE) || permissionsRequested) {
                    BLOCKED_OR_NEVER_ASKED = true;
                } else {
                    listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                }
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) || permissionsRequested) {
                    BLOCKED_OR_NEVER_ASKED = true;
                } else {
                    listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA) || permissionsRequested) {
                    BLOCKED_OR_NEVER_ASKED = true;
                } else {
                    listPermissionsNeeded.add(Manifest.permission.CAMERA);
                }
            }
            // The dialog takes precedence over the batch, so permissions still in
            // listPermissionsNeeded are not requested in this pass.
            if (BLOCKED_OR_NEVER_ASKED) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setCancelable(false);
                alertDialogBuilder.setTitle(getString(R.string.permission_rationale_title)).setMessage(getString(R.string.permission_nedd_takephoto));
                alertDialogBuilder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    @TargetApi(Build.VERSION_CODES.M)
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Opens the system app-details page for the package given in the URI,
                        // where the user can grant the permissions by hand.
                        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.solnetor.simregistration_bel")));
                    }
                });
                AlertDialog dialog = alertDialogBuilder.create();
                dialog.show();
                return false;
            }
            if (!listPermissionsNeeded.isEmpty()) {
                // From here on, a permission still missing in this activity instance counts as
                // blocked. That covers one denied with "don't ask again", which shows no
                // rationale.
                requestPermissions(listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_PERMISSIONS);
                permissionsRequested = true;
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // grantResults is empty when the request was interrupted, and then nothing happens.
        if (requestCode == REQUEST_PERMISSIONS && grantResults.length > 0) {
            // Continue only when every requested permission was granted
            boolean allGranted = true;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
            if (allGranted) {
                // On any denial nothing happens. The next Next tap finds permissionsRequested set
                // and shows the settings dialog.
                nextPage();
            }
        }
    }

    void nextPage() {
        // Permissions are checked again because this method is also reached from the permission
        // callback. Any missing one makes it return without a message.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int readStoragePermission = checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE);
            int writeStoragePermission = checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int cameraPermission = checkSelfPermission(Manifest.permission.CAMERA);
            if (readStoragePermission != PackageManager.PERMISSION_GRANTED || writeStoragePermission != PackageManager.PERMISSION_GRANTED || cameraPermission != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        // Without a connection the user gets an alert and Next stays enabled, so the tap can be
        // retried.
        if (!NetworkDetailsProvider.getInstance().isConnectingToInternet()) {
            mNextTv.setEnabled(true);
            showAlert(getString(R.string.alert), getString(R.string.no_internet));
        } else {
            final String iccid = mIccidEt.getText().toString();
            String confirmIccid = mConfirmIccidEt.getText().toString();

            // Checks run in order: empty ICCID, empty confirmation, then an exact string match. A
            // mismatch clears both fields, so both have to be typed again.
            if (TextUtils.isEmpty(iccid)) {
                showAlert(getString(R.string.alert), getString(R.string.iccid_invalid_alert));
                mNextTv.setEnabled(true);
            } else if (TextUtils.isEmpty(confirmIccid)) {
                showAlert(getString(R.string.alert), getString(R.string.confirm_iccid_invalid_alert));
                mNextTv.setEnabled(true);
            } else if (!iccid.equals(confirmIccid)) {
                showAlert(getString(R.string.alert), getString(R.string.iccids_mismatch_alert));
                mConfirmIccidEt.setText("");
                mIccidEt.setText("");
                mNextTv.setEnabled(true);
            } else {
                // Progress is shown and Next disabled while the request runs. Both response
                // callbacks undo this first.
                mProgressBar.setVisibility(View.VISIBLE);
                mNextTv.setEnabled(false);

                ApiRequest.instance().validateSimDetails(iccid, new ApiResponse() {
                    @Override
                    public void HandleResponse(int type, JSONObject response) {
                        mProgressBar.setVisibility(View.GONE);
                        mNextTv.setEnabled(true);

                        // A null response, or a JSONException from a missing key, only ends the
                        // spinner and shows no alert.
                        if (response != null) {
                            try {
                                int errCode = response.getInt("errcode");
                                // errcode 0 means success. The ICCID is saved, and the trimmed
                                // mobileno, faceendpoint and subscriptionkey are stored under
                                // "mobile_no", "endPoint" and "SubscriptionKey" before the photo
                                // screen opens.
                                if (errCode == 0) {
                                    AppPreferences.instance().saveSimInfo(iccid);
                                    String mobileNo = response.getString("mobileno").trim();
                                    String endPoint = response.getString("faceendpoint").trim();
                                    String subscriptionkey = response.getString("subscriptionkey").trim();

                                    AppPreferences.instance().saveStringValue("mobile_no", mobileNo);
                                    AppPreferences.instance().saveStringValue("endPoint", endPoint);
                                    AppPreferences.instance().saveStringValue("SubscriptionKey", subscriptionkey);
                                    startActivity(new Intent(LoginActivity.this, CapturePhotoActivity.class));
                                } else {
                                    // Any other errcode shows the server's errmsg text as it is.
                                    showAlert(getString(R.string.alert), response.getString("errmsg"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void ErrorResponse(int type, String response) {
                        mProgressBar.setVisibility(View.GONE);
                        mNextTv.setEnabled(true);

                        // Any error text containing "Timeout" is replaced by a fixed retry
                        // message. All other error text is shown as received.
                        if (response.contains("Timeout"))
                            showAlert(getString(R.string.alert), "Request Timeout Please try again later");
                        else
                            showAlert(getString(R.string.alert), response);
                    }
                });
            }
        }
    }

    /**
     * Shows a non-cancelable dialog with one OK button, but only when none of its own is showing.
     * If a second call arrives while one is open, its message is dropped and the first stays.
     * Exceptions thrown while building or showing it are caught and only printed.
     */
    private void showAlert(String title, String message) {
        try {
            if (alertDialog_box == null) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setCancelable(false);
                alertDialogBuilder.setTitle(title).setMessage(message);
                alertDialogBuilder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        alertDialog_box = null;
                    }
                });
                alertDialog_box = alertDialogBuilder.create();
                alertDialog_box.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
