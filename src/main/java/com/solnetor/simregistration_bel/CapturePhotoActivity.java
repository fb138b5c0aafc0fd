/*
 * Runs an identity check from photos: the user picks passport or other ID, photographs the
 * document, then takes a selfie that is compared with the face on the document. Each camera result
 * returns through onActivityResult, which uses selfi_pic and the static Cameraactivity.proof to
 * decide what the photo is. Document and selfie photos go to DetectionTask, whose result reaches
 * setUiAfterDetection. Document text is read by mrzscanner and checked by Callcheckdocs; if the
 * check passes, the screen switches to selfie mode. The two face IDs then go to VerificationTask
 * and setUiAfterVerification. One shared progress dialog spans these asynchronous steps and is
 * closed by each callback or by a timeout runnable.
 */
package com.solnetor.simregistration_bel;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gitonway.lee.niftymodaldialogeffects.lib.Effectstype;
import com.gitonway.lee.niftymodaldialogeffects.lib.NiftyDialogBuilder;
import com.microsoft.projectoxford.face.FaceServiceClient;
import com.microsoft.projectoxford.face.contract.Face;
import com.microsoft.projectoxford.face.contract.VerifyResult;
import com.solnetor.simregistration_bel.common.ImageHelper;
import com.solnetor.simregistration_bel.common.LocaleHelper;
import com.solnetor.simregistration_bel.common.LogHelper;
import com.solnetor.simregistration_bel.common.Logger;
import com.solnetor.simregistration_bel.common.NetworkDetailsProvider;
import com.solnetor.simregistration_bel.common.SessionManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CapturePhotoActivity extends BaseActivity {
    private ImageView mCapturedIv;
    private TextView mNextTv;
    /**
     * Read in onActivityResult as the path of the photo just captured. This class only clears it,
     * when it moves on to ValidationActivity.
     */
    public static String filePath;
    /**
     * Becomes true once Callcheckdocs accepts the document, so the next capture is treated as a
     * selfie (status 1). It is reset on leaving through the home button or after a passed
     * verification.
     */
    public boolean selfi_pic = false;
    /**
     * Set only when verification confidence passes; the next tap on mNextTv then opens
     * ValidationActivity instead of the camera.
     */
    boolean proof_validated = false;
    /**
     * The view last tapped; results are handled only after a tap in this instance, and the retake
     * dialogs take their context from its root view.
     */
    private View clickableview = null;
    /**
     * Chosen from Build.BRAND in onCreate; it selects the landscape sample images and the
     * landscape hint.
     */
    private boolean isSamsungDevice = false;
    private TextView selfi_id;
    private NiftyDialogBuilder dialogBuilder;
    /**
     * Face ID found in the document photo; it is the first face passed to verification.
     */
    private UUID mFaceId0;
    /**
     * Face ID found in the selfie; it is the second face passed to verification.
     */
    private UUID mFaceId1;
    /**
     * Selfie bitmap, read by FaceListAdapter to cut face thumbnails, then set to null once the
     * selfie's detection has been handled.
     */
    private Bitmap mBitmap1;
    /**
     * Adapter built from the latest detection result; Callcheckdocs copies it into
     * mFaceListAdapter0 once the document is accepted.
     */
    private FaceListAdapter faceListAdapter = null;
    protected FaceListAdapter mFaceListAdapter0;
    /**
     * Document bitmap, read by FaceListAdapter for index 0, then set to null after Callcheckdocs
     * accepts the document.
     */
    private Bitmap mBitmap0;
    protected FaceListAdapter mFaceListAdapter1;
    /**
     * True for passport, matching item 0 preselected in showdialog. When false, a second document
     * photo (status 2) is taken before text reading.
     */
    public boolean id_card_type_passport = true;
    private boolean isInitialized=false;
    ProgressDialog progressDialog;
    /**
     * Holds the open alert so that showAlert shows at most one alert at a time; the OK button
     * clears it.
     */
    private AlertDialog alertDialog_idproof = null;

    /*Handler and runnable for Timeout*/
   Handler handler = new Handler();
   /**
    * Timeout for the shared progress dialog, posted 30 seconds ahead by each task's onPreExecute.
    * It dismisses the dialog only if it is still showing, so a step that never calls back does not
    * leave the screen blocked.
    */
   Runnable runnable = new Runnable()
    {
        @Override
        public void run()
        {
            if(progressDialog!=null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                handler.removeCallbacks(runnable);
            }

        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The locale is set before setContentView so the layout and the strings read below use the
        // saved language; if that fails, LocaleHelper.onCreate is used instead.
        super.onCreate(savedInstanceState);
        try {
            LocaleHelper.setLocale(CapturePhotoActivity.this, AppPreferences.instance().getLanguage());
            Log.d("apprep ","language selected "+AppPreferences.instance().getLanguage());
        }
        catch (Exception e)
        {
            e.printStackTrace();
            LocaleHelper.onCreate(CapturePhotoActivity.this);
            Log.d("apprep ","language selected catch"+AppPreferences.instance().getLanguage());
        }
        setContentView(R.layout.capture);
        mNextTv = findViewById(R.id.next_tv);
        selfi_id = findViewById(R.id.selfi_id);
        mCapturedIv = findViewById(R.id.captured_iv);
        selfi_pic=false;
        // One non-cancelable progress dialog is shared by detection, verification and the network
        // calls; each of their callbacks is responsible for dismissing it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(getString(R.string.progress_dialog_title));
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getSupportActionBar().setElevation(0);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);
        mNextTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saved so that later result handling and the retake dialogs can use it.
                clickableview = v;
                Intent cameraIntent = new Intent(CapturePhotoActivity.this,Cameraactivity.class);
                // First capture of the document front: the button reads "capture", no selfie is
                // pending and proof is 0. The camera gets picture "0", and the returned photo maps
                // to status 0.
                if(mNextTv.getText().toString().equals(getString(R.string.capture)) && !selfi_pic && Cameraactivity.proof==0) {
                    cameraIntent.putExtra("selfi_pic",selfi_pic);
                    cameraIntent.putExtra("picture","0");
                    Cameraactivity.proof = 0;
                    startActivityForResult(cameraIntent,1);
                }else {
                    // After a passed verification, the state is reset for a fresh start (front
                    // capture, label "capture") before moving on.
                    if(proof_validated) {
                        selfi_pic=false;
                        proof_validated = false;
                        filePath=null;
                        Cameraactivity.proof = 0;
                        mNextTv.setText(getString(R.string.capture));
                        startActivity(new Intent(CapturePhotoActivity.this, ValidationActivity.class));
                    }else {
                        // Covers the selfie capture and its retakes. proof is set to 1 after
                        // launching, which is safe because the result is delivered later on the
                        // main thread, and status 1 then sends the photo to face detection.
                        cameraIntent.putExtra("selfi_pic",selfi_pic);
                        cameraIntent.putExtra("picture","1");
                        startActivityForResult(cameraIntent,1);
                        Cameraactivity.proof = 1;
                    }
                }
            }
        });

        dialogBuilder = NiftyDialogBuilder.getInstance(this);

        if (Build.BRAND.toLowerCase().equals("samsung")) {
            isSamsungDevice = true;
        }


        if (isSamsungDevice) {
            mCapturedIv.setImageDrawable(getResources().getDrawable(R.drawable.landscape_idproof));
            setInfo(getString(R.string.capture_in_landscape_mode));
        } else {
            mCapturedIv.setImageDrawable(getResources().getDrawable(R.drawable.id_proof_portrait));
            setInfo("");
        }

        showdialog();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // When offline, the captured photo is dropped with an alert, and the user must capture
        // again.
        if(!NetworkDetailsProvider.getInstance().isConnectingToInternet()){
            showAlert(this,getString(R.string.alert),getString(R.string.no_internet));
        }else {
            if (resultCode == RESULT_OK && requestCode == 1) {
                try {
                    // Status mapping, for example: selfi_pic true gives 1 whatever proof is;
                    // otherwise proof 1 gives 1, proof 0 gives 0 (document front), and proof 2
                    // gives 2 (document back).
                    int status = selfi_pic ? 1 : Cameraactivity.proof == 1 ? 1 : (Cameraactivity.proof == 0) ? 0 : 2;
                    if (clickableview != null) {
                        Log.e("geturi", "uridata" + filePath);
                        // The photo is shrunk to 512x512 before display and upload; a null result
                        // means the file could not be read.
                        Bitmap bitmap = getScaledBitmap(filePath);
                        if (bitmap != null) {
                            if (status == 0) {
                                // The document bitmap is kept for thumbnails, and any earlier face
                                // ID is cleared because this photo replaces it.
                                mBitmap0 = bitmap;
                                mFaceId0 = null;
                                mCapturedIv.setImageBitmap(bitmap);
                                SessionManager.putString("id_proff_path", filePath, getApplicationContext());
                            } else {
                                // Back side of a non-passport ID: it is saved under its own key
                                // and is not checked for faces.
                                if (status == 2) {
                                    mBitmap1 = bitmap;
                                    mFaceId1 = null;
                                    SessionManager.putString("id_proff_path1", filePath, getApplicationContext());
                                } else {
                                    mBitmap1 = bitmap;
                                    mFaceId1 = null;
                                    SessionManager.putString("selfi_profilepic", filePath, getApplicationContext());
                                }
                            }
                            // Connectivity is checked again because detection and text reading
                            // both need the network.
                            if(!NetworkDetailsProvider.getInstance().isConnectingToInternet()){
                                showAlert(this,getString(R.string.alert),getString(R.string.no_internet));
                                return;
                            }
                            else {
                                if (status == 0) {
                                    // Status 0 and status 1 both run face detection; status 2 goes
                                    // straight to text reading with the progress dialog shown
                                    // first, since mrzscanner does not show it.
                                    detect(bitmap, status);
                                } else if (status == 2) {
                                    progressDialog.show();
                                    mrzscanner();
                                } else {
                                    detect(bitmap, status);
                                }
                            }
                        }else {
                            progressDialog.dismiss();
                            showAlert(this,getString(R.string.alert),getResources().getString(R.string.unable_to_information));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }


    /**
     * JPEG-encodes the bitmap at full quality into memory and hands the bytes as a stream to
     * DetectionTask. The index is passed through unchanged, so the result is later stored as the
     * document face (0) or the selfie face (1).
     */
    private void detect(Bitmap bitmap, int index) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
        ByteArrayInputStream inputStream = new ByteArrayInputStream(output.toByteArray());
        new DetectionTask(index).execute(inputStream);
    }


    /**
     * Handles a detection result. A non-empty result stores the first face's ID and moves the flow
     * on. An empty array shows the retake dialog. A null result (failed request) reaches neither
     * branch, so the progress dialog is closed only by the timeout runnable.
     */
    private void setUiAfterDetection(Face[] result, int index, boolean succeed) {
        if (succeed) {
            addLog("Response: Success. Detected " + result.length + " face(s) in image" + index);
            // Index 2 is folded into the document slot, so its face would be stored as mFaceId0.
            if (index == 2) {
                index = 0;
            }
            faceListAdapter = new FaceListAdapter(result, index);
            // With several faces detected, only the first one's ID is used.
            if(faceListAdapter.faces.size()!=0) {
                if (index == 0) {
                    mFaceId0 = faceListAdapter.faces.get(0).faceId;
                } else {
                    mFaceId1 = faceListAdapter.faces.get(0).faceId;
                }

                try {
                    // Selfie with a face: the first face thumbnail replaces the preview, and the
                    // document and selfie face IDs are compared. Any exception here only dismisses
                    // the progress dialog.
                    if (selfi_pic && result.length != 0) {
                        mCapturedIv.setImageDrawable(null);
                        mCapturedIv.setImageBitmap(Objects.requireNonNull(faceListAdapter).faceThumbnails.get(0));
                        mNextTv.setText(getString(R.string.next));
                        new VerificationTask(mFaceId0, mFaceId1).execute();

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    progressDialog.dismiss();
                }

                // Document front with passport chosen: its text is read right away. For other IDs,
                // the camera is opened again for the back side, and proof is set to 2 so that the
                // result maps to status 2.
                if (index == 0 && id_card_type_passport) {
                    mrzscanner();
                }else if(index==0){
                    progressDialog.dismiss();
                    Intent cameraIntent = new Intent(CapturePhotoActivity.this, Cameraactivity.class);
                    cameraIntent.putExtra("id_proff_path1", selfi_pic);
                    cameraIntent.putExtra("picture", "0");
                    startActivityForResult(cameraIntent,1);
                    Cameraactivity.proof = 2;
                    mNextTv.setText(getString(R.string.capture));
                }
                else {
                    // A selfie's verification task keeps the progress dialog until it ends.
                    if (!selfi_pic) {
                        progressDialog.dismiss();
                    }
                    // Selfie branch: the adapter is kept, and the selfie bitmap is dropped since
                    // its thumbnails are already built.
                    mFaceListAdapter1 = faceListAdapter;
                    mBitmap1 = null;
                }
            }
        }

        // No face found: the label returns to "capture". For a selfie, proof is set to 1 so the
        // next photo is still a selfie. proof 2 becomes 0 so a document retake starts from the
        // front.
        if (result != null && result.length == 0) {
            mNextTv.setText(getString(R.string.capture));
            if (selfi_pic) {
                Cameraactivity.proof = 1;
            }
            progressDialog.dismiss();
            if(Cameraactivity.proof==2){
                Cameraactivity.proof=0;
            }
            dialogBuilder
                    .withTitle(null)
                    .withTitleColor("#FFFFFF")
                    .withDividerColor(getResources().getColor(R.color.colorPrimary))
                    .withMessage(null)
                    .withMessageColor("#FFFFFFFF")
                    .withDialogColor(getResources().getColor(R.color.colorPrimary))
                    .withIcon(null)
                    .withDuration(700)
                    .withEffect(Effectstype.Slidetop)
                    .isCancelableOnTouchOutside(false)
                    .setCustomView(R.layout.capture_photo_again, clickableview.getRootView().getContext());
            // text_cencle is the dismiss control of the custom layout; closing it leaves the user
            // on this screen to capture again.
            TextView cancel = (TextView) dialogBuilder.findViewById(R.id.text_cencle);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogBuilder.dismiss();
                }
            });
            dialogBuilder.show();

        }
    }

    /**
     * Wraps a detection result as list items, one per face, each with a thumbnail cut from the
     * document bitmap (index 0) or the selfie bitmap (any other index). That bitmap must still be
     * set when the adapter is built.
     */
    private class FaceListAdapter extends BaseAdapter {
        List<Face> faces = new ArrayList<>();
        List<Bitmap> faceThumbnails = new ArrayList<>();
        int mIndex;

        FaceListAdapter(Face[] detectionResult, int index) {
            mIndex = index;

            if (detectionResult != null) {

                faces = Arrays.asList(detectionResult);

                for (Face face : faces) {
                    try {
                        // A face whose thumbnail cannot be made is left out, so faceThumbnails can
                        // be shorter than faces.
                        faceThumbnails.add(ImageHelper.generateFaceThumbnail(
                                index == 0 ? mBitmap0 : mBitmap1, face.faceRectangle));
                    } catch (IOException e) {
                        // Face thumbnail is bad, ignore it in UI
                    }
                }
            }
        }

        @Override
        public int getCount() {
            return faces.size();
        }

        @Override
        public Object getItem(int position) {
            return faces.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                        R.layout.item_face, parent, false);
            }
            // The row's view ID is set to its position.
            convertView.setId(position);

            Bitmap thumbnailToShow = faceThumbnails.get(position);

            // Show the face thumbnails with highlighted frame.
            if (mIndex == 0 && faces.get(position).faceId.equals(mFaceId0)) {
                thumbnailToShow = ImageHelper.highlightSelectedFaceThumbnail(thumbnailToShow);
            } else if (mIndex == 1 && faces.get(position).faceId.equals(mFaceId1)) {
                thumbnailToShow = ImageHelper.highlightSelectedFaceThumbnail(thumbnailToShow);
            }

            ((ImageView) convertView.findViewById(R.id.image_face)).setImageBitmap(thumbnailToShow);
            return convertView;
        }
    }

    /**
     * Runs face detection off the main thread on one image stream. It asks for face IDs only (no
     * landmarks or attributes), returns null and clears mSucceed on any exception, and passes
     * everything to setUiAfterDetection.
     */
    @SuppressLint("StaticFieldLeak")
    // Background task of face detection.
    private class DetectionTask extends AsyncTask<InputStream, String, Face[]> {
        private boolean mSucceed = true;
        private int mIndex;

        DetectionTask(int index) {
            mIndex = index;
        }

        @Override
        protected Face[] doInBackground(InputStream... params) {
            // Get an instance of face service client to detect faces in image.
            FaceServiceClient faceServiceClient = AppController.getFaceServiceClient();
            try {
                publishProgress(getString(R.string.detecting));

                // Start detection.
                return faceServiceClient.detect(
                        params[0],  /* Input stream of image to detect */
                        true,       /* Whether to return face ID */
                        false,       /* Whether to return face landmarks */
                        /* Which face attributes to analyze */
                        null);
            } catch (Exception e) {
                // The exception message goes to the progress dialog and the verification log, and
                // the null result marks the failure.
                mSucceed = false;
                publishProgress(e.getMessage());
                addLog(e.getMessage());
                return null;
            }
        }

        @Override
        protected void onPreExecute() {
            // Shows the shared progress dialog and starts the 30-second timeout.
            progressDialog.show();

            /*Handler and runnable for Timeout*/
            handler.postDelayed(runnable,30000);

            addLog("Request: Detecting in image" + mIndex);
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            progressDialog.setMessage(progress[0]);
        }

        @Override
        protected void onPostExecute(Face[] result) {
            setUiAfterDetection(result, mIndex, mSucceed);
        }
    }

    /**
     * Sends the stored document details to checkdocapi. errcode 0 accepts the document and
     * switches the screen to selfie mode. Any other code passes errmsg to savedatafromlocalserver,
     * which shows it after an upload. On an error response, only the progress dialog is dismissed.
     */
    private void Callcheckdocs() {
        if(!NetworkDetailsProvider.getInstance().isConnectingToInternet()){
            progressDialog.dismiss();
            showAlert(this,getString(R.string.alert),getString(R.string.no_internet));
        }else {
            ApiRequest.instance().checkdocapi(this, new ApiResponse() {
                @Override
                public void HandleResponse(int requestid, JSONObject response) {

                    Logger.print("CapturePhotoActivity", " Response save data " + response.toString());
                    try {
                        if (response.getInt("errcode") == 0) {
                            progressDialog.dismiss();
                            // The document's adapter is kept, and the document bitmap is dropped
                            // since its thumbnails already exist.
                            mFaceListAdapter0 = faceListAdapter;
                            mBitmap0 = null;
                            if (!isSamsungDevice) {
                                mCapturedIv.setImageDrawable(getResources().getDrawable(R.drawable.portrait_selfie));
                            } else {
                                mCapturedIv.setImageDrawable(getResources().getDrawable(R.drawable.landscape_selfie));
                            }

                            selfi_id.setText(getString(R.string.take_a_selfie));
                            mNextTv.setText(getString(R.string.capture));
                            // Setting this makes the next camera result count as a selfie (status
                            // 1).
                            selfi_pic = true;

                        } else {
                            savedatafromlocalserver(response.getString("errmsg"));
                            progressDialog.dismiss();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void ErrorResponse(int requestid, String error) {
                    progressDialog.dismiss();
                    Logger.print("CapturePhotoActivity", " Errror save data " + error);

                }
            });
        }

    }

    /**
     * Calls uploadData with "1" after a rejected document and shows the message from checkdocapi
     * whatever the upload's errcode is, also when it cannot be parsed. proof is reset to 0 on
     * every path, including an error response, so the next capture starts with the document front.
     */
    private void savedatafromlocalserver(final String errmsg_checkdocs) {
        if(!NetworkDetailsProvider.getInstance().isConnectingToInternet()){
            progressDialog.dismiss();
            showAlert(this,getString(R.string.alert),getString(R.string.no_internet));
        }else {
            ApiRequest.instance().uploadData(this, "1", new ApiResponse() {
                @Override
                public void HandleResponse(int requestid, JSONObject response) {
                    progressDialog.dismiss();

                    Logger.print("CaptureActivity", " Response save data " + response.toString());
                    try {
                        Cameraactivity.proof = 0;
                        if (response.getInt("errcode") == 0) {
                            showAlert(CapturePhotoActivity.this, getString(R.string.alert), errmsg_checkdocs);

                        } else {
                            showAlert(CapturePhotoActivity.this, getString(R.string.alert), errmsg_checkdocs);
                        }
                    } catch (JSONException e) {
                        progressDialog.dismiss();
                        Cameraactivity.proof = 0;
                        showAlert(CapturePhotoActivity.this, getString(R.string.alert), errmsg_checkdocs);
                        e.printStackTrace();
                    }

                }

                @Override
                public void ErrorResponse(int requestid, String error) {
                    progressDialog.dismiss();
                    Cameraactivity.proof = 0;
                    Logger.print("CaptureActivity", " Errror save data " + error);

                }
            });
        }
    }

    /**
     * Compares the document face ID with the selfie face ID off the main thread and returns null
     * on any exception. Its fields shadow the activity's, so it compares the IDs it was given when
     * it was built.
     */
    private class VerificationTask extends AsyncTask<Void, String, VerifyResult> {

        private UUID mFaceId0;
        private UUID mFaceId1;


        VerificationTask(UUID faceId0, UUID faceId1) {
            mFaceId0 = faceId0;
            mFaceId1 = faceId1;
        }

        @Override
        protected VerifyResult doInBackground(Void... params) {
            // Get an instance of face service client.
            FaceServiceClient faceServiceClient = AppController.getFaceServiceClient();
            try {
                // The progress message is a fixed English text, not a string resource.
                publishProgress("Verifying...");

                // Start verification.
                return faceServiceClient.verify(
                        mFaceId0,      /* The first face ID to verify */
                        mFaceId1);     /* The second face ID to verify */
            } catch (Exception e) {
                publishProgress(e.getMessage());
                addLog(e.getMessage());
                return null;
            }
        }

        @Override
        protected void onPreExecute() {
            progressDialog.show();

            /*Handler and runnable for Timeout*/
            handler.postDelayed(runnable,30000);

            addLog("Request: Verifying face " + mFaceId0 + " and face " + mFaceId1);
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            progressDialog.setMessage(progress[0]);
        }

        @Override
        protected void onPostExecute(VerifyResult result) {
            if (result != null) {
                // isIdentical is only logged here; the decision is made later from confidence.
                addLog("Response: Success. Face " + mFaceId0 + " and face " + mFaceId1
                        + (result.isIdentical ? " " : " don't ")
                        + "belong to the same person");
            }

            // Show the result on screen when verification is done.
            setUiAfterVerification(result);
        }
    }

    /**
     * Turns a verification result into the next screen state. Confidence strictly above 0.4
     * passes: for example 0.55 sets proof_validated and shows "next", while exactly 0.40 shows
     * "Retry" and the mismatch dialog. A null result gives a failure alert.
     */
    private void setUiAfterVerification(VerifyResult result) {
        // Verification is done, cancel the timeout.
        handler.removeCallbacks(runnable);

        if (result != null) {
            DecimalFormat formatter = new DecimalFormat("#0.00");
            if (result.isIdentical) {
            }
            if ((result.confidence) > 0.4) {
                progressDialog.dismiss();

                mNextTv.setText(getString(R.string.next));
                proof_validated = true;
                selfi_id.setText("");

            } else {
                // Failed match: for a selfie, proof is set to 1 so the retry captures a selfie
                // again against the same document face.
                mNextTv.setText(getString(R.string.Retry));
                proof_validated = false;
                progressDialog.dismiss();
                if (selfi_pic) {
                    Cameraactivity.proof = 1;
                }
                dialogBuilder
                        .withTitle(null)
                        .withTitleColor("#FFFFFF")
                        .withDividerColor(getResources().getColor(R.color.colorPrimary))
                        .withMessage(null)
                        .withMessageColor("#FFFFFFFF")
                        .withDialogColor(getResources().getColor(R.color.colorPrimary))
                        .withIcon(null)
                        .withDuration(700)
                        .withEffect(Effectstype.Slidetop)
                        .isCancelableOnTouchOutside(false)
                        .setCustomView(R.layout.capture_photo_again, clickableview.getRootView().getContext());
                // The shared custom layout is reused, with its result text set to the mismatch
                // message.
                TextView resultTv = (TextView) dialogBuilder.findViewById(R.id.dialog_result);
                resultTv.setText(getString(R.string.photos_mismatch));
                TextView cancel = (TextView) dialogBuilder.findViewById(R.id.text_cencle);
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialogBuilder.dismiss();
                    }
                });

                dialogBuilder.show();

            }
        } else {
            // The face service could not compare the faces: the selfie can be taken again.
            progressDialog.dismiss();
            mNextTv.setText(getString(R.string.Retry));
            showAlert(this, getString(R.string.alert), getString(R.string.verification_failed));
        }
    }


    /**
     * Writes the hint under the preview; an empty string clears it.
     */
    private void setInfo(String info) {
        TextView textView = (TextView) findViewById(R.id.info);
        textView.setText(info);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent delivered to this activity ends it instead of restarting the flow.
        finish();
    }

    private void addLog(String log) {
        LogHelper.addVerificationLog(log);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home button is handled; it clears the selfie and validation flags before
        // finishing.
        switch (item.getItemId()) {
            case android.R.id.home:
                selfi_pic = false;
                proof_validated = false;
                finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        proof_validated = false;
        // Returns to LoginActivity, reusing an existing instance at the top of the stack and
        // clearing the activities above it.
        super.onBackPressed();
        Intent intent = new Intent(this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Decodes at 1/8 of each dimension to limit memory, then stretches the result to 512x512
     * without keeping the aspect ratio. For example, 4000x3000 decodes to 500x375 and is then
     * scaled to 512x512. Any exception, such as a file that cannot be decoded, returns null.
     */
    public Bitmap getScaledBitmap(String filePath) {
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        bmOptions.inSampleSize = 8;
        Bitmap bitmap = null;
        try {
            bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(filePath, bmOptions), 512, 512, false);
        } catch (Exception e) {
        }
        return bitmap;
    }

    /**
     * Reads the document's text through the userinformation call and saves name, document number,
     * dates and sex in preferences, then continues with Callcheckdocs. On every failure path it
     * dismisses the progress dialog, resets proof 2 to 0 and shows the same alert.
     */
    private void mrzscanner() {
        if(!NetworkDetailsProvider.getInstance().isConnectingToInternet()){
            progressDialog.dismiss();
            showAlert(this,getString(R.string.alert),getString(R.string.no_internet));
        }else {
            ApiRequest.instance().userinformation(this, new ApiResponse() {
                @Override
                public void HandleResponse(int requestid, JSONObject response) {
                    try {
                        Log.d("apprep ", "information " + response.toString());
                        String mrzfullstring = "";
                        JSONObject responseJson = new JSONObject(response.toString());
                        // A missing "mrz" key, the literal string "null" or a missing "data" counts
                        // as unreadable. The entries of the mrz array are joined in order, with no
                        // separator, into one stored string.
                        if (responseJson.has("mrz") && !responseJson.getString("mrz").equals("null")
                                && responseJson.has("data")) {
                            JSONArray mrz_value = responseJson.getJSONArray("mrz");
                            if (mrz_value.length() != 0) {
                                for (int mrz_ = 0; mrz_ < mrz_value.length(); mrz_++) {
                                    mrzfullstring = mrzfullstring + (mrz_value.get(mrz_));
                                }
                                // The joined mrz entries are stored only when the array is not
                                // empty.
                                AppPreferences.instance().saveStringValue("mrc_code", mrzfullstring);
                            }
                            // Any missing field throws JSONException, which the catch below reports
                            // as unreadable.
                            if (responseJson.has("data")) {
                                JSONObject userinfo = responseJson.getJSONObject("data");
                                AppPreferences.instance().saveStringValue("firstname", userinfo.getString("firstName"));
                                AppPreferences.instance().saveStringValue("lastname", userinfo.getString("lastName"));
                                AppPreferences.instance().saveStringValue("number", userinfo.getString("documentNumber"));
                                // Both dates arrive as yyMMdd and are stored as yyyy/MM/dd.
                                AppPreferences.instance().saveStringValue("dob", dateConversion(userinfo.getString("birthDate")));
                                AppPreferences.instance().saveStringValue("Exp_date", dateConversion(userinfo.getString("expirationDate")));
                                AppPreferences.instance().saveStringValue("sex", userinfo.getString("sex"));
                                // The progress dialog stays open here; Callcheckdocs or
                                // savedatafromlocalserver dismisses it.
                                Callcheckdocs();
                            }
                        } else {
                            progressDialog.dismiss();
                            if (Cameraactivity.proof == 2) {
                                Cameraactivity.proof = 0;
                            }
                            Logger.showAlert(CapturePhotoActivity.this, getString(R.string.alert), "Unable to read the information from the photo ID");
                        }
                    } catch (Exception e) {
                        progressDialog.dismiss();
                        if (Cameraactivity.proof == 2) {
                            Cameraactivity.proof = 0;
                        }
                        e.printStackTrace();
                        Logger.showAlert(CapturePhotoActivity.this, getString(R.string.alert), "Unable to read the information from the photo ID");
                    }
                }

                @Override
                public void ErrorResponse(int requestid, String error) {
                    progressDialog.dismiss();
                    if (Cameraactivity.proof == 2) {
                        Cameraactivity.proof = 0;
                    }
                    Logger.showAlert(CapturePhotoActivity.this, getString(R.string.alert), "Unable to read the information from the photo ID");
                }
            });
        }
    }

    /**
     * Asks for the document type before the first capture and cannot be cancelled. Item 0
     * (passport) is preselected to match the field's default, and each tap updates
     * id_card_type_passport right away; Done only closes the dialog.
     */
    private void showdialog() {
        final String[] listItems = {getString(R.string.passport), getString(R.string.national_otherid)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.passport_dialog));
        builder.setSingleChoiceItems(listItems, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    id_card_type_passport = true;
                } else {
                    id_card_type_passport = false;
                }
            }
        });
        builder.setPositiveButton("Done", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
    }



    /**
     * Shows a non-cancelable alert with one OK button. While one is open, later calls are ignored,
     * so a second message raised during the same step is not shown.
     */
    public void showAlert(Context c, String title, String msg) {
        try {
            if(alertDialog_idproof==null) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(c);
                alertDialogBuilder.setCancelable(false);
                alertDialogBuilder.setTitle(title);
                alertDialogBuilder.setMessage(msg);
                alertDialogBuilder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        alertDialog_idproof = null;
                    }
                });
                alertDialog_idproof = alertDialogBuilder.create();
                alertDialog_idproof.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // proof is static, so it is reset here so that a new instance starts with the document
        // front.
        Cameraactivity.proof = 0;
        id_card_type_passport = true;
    }

    /**
     * Converts a yyMMdd date to yyyy/MM/dd, for example "900215" to "1990/02/15". The two-digit
     * year is placed by SimpleDateFormat within 80 years before and 20 years after the present. If
     * parsing throws, the input is returned unchanged.
     */
    private String dateConversion(String date_) {
        String date = date_;
        try {
            SimpleDateFormat spf = new SimpleDateFormat("yyMMdd");
            Date newDate = spf.parse(date);
            spf = new SimpleDateFormat("yyyy/MM/dd");
            date = spf.format(newDate);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return date;
    }
}
