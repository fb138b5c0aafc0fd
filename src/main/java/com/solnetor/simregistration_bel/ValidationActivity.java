/*
 * Collects a customer's first name, last name, birth date and phone number beside two stored
 * pictures, saves the entered values in AppPreferences and uploads them through ApiRequest. A
 * submit tap shows a progress dialog, checks connectivity, runs validateFields, saves the fields,
 * checks connectivity again and calls uploadData, whose callbacks either open ResultActivity or
 * report the failure. The birth date is entered only through a date picker whose last choice is
 * kept in myCalendar. onResume refills every field and both images from stored values each time
 * the screen comes to the front. Back and the action-bar home button both lead to LoginActivity.
 */
package com.solnetor.simregistration_bel;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.solnetor.simregistration_bel.common.Logger;
import com.solnetor.simregistration_bel.common.NetworkDetailsProvider;
import com.solnetor.simregistration_bel.common.SessionManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ValidationActivity extends BaseActivity {
    /**
     * Log tag used by both upload callbacks.
     */
    private String TAG = ValidationActivity.class.getName();
    private ImageView mPhotoIdIv, mSelfieIv;
    private EditText mDobEt, mDocumentNumberEt, mFirstNameEt, mLastNameEt, mPhoneNoEt;
    private TextView mSubmitTv;
    /**
     * Shared by the submit handler, validateFields and both upload callbacks; each path that ends
     * a submit attempt must dismiss it, because the user cannot.
     */
    ProgressDialog progressDialog;

    /**
     * Starts at the current moment and then holds the last picked date, which seeds the next
     * picker; a date restored in onResume does not update it.
     */
    Calendar myCalendar = Calendar.getInstance();
    /**
     * Non-null while a dialog from showAlert is open, which blocks a second one from stacking on
     * top.
     */
    private AlertDialog alertDialog_idproof = null;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.validate_layout);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getSupportActionBar().setElevation(0);
        }
        //Action bar customization
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);

        mPhotoIdIv = findViewById(R.id.photo_id);
        mSelfieIv = findViewById(R.id.selfie_id);
        mDobEt = findViewById(R.id.dob);
        mDocumentNumberEt = findViewById(R.id.email);
        mFirstNameEt = findViewById(R.id.firstname);
        mLastNameEt = findViewById(R.id.lastname);
        mPhoneNoEt = findViewById(R.id.phone_no);
        mSubmitTv = findViewById(R.id.submit_tv);

        // Not cancelable by back or outside touch, so it stays up until code dismisses it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(getString(R.string.progress_dialog_title));
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        mSubmitTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled before any check, so a second tap cannot start a parallel
                // upload while this one is running.
                progressDialog.show();
                mSubmitTv.setEnabled(false);
                if (!NetworkDetailsProvider.getInstance().isConnectingToInternet()) {
                    progressDialog.dismiss();
                    mSubmitTv.setEnabled(true);
                    Logger.showAlert(ValidationActivity.this, getString(R.string.alert),
                            getString(R.string.no_internet));
                } else {
                    // validateFields re-enables the button and dismisses the progress dialog
                    // itself when a field is empty, so this branch needs no else.
                    if (validateFields(mFirstNameEt.getText().toString().trim(),
                            mLastNameEt.getText().toString().trim(), mDobEt.getText().toString().trim(),
                            mDocumentNumberEt.getText().toString().trim(), mPhoneNoEt.getText().toString().trim())) {
                        // Disabled again because validateFields has just enabled it.
                        mSubmitTv.setEnabled(false);
                        // Saved before the upload starts, so the values survive a failed upload
                        // and onResume restores them.
                        AppPreferences.instance().saveStringValue("firstname", mFirstNameEt.getText().toString().trim());
                        AppPreferences.instance().saveStringValue("lastname", mLastNameEt.getText().toString().trim());
                        AppPreferences.instance().saveStringValue("dob", mDobEt.getText().toString().trim());
                        AppPreferences.instance().saveStringValue("mobile_no", mPhoneNoEt.getText().toString().trim());
                        // Connectivity is checked again; this failure path uses the activity's own
                        // showAlert, which opens nothing while its previous alert is still
                        // showing.
                        if (!NetworkDetailsProvider.getInstance().isConnectingToInternet()) {
                            progressDialog.dismiss();
                            mSubmitTv.setEnabled(true);
                            showAlert(ValidationActivity.this, getString(R.string.alert),
                                    getString(R.string.no_internet));
                        } else {
                            ApiRequest.instance().uploadData(ValidationActivity.this, "0", new ApiResponse() {
                                @Override
                                public void HandleResponse(int type, JSONObject response) {
                                    // Re-enabled for every server reply, success or not.
                                    mSubmitTv.setEnabled(true);
                                    Logger.print(TAG, " Response save data " + response.toString());
                                    try {
                                        // errcode 0 means success; any other value shows errmsg. A
                                        // reply without an errcode key throws JSONException, which
                                        // only dismisses the dialog and shows nothing to the user.
                                        if (response.getInt("errcode") == 0) {
                                            progressDialog.dismiss();
                                            // This activity is not finished, so back from
                                            // ResultActivity returns here and onResume reloads the
                                            // fields.
                                            startActivity(new Intent(ValidationActivity.this, ResultActivity.class));
                                        } else {
                                            progressDialog.dismiss();
                                            Logger.showAlert(ValidationActivity.this, getString(R.string.alert),
                                                    response.getString("errmsg"));

                                        }
                                    } catch (JSONException e) {
                                        progressDialog.dismiss();
                                        e.printStackTrace();
                                    }


                                }

                                @Override
                                public void ErrorResponse(int type, String response) {
                                    // Transport errors are only logged; the user sees the dialog
                                    // close with no message.
                                    progressDialog.dismiss();
                                    mSubmitTv.setEnabled(true);
                                    Logger.print(TAG, " Errror save data " + response);
                                }
                            });
                        }
                    }
                }

            }
        });

        mDobEt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger.closeKeyboard(ValidationActivity.this, view);
                // Calendar.DATE is the same field as DAY_OF_MONTH, so the picker opens on the last
                // chosen day, or today before any choice.
                DatePickerDialog datePickerDialog = new DatePickerDialog(ValidationActivity.this, onDateSetListener,
                        myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DATE));
                // Caps the picker at the current time, so a future birth date cannot be picked.
                datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());
                datePickerDialog.show();
            }
        });
        // Long-press is turned off for these four fields, and the callbacks below stop the
        // selection menu, so text cannot be pasted into them; the phone number field keeps both.
        mFirstNameEt.setLongClickable(false);
        mLastNameEt.setLongClickable(false);
        mDobEt.setLongClickable(false);
        mDocumentNumberEt.setLongClickable(false);

        // Returning false from onCreateActionMode cancels the action mode, so no cut, copy or
        // paste toolbar appears; the next three callbacks do the same for their fields.
        mFirstNameEt.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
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
        mLastNameEt.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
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
        mDobEt.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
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
        mDocumentNumberEt.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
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

    /**
     * monthOfYear is zero-based like Calendar.MONTH, so it is stored unchanged.
     */
    final DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            myCalendar.set(Calendar.YEAR, year);
            myCalendar.set(Calendar.MONTH, monthOfYear);
            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            updateLabel();
        }
    };

    private void updateLabel() {
        // For 5 March 1990 the field shows "05-03-1990"; the fixed locale keeps the text the same
        // whatever the device language.
        String myFormat = "dd-MM-yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.UK);
        mDobEt.setText(sdf.format(myCalendar.getTime()));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on first start and on every return, so unsubmitted edits are replaced by the stored
        // values when the user comes back to this screen.
        mFirstNameEt.setText(AppPreferences.instance().getStringValue("firstname"));
        mLastNameEt.setText(AppPreferences.instance().getStringValue("lastname"));
        // Restored from the "number" key, which the submit handler does not write.
        mDocumentNumberEt.setText(AppPreferences.instance().getStringValue("number"));
        mDobEt.setText(AppPreferences.instance().getStringValue("dob"));
        // When no number is stored, the value from getSimInfo is shown and saved, so later resumes
        // read it from the "mobile_no" key.
        if (!AppPreferences.instance().getStringValue("mobile_no").equals("")) {
            mPhoneNoEt.setText(AppPreferences.instance().getStringValue("mobile_no"));
        } else {
            mPhoneNoEt.setText(AppPreferences.instance().getSimInfo());
            AppPreferences.instance().saveStringValue("mobile_no", AppPreferences.instance().getSimInfo());
        }

        // Both images are decoded again on every resume from paths held by SessionManager; a
        // missing path leaves the view blank.
        mPhotoIdIv.setImageBitmap(getScaledBitmap(SessionManager.getString("id_proff_path", this)));

        mSelfieIv.setImageBitmap(getScaledBitmap(SessionManager.getString("selfi_profilepic", this)));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        // Only the home button is handled here; every item still goes on to the superclass.
        switch (id) {
            case android.R.id.home:
                backAction();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // backAction already finishes this activity before the default back handling runs.
        backAction();
        super.onBackPressed();
    }

    private void backAction() {
        Intent intent = new Intent(this, LoginActivity.class);
        // CLEAR_TOP removes activities above an existing LoginActivity, and SINGLE_TOP hands it
        // the intent through onNewIntent instead of creating a new instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Checks first name, last name and birth date in that order, and reports only the first empty
     * field. Document number and phone number are not checked.
     */
    private boolean validateFields(String fName, String lName, String dob, String documentNumber, String mobileno) {

        boolean status = true;
        // Enabling the button up front leaves it enabled on both outcomes; the caller disables it
        // again when validation passes.
        mSubmitTv.setEnabled(true);
        if (TextUtils.isEmpty(fName)) {
            Logger.showAlert(this, getString(R.string.alert), getString(R.string.first_name_alert));
            status = false;
        } else if (TextUtils.isEmpty(lName)) {
            Logger.showAlert(this, getString(R.string.alert), getString(R.string.last_name_alert));
            status = false;
        } else if (TextUtils.isEmpty(dob)) {
            Logger.showAlert(this, getString(R.string.alert), getString(R.string.dob_alert));
            status = false;
        }
        // Closes the progress dialog the submit handler opened, since no upload follows a failed
        // check.
        if (!status) {
            progressDialog.dismiss();
        }
        return status;
    }

    /**
     * Scales to a fixed 512x512, so the aspect ratio is not kept; filter=false means no smoothing
     * is applied. A missing or unreadable file gives null, which shows no picture.
     */
    public Bitmap getScaledBitmap(String filePath) {
        // Default options decode the full image, with no downsampling before scaling.
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();

        Bitmap localBitmap = BitmapFactory.decodeFile(filePath, bmOptions);

        // A 3000x4000 photo is decoded at that full size, then squeezed to 512x512, so it shows
        // compressed horizontally.
        return localBitmap == null ? null : Bitmap.createScaledBitmap(localBitmap, 512, 512, false);
    }

    /**
     * Shows at most one alert at a time: while alertDialog_idproof is set, later calls are dropped
     * along with their message.
     */
    public void showAlert(Context context, String title, String body) {

        try {
            if (alertDialog_idproof == null) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                // Not cancelable, so OK is the only way to close it, and that is the only place
                // the field is reset; otherwise later alerts would be blocked.
                alertDialogBuilder.setCancelable(false);
                alertDialogBuilder.setTitle(title);
                alertDialogBuilder.setMessage(body);
                alertDialogBuilder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        alertDialog_idproof = null;

                    }
                });
                alertDialog_idproof = alertDialogBuilder.create();
                alertDialog_idproof.show();
            }

        } catch (Exception e) {
            // Exceptions while building or showing the dialog are only printed.
            e.printStackTrace();
        }
    }

}
