/*
 * Runs a live camera loop that reads identity documents. Preview frames enter onFrame and are
 * dropped while the device moves, a page turns, the help animation plays or the BLE torch is not
 * ready. The frames that pass get crop and rotation parameters from generateImageData and go to
 * DocumentReader. Each result comes back through onCompleted, which updates the status text and
 * frame colour, then either resubmits the newest stored frame or ends the session through
 * handleCompletion. When the active scenario uses a UV torch, white-light and UV frames are
 * gathered into two ImageDataBuffers while the torch flashes. The static mutex guards the flags
 * that sensor, orientation, animation and recognition callbacks share.
 */
package com.ralnevio.documentreader.api;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnevio.documentreader.api.enums.DocReaderAction;
import com.ralnevio.documentreader.api.params.ImageInputParam;
import com.ralnevio.documentreader.api.results.DocumentReaderResults;
import com.ralnevio.documentreader.api.results.DocumentReaderScenario;
import com.ralnevio.documentreader.api.results.DocumentReaderScenarioFull;
import com.ralnevio.documentreader.api.utils.Common;

import java.text.DecimalFormat;

/**
 * Implements CameraCallbacks so the camera fragment can report onCameraOpened and onFrame, and
 * DocumentReaderCompletion so that `this` can be passed as the completion for every video and
 * image frame submitted from recognizeImageProcessing.
 */
public class CaptureActivity2 extends AppCompatActivity implements CameraCallbacks, SensorEventListener,
        DocumentReader.DocumentReaderCompletion {

    private static final String DEBUG = "CaptureActivity2";
    /**
     * Request code for the system Bluetooth-enable dialog started in requestEnableBle;
     * onActivityResult matches it to decide between connecting and finishing.
     */
    private static final int REQUEST_ENABLE_BT = 97;
    /**
     * Request code for the coarse-location request; onRequestPermissionsResult matches it and
     * connects to the torch when the first grant result is granted.
     */
    private static final int PERMISSIONS_ACCESS_COARSE_LOCATION = 98;

    /**
     * Main-looper handler that all BLE callbacks, delayed redraws and message-clearing runnables
     * post to, so view changes run on the UI thread whichever thread calls in.
     */
    private Handler HANDLER = new Handler(Looper.getMainLooper());

    /**
     * Broadcast action that closes this screen; the receiver below listens for it after onResume
     * registers it.
     */
    static final String FINISH = "finishCaptureActivity";
    /**
     * Tag under which the camera fragment is added, so onCreate can find the fragment that
     * survived a recreation instead of adding a second one.
     */
    private static final String FRAGMENT_TAG = "cameraFragmentTag";

    /**
     * Minimum documentPosition.objArea accepted in onCompleted; a smaller area shows the
     * document-too-small message.
     */
    private static final int OBJ_AREA_MIN = 50;
    /**
     * Largest allowed documentPosition.objIntAngleDev; for example 6 exceeds 5 and shows the
     * hold-straight message, while 5 passes.
     */
    private static final int OBJ_ANGLE_MAX = 5;

    /**
     * Milliseconds drawFrame waits after its first call before the help animation may start.
     */
    private static final int ANIMATION_DELAY = 1000;
    /**
     * Default milliseconds a result message stays visible before clearTextRunnable hides it.
     */
    private static final int SCREEN_CLEAR_DELAY = 1000;

    /**
     * Threshold for the summed absolute linear acceleration: axis readings of 0.1, 0.15 and 0.1
     * give 0.35, which marks the device as moving.
     */
    private static final double MAX_ACCELERATION = 0.3d;
    /**
     * Formats acceleration totals for the log only.
     */
    private static final DecimalFormat ACCELEROMETER_OUTPUT = new DecimalFormat("0.00000");

    private FrameLayout mCameraUi;
    private RelativeLayout cameraPreviewHolder;
    private RelativeLayout mButtonLayout;
    private ImageButton mLightBtn, mCaptureBtn, mChangeFrameBtn, mCameraSwapBtn, mSkipPageBtn, mCloseBtn;
    private DrawRectangleView mOverlayFocusView, mOverlayFrameView;
    private LinearLayout torchStatusLeftLl, torchStatusRightLl;
    private OrientationEventListener orientationEventListener;
    private RegCameraFragment cameraFragment;
    private ProgressBar mLoadingBar;
    private ImageView mFlipInAnimationIv, mFlipOutAnimationIv, mSlideInAnimationIv;
    // Torch connection and battery state
    private ImageView mBleStateRightIv, mBleStateLeftIv;
    private ImageView mBatteryRightIv, mBatteryLeftIv;

    private TextView mInfoTextViewPort, mInfoTextViewClock, mInfoTextViewCounter;
    private TextView mFloatingInfoTextView, mFloatingInfoLandscapeClockTextView, mFloatingInfoLandscapeCounterTextView;
    private TextView mCurrentStatusTv, mCurrentStatusTvPort, mCurrentStatusTvCounter, mCurrentStatusTvClock;
    private TextView mFloatingCurrentStatusTv, mFloatingCurrentLandscapeClockTextView, mFloatingCurrentLandscapeCounterTextView;
    private RelativeLayout mTopTextGroup, mLeftTextGroup, mRightTextGroup;

    /**
     * camId starts from the "cameraId" intent extra (-1 when absent); the swap button advances it
     * and wraps at camCount.
     */
    private int camId, camCount;
    /**
     * cropFrame is the frame mode passed to the overlay and used by the crop logic ("max", "id1",
     * "none" or a functionality override); defaultCropFrame is the mode the change-frame button
     * returns to from "max".
     */
    private String cropFrame, defaultCropFrame;
    private DocumentReaderScenarioFull selectedScenario;
    /**
     * animationShowing pauses onFrame while the help animation runs; animationDelayPassed gates
     * the first help animation behind ANIMATION_DELAY; wasHelpAnimationShown limits it to one
     * showing.
     */
    private boolean animationShowing, animationDelayPassed, wasHelpAnimationShown;

    private SensorManager mSensorManager;
    private Sensor mSensorAccelerometer, mLightSensor;

    /**
     * Set during the next-page pause; onFrame drops frames and setMessageText ignores all calls
     * while it is true.
     */
    private boolean mPageTurning;
    /**
     * Set by a manual or automatic still capture so that handleCompletion always finishes instead
     * of asking for another page.
     */
    private boolean mIsImgCapture;
    /**
     * Written by onSensorChanged; while true onFrame drops every frame.
     */
    private boolean mIsDeviceMoving;

    /**
     * Last action reported by onCompleted; it picks the branch onFrame takes: normal PROCESS,
     * white/UV collection, or the last UV image.
     */
    private int mCurrentProcessingStatus = DocReaderAction.PROCESS;
    /**
     * resultStatus of the last documentPosition; the value 1 makes drawFrame use the active frame
     * colour, anything else the default colour.
     */
    private int mCurrentDocPositionStatus;
    /**
     * Last borderBackgroundImage applied to the overlay; starting at -1 makes onCompleted redraw
     * the first time the customization holds any other value.
     */
    private int mCurrentFrameImage = -1;
    /**
     * Frame orientation of the selected scenario: 1 keeps the frame upright at 0 degrees, 2 keeps
     * it landscape, and 0 lets functionality.orientation decide in orientationChanged.
     */
    private int mFrameOrientation;
    /**
     * Current UI rotation, always 0, 90 or -90; it is read by drawFrame, getParams and the
     * animations.
     */
    private int mCurrentDegrees;
    /**
     * Cleared after the first preview frame has triggered the initial message, frame draw and
     * autofocus.
     */
    private boolean mFirstFrame = true;
    /**
     * Torch state toggled by the light button and passed to the fragment; swapping cameras resets
     * only the button icon.
     */
    private boolean isLightOn;

    /**
     * Hides whatever view mCurrentStatusTv points to at run time, which may differ from the view
     * that showed the text if the rotation changed meanwhile.
     */
    private final Runnable clearTextRunnable = new Runnable() {
        @Override
        public void run() {
            mCurrentStatusTv.setVisibility(View.GONE);
        }
    };
    /**
     * Registered in onResume; on FINISH it unregisters itself before finishing, which is why
     * onPause wraps its own unregister in a try block.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && action.equals(FINISH)) {
                unregisterReceiver(this);
                finish();
            }
        }
    };

    /* Buffers for frames captured with white light and with UV light */
    private ImageDataBuffer mWhiteImage = new ImageDataBuffer(7);
    /**
     * Receives frames taken while the torch flashes; processFindingCoupleImages reports a usable
     * pair only once both this buffer and mWhiteImage report isFull.
     */
    private ImageDataBuffer mUvImage = new ImageDataBuffer();

    /**
     * Newest PROCESS-mode frame, written by onFrame and read by onCompleted under the mutex so
     * that a finished recognition can chain straight to the latest frame.
     */
    private ImageData mLastReceivedFrame = null;
    /**
     * True when no recognition is running, so onFrame may start one itself; it starts true so the
     * first usable frame is submitted immediately.
     */
    private boolean recognitionTaskFinishedWithoutFrame = true;
    /**
     * Set when a white/UV or last-image recognition is submitted and cleared in onCompleted, so
     * only one such job runs at a time.
     */
    private boolean isRecognizeImagesStarted;

    /* UV torch connected over BLE */
    private boolean uvTorchPresent;
    /**
     * Created in every onCreate, but connected only when the scenario needs the UV torch.
     */
    private BLEWrapper bleManager;

    /**
     * Static lock shared by every instance of this activity; it orders writes to the flags read by
     * onFrame and by the callbacks.
     */
    private static final Object mutex = new Object();

    /**
     * Translates torch events into UI updates; each view change is posted to HANDLER so it runs on
     * the main thread.
     */
    private BleManagerCallback bleManagerCallbacks = new BleManagerCallback() {

        @Override
        public void onDeviceSearching() {
            Log.d(DEBUG, "onDeviceSearching");
            HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    setMessageText(true, "Searching a torch...");
                }
            });
        }

        @Override
        public void onDeviceStopSearching() {
            Log.d(DEBUG, "onDeviceStopSearching");
            HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    // Shows "Device not found" only if the search ended without a connection; a
                    // successful connection keeps its own message.
                    if (!bleManager.isConnected()) {
                        setMessageText(true, getString(R.string.strLookingDocument));
                        Toast.makeText(getApplicationContext(), "Device not found", Toast.LENGTH_LONG).show();
                    }
                }
            });
        }

        @Override
        public void onDeviceConnecting(BluetoothDevice device) {
            Log.d(DEBUG, "onDeviceConnecting");
            HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    setMessageText(true, "Connecting to torch...");
                }
            });

        }

        @Override
        public void onDeviceConnected(BluetoothDevice device) {
            Log.d(DEBUG, "BLE has connected");
            HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    // Both left and right indicators are updated because setUIRotation shows only
                    // one side at a time, depending on the rotation.
                    mBleStateRightIv.setImageResource(R.drawable.ble_connected);
                    mBleStateRightIv.setColorFilter(getResources().getColor(R.color.dark_green));
                    mBleStateLeftIv.setImageResource(R.drawable.ble_connected);
                    mBleStateLeftIv.setColorFilter(getResources().getColor(R.color.dark_green));
                    /* Update torch battery state when connected */
                    bleManagerCallbacks.onBatteryValueReceived(bleManager.getBatteryValue());
                    // The cached battery value is shown first, then a fresh read is requested,
                    // which reports back through onBatteryValueReceived.
                    bleManager.readBatteryLevel();

                    setMessageText(true, getString(R.string.strLookingDocument));
                }
            });
        }

        @Override
        public void onDeviceDisconnecting(BluetoothDevice device) {
        }

        @Override
        public void onDeviceDisconnected(BluetoothDevice device) {
            Log.d(DEBUG, "BLE has disconnected");
            HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    mBleStateRightIv.setImageResource(R.drawable.ble_normal);
                    mBleStateRightIv.setColorFilter(getResources().getColor(android.R.color.white));
                    mBatteryRightIv.setVisibility(View.INVISIBLE);
                    mBleStateLeftIv.setImageResource(R.drawable.ble_normal);
                    mBleStateLeftIv.setColorFilter(getResources().getColor(android.R.color.white));
                    mBatteryLeftIv.setVisibility(View.INVISIBLE);
                }
            });
        }

        @Override
        public void onLinklossOccur(BluetoothDevice device) {
            Log.d(DEBUG, "Connection loss");
            // A link loss is handled exactly like a disconnect: grey icons and hidden battery
            // levels.
            onDeviceDisconnected(device);
        }

        @Override
        public void onServicesDiscovered(BluetoothDevice device, boolean optionalServicesFound) {
        }

        @Override
        public void onError(BluetoothDevice device, final String message, final int errorCode) {
            Log.d(DEBUG, "onError: " + message);

            HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), "Error: " + errorCode + " ," + message, Toast.LENGTH_LONG).show();
                }
            });
        }

        @Override
        public void onBatteryValueReceived(final int value) {
            Log.d(DEBUG, "onCharacteristicNotified battery level: " + value);
            // -1 is treated as "no reading", so the battery icons stay as they were.
            if (value == -1) return;

            HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    mBatteryLeftIv.setVisibility(View.VISIBLE);
                    mBatteryRightIv.setVisibility(View.VISIBLE);
                    updateBatteryLevel(value, mBatteryLeftIv);
                    updateBatteryLevel(value, mBatteryRightIv);
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {}

        @Override
        public void onCharacteristicNotified(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

        }

        @Override
        public void onStartFlashing() {
        }

        @Override
        public void onStopFlashing() {
            // When the torch stops flashing the fragment locks the camera settings; onCompleted
            // unlocks them after PROCESS_LAST_IMAGE.
            cameraFragment.lockCameraSettings();
        }
    };

    /**
     * Binds the views, reuses or adds the camera fragment, and starts the BLE torch setup when UV
     * torch functionality is enabled and the active scenario is marked uvTorch.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        long start = System.currentTimeMillis();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reg_activity_capture);
        mCameraUi = (FrameLayout) findViewById(R.id.cameraUi);
        mOverlayFrameView = (DrawRectangleView) findViewById(R.id.overlayFrameView);
        mOverlayFocusView = (DrawRectangleView) findViewById(R.id.overlayFocusView);
        mButtonLayout = (RelativeLayout) findViewById(R.id.buttonsLayout);
        torchStatusLeftLl = (LinearLayout) findViewById(R.id.torchStatusLeftLl);
        torchStatusRightLl = (LinearLayout) findViewById(R.id.torchStatusRightLl);
        mLightBtn = (ImageButton) findViewById(R.id.lightBtn);
        mCloseBtn = (ImageButton) findViewById(R.id.exitBtn);
        mCaptureBtn = (ImageButton) findViewById(R.id.captureBtn);
        mSkipPageBtn = (ImageButton) findViewById(R.id.skipPageBtn);
        mChangeFrameBtn = (ImageButton) findViewById(R.id.changeFrameBtn);
        mCameraSwapBtn = (ImageButton) findViewById(R.id.swapCameraBtn);
        mFlipInAnimationIv = (ImageView) findViewById(R.id.flipInAnimation);
        mFlipOutAnimationIv = (ImageView) findViewById(R.id.flipOutAnimation);
        mSlideInAnimationIv = (ImageView) findViewById(R.id.assistAnimationIv);
        mBleStateRightIv = (ImageView) findViewById(R.id.bleStateRightIv);
        mBatteryRightIv = (ImageView) findViewById(R.id.batteryRightIv);
        mBleStateLeftIv = (ImageView) findViewById(R.id.bleStateLeftIv);
        mBatteryLeftIv = (ImageView) findViewById(R.id.batteryLeftIv);

        mInfoTextViewPort = (TextView) findViewById(R.id.mainStatusPortTv);
        mInfoTextViewCounter = (TextView)findViewById(R.id.mainStatusCounterTv);
        mInfoTextViewClock = (TextView)findViewById(R.id.mainStatusClockTv);

        mCurrentStatusTvPort = (TextView)findViewById(R.id.currentStatusPortTv);
        mCurrentStatusTvCounter = (TextView)findViewById(R.id.currentStatusCounterTv);
        mCurrentStatusTvClock = (TextView) findViewById(R.id.currentStatusClockTv);

        // Starts on the portrait result view; setUIRotation repoints it for each rotation, and
        // setMessageText and clearTextRunnable write through it.
        mCurrentStatusTv = mCurrentStatusTvPort;

        mFloatingInfoTextView = (TextView) findViewById(R.id.floatingStatusTv);
        mFloatingInfoLandscapeClockTextView = (TextView)findViewById(R.id.floatingStatusLandscapeClockTv);
        mFloatingInfoLandscapeCounterTextView = (TextView)findViewById(R.id.floatingStatusLandscapeCounterTv);

        mFloatingCurrentStatusTv = (TextView)findViewById(R.id.floatingCurrentStatusPortTv);
        mFloatingCurrentLandscapeClockTextView = (TextView)findViewById(R.id.floatingCurrentStatusClockTv);
        mFloatingCurrentLandscapeCounterTextView = (TextView) findViewById(R.id.floatingCurrentStatusCounterTv);

        mTopTextGroup = (RelativeLayout) findViewById(R.id.topTextViewGroup);
        mLeftTextGroup = (RelativeLayout) findViewById(R.id.leftTextViewGroup);
        mRightTextGroup = (RelativeLayout) findViewById(R.id.rightTextViewGroup);
        mLoadingBar = (ProgressBar) findViewById(R.id.loadingPb);
        cameraPreviewHolder = (RelativeLayout) findViewById(R.id.cameraPreviewHolder);
        // Forwards raw device angles to orientationChanged; it is enabled in onResume and disabled
        // in onPause and disableUI.
        orientationEventListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int orientation) {
                CaptureActivity2.this.orientationChanged(orientation);
            }
        };
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // After recreation the fragment manager returns the existing fragment, so a new one is
        // created and added only when this lookup returns null.
        cameraFragment = (RegCameraFragment) fragmentManager.findFragmentByTag(FRAGMENT_TAG);
        camId = getIntent().getIntExtra("cameraId", -1);
        // After recreation the existing fragment is reused; camCount is read either way.
        camCount = Camera.getNumberOfCameras();
        if (cameraFragment == null) {
            // Create new instance.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                cameraFragment = new CameraFragment();
            } else {
                cameraFragment = new CameraFragment();
            }

            Bundle args = new Bundle();
            args.putInt("cameraId", camId);
            cameraFragment.setArguments(args);
            // commit schedules the add; the fragment then reports back through onCameraOpened and
            // onFrame.
            fragmentManager.beginTransaction()
                    .add(R.id.cameraUi, cameraFragment, FRAGMENT_TAG)
                    .commit();
        }
        long end = System.currentTimeMillis();
        Log.d(DEBUG, "OnCreate finished, ms: " + (end - start));

        bleManager = new BLEWrapper(getApplicationContext(), bleManagerCallbacks);

        if (DocumentReader.Instance().functionality.isUVTorchEnabled()) {

            // Picks the first available scenario whose name equals processParams.scenario and
            // whose uvTorch is set; the break stops after that match.
            for (DocumentReaderScenario documentReaderScenario : DocumentReader.Instance().availableScenarios) {

                if (documentReaderScenario.name.equals(DocumentReader.Instance().processParams.scenario)
                        && documentReaderScenario.uvTorch) {

                    uvTorchPresent = true;
                    // Keeps the torch status rows drawn above the camera UI.
                    torchStatusLeftLl.bringToFront();
                    torchStatusRightLl.bringToFront();
                    // verifyBleState needs API 18; on older systems the manager is still
                    // initialised and a connection attempted.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        verifyBleState();
                    }
                    bleManager.initializeBleManager();
                    // May first ask for location permission; in that case the connection is made
                    // later from onRequestPermissionsResult.
                    connectToTorch();

                    break;
                }
            }
        }
    }


    /**
     * Once the camera reports, the method sets button visibility from the functionality flags,
     * picks the crop frame from the scenario and applies the first rotation; a failed open reports
     * ERROR and finishes.
     */
    @Override
    public void onCameraOpened(boolean success) {

        // With no scenario set the screen closes at once, without notifying the client.
        if (DocumentReader.Instance().processParams.scenario.isEmpty()) {
            finish();
            return;
        }

        if (!success) {
            DocumentReader.Instance().notifyClient(DocReaderAction.ERROR, getString(R.string.strApplicationDoNotHavePermission));
            finish();
        } else {

            if (!DocumentReader.Instance().functionality.showCloseButton) {
                mCloseBtn.setVisibility(View.GONE);
            }

            if (cameraFragment.checkIfTorchAvailable() && DocumentReader.Instance().functionality.showTorchButton) {
                mLightBtn.setVisibility(View.VISIBLE);
            } else {
                mLightBtn.setVisibility(View.GONE);
            }

            if (DocumentReader.Instance().functionality.showCaptureButton) {
                mCaptureBtn.setVisibility(View.VISIBLE);
            } else {
                mCaptureBtn.setVisibility(View.GONE);
            }

            if (DocumentReader.Instance().functionality.showCameraSwitchBtn) {
                mCameraSwapBtn.setVisibility(View.VISIBLE);
            } else {
                mCameraSwapBtn.setVisibility(View.GONE);
            }

            if (!DocumentReader.Instance().processParams.scenario.isEmpty()) {
                selectedScenario =
                        DocumentReader.Instance().getScenario(DocumentReader.Instance().processParams.scenario);
                if (selectedScenario != null) {
                    // Both frame ratios at 0 mean the scenario defines no document proportion, so
                    // the full-area "max" frame is used; otherwise "id1" is used, and only then
                    // can the change-frame button appear.
                    if (selectedScenario.frameKWHLandscape == 0 && selectedScenario.frameKWHPortrait == 0) {
                        cropFrame = "max";
                        defaultCropFrame = "max";
                    } else {
                        cropFrame = "id1";
                        defaultCropFrame = "id1";
                    }
                    if (!cropFrame.equals("max") && DocumentReader.Instance().functionality.showChangeFrameButton) {
                        mChangeFrameBtn.setVisibility(View.VISIBLE);
                    }
                    // Stored for orientationChanged and for the initial rotation choice below.
                    mFrameOrientation = selectedScenario.frameOrientation;
                } else {
                    cropFrame = "max";
                }
            }

            // Only the three known values override the scenario's choice; any other string leaves
            // cropFrame as chosen above.
            if (DocumentReader.Instance().functionality.cameraFrame != null) {
                switch (DocumentReader.Instance().functionality.cameraFrame) {
                    case "none":
                    case "id1":
                    case "max":
                        cropFrame = DocumentReader.Instance().functionality.cameraFrame;
                        break;
                }
            }

            // The icon shows what a press will do: expand while a framed mode is active, collapse
            // while in "max"; with no frame mode the button is hidden.
            if (cropFrame != null) {
                if (!cropFrame.equals("max")) {
                    mChangeFrameBtn.setImageDrawable(getResources().getDrawable(R.drawable.reg_expand_frame));
                } else {
                    mChangeFrameBtn.setImageDrawable(getResources().getDrawable(R.drawable.reg_collapse_frame));
                }
            } else {
                mChangeFrameBtn.setVisibility(View.GONE);
            }

            // Either source set to 1 wins and gives 0 degrees, and the first test is checked
            // first: functionality 1 with frame orientation 2 still yields 0. Otherwise 2 gives
            // 90, and anything else keeps the previous value.
            if (DocumentReader.Instance().functionality.orientation == 1 ||
                    mFrameOrientation == 1) {
                mCurrentDegrees = 0;
            } else if (DocumentReader.Instance().functionality.orientation == 2 ||
                    mFrameOrientation == 2) {
                mCurrentDegrees = 90;
            }
            // Draws the overlay and lays out the status views for the chosen rotation.
            drawFrame(mCurrentDegrees);
            setUIRotation(mCurrentDegrees);
        }
    }

    /**
     * Re-applies immersive mode and customization, installs the button handlers, registers the
     * sensors and the FINISH receiver; onPause undoes the sensor and receiver registrations.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void onResume() {
        super.onResume();
        View decorView = getWindow().getDecorView();
        // Hide the status bar.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN);
        // Sticky immersive mode exists only from API 19, so it is OR-ed in separately.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }

        orientationEventListener.enable();

        // A colour string that Color.parseColor rejects throws, and the exception is caught, so
        // the views keep their layout colours.
        if (DocumentReader.Instance().customization.statusTextColor != null) {
            if (!DocumentReader.Instance().customization.statusTextColor.isEmpty()) {
                try {
                    int statusTextColor = Color.parseColor(DocumentReader.Instance().customization.statusTextColor);
                    mInfoTextViewPort.setTextColor(statusTextColor);
                    mInfoTextViewCounter.setTextColor(statusTextColor);
                    mInfoTextViewClock.setTextColor(statusTextColor);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (DocumentReader.Instance().customization.statusTextFont != null) {
            mInfoTextViewPort.setTypeface(DocumentReader.Instance().customization.statusTextFont);
            mInfoTextViewCounter.setTypeface(DocumentReader.Instance().customization.statusTextFont);
            mInfoTextViewClock.setTypeface(DocumentReader.Instance().customization.statusTextFont);
        }

        // Sizes are applied in sp and only when positive; 0 keeps the layout size.
        if (DocumentReader.Instance().customization.statusTextSize > 0) {
            mInfoTextViewPort.setTextSize(TypedValue.COMPLEX_UNIT_SP, DocumentReader.Instance().customization.statusTextSize);
            mInfoTextViewCounter.setTextSize(TypedValue.COMPLEX_UNIT_SP, DocumentReader.Instance().customization.statusTextSize);
            mInfoTextViewClock.setTextSize(TypedValue.COMPLEX_UNIT_SP, DocumentReader.Instance().customization.statusTextSize);
            mFloatingInfoTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, DocumentReader.Instance().customization.statusTextSize);
            mFloatingInfoLandscapeCounterTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, DocumentReader.Instance().customization.statusTextSize);
            mFloatingInfoLandscapeClockTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, DocumentReader.Instance().customization.statusTextSize);
        }

        if (DocumentReader.Instance().customization.resultStatusTextColor != null) {
            if (!DocumentReader.Instance().customization.resultStatusTextColor.isEmpty()) {
                try {
                    int statusResultTextColor = Color.parseColor(DocumentReader.Instance().customization.resultStatusTextColor);
                    mCurrentStatusTvClock.setTextColor(statusResultTextColor);
                    mCurrentStatusTvCounter.setTextColor(statusResultTextColor);
                    mCurrentStatusTvPort.setTextColor(statusResultTextColor);
                    mFloatingCurrentStatusTv.setTextColor(statusResultTextColor);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (DocumentReader.Instance().customization.resultStatusTextFont != null) {
            mCurrentStatusTvClock.setTypeface(DocumentReader.Instance().customization.resultStatusTextFont);
            mCurrentStatusTvCounter.setTypeface(DocumentReader.Instance().customization.resultStatusTextFont);
            mCurrentStatusTvPort.setTypeface(DocumentReader.Instance().customization.resultStatusTextFont);
            mFloatingCurrentStatusTv.setTypeface(DocumentReader.Instance().customization.resultStatusTextFont);
        }

        if (DocumentReader.Instance().customization.resultStatusTextSize > 0) {
            mCurrentStatusTvPort.setTextSize(TypedValue.COMPLEX_UNIT_SP, DocumentReader.Instance().customization.resultStatusTextSize);
            mCurrentStatusTvCounter.setTextSize(TypedValue.COMPLEX_UNIT_SP, DocumentReader.Instance().customization.resultStatusTextSize);
            mCurrentStatusTvClock.setTextSize(TypedValue.COMPLEX_UNIT_SP, DocumentReader.Instance().customization.resultStatusTextSize);
            mFloatingCurrentStatusTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, DocumentReader.Instance().customization.resultStatusTextSize);
        }

        // The button bar is hidden only when all four button flags are off.
        if (!DocumentReader.Instance().functionality.showCloseButton &&
                !DocumentReader.Instance().functionality.showChangeFrameButton &&
                !DocumentReader.Instance().functionality.showCaptureButton &&
                !DocumentReader.Instance().functionality.showTorchButton) {
            mButtonLayout.setVisibility(View.GONE);
        }

        // Fallback order: resultStatusBackgroundColor, then tintColor, then no tint. For example,
        // an empty result colour with tintColor "#FF0000" tints the result backgrounds red.
        String bgColor = null;
        if (DocumentReader.Instance().customization.resultStatusBackgroundColor != null
                && !DocumentReader.Instance().customization.resultStatusBackgroundColor.isEmpty()) {
            bgColor = DocumentReader.Instance().customization.resultStatusBackgroundColor;
        } else if (DocumentReader.Instance().customization.tintColor != null
                && !DocumentReader.Instance().customization.tintColor.isEmpty()) {
            bgColor = DocumentReader.Instance().customization.tintColor;
        }
        if (bgColor != null) {
            try {
                int resultStatusBackgroundColor = Color.parseColor(bgColor);
                mCurrentStatusTvClock.getBackground().setColorFilter(resultStatusBackgroundColor, PorterDuff.Mode.SRC);
                mCurrentStatusTvCounter.getBackground().setColorFilter(resultStatusBackgroundColor, PorterDuff.Mode.SRC);
                mCurrentStatusTvPort.getBackground().setColorFilter(resultStatusBackgroundColor, PorterDuff.Mode.SRC);
                mFloatingCurrentStatusTv.getBackground().setColorFilter(resultStatusBackgroundColor, PorterDuff.Mode.SRC);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        String skipBgColor = null;
        if (DocumentReader.Instance().customization.multipageButtonBackgroundColor != null
                && !DocumentReader.Instance().customization.multipageButtonBackgroundColor.isEmpty()) {
            skipBgColor = DocumentReader.Instance().customization.multipageButtonBackgroundColor;
        } else if (DocumentReader.Instance().customization.tintColor != null
                && !DocumentReader.Instance().customization.tintColor.isEmpty()) {
            skipBgColor = DocumentReader.Instance().customization.tintColor;
        }
        if (skipBgColor != null) {
            try {
                int multipageButtonBackgroundColor = Color.parseColor(skipBgColor);
                mSkipPageBtn.getBackground().setColorFilter(multipageButtonBackgroundColor, PorterDuff.Mode.SRC);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        String activityIndicatorColor = null;
        if (DocumentReader.Instance().customization.activityIndicatorColor != null
                && !DocumentReader.Instance().customization.activityIndicatorColor.isEmpty()) {
            activityIndicatorColor = DocumentReader.Instance().customization.activityIndicatorColor;
        } else if (DocumentReader.Instance().customization.tintColor != null
                && !DocumentReader.Instance().customization.tintColor.isEmpty()) {
            activityIndicatorColor = DocumentReader.Instance().customization.tintColor;
        }
        // reg_purple is the default; if the custom string fails to parse, the exception skips
        // setColorFilter entirely, so the bar keeps its original drawable colour.
        try {
            int color = getResources().getColor(R.color.reg_purple);
            if (activityIndicatorColor != null) {
                color = Color.parseColor(activityIndicatorColor);
            }
            mLoadingBar.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Closing reports CANCEL before finishing, matching the back button.
        mCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DocumentReader.Instance().notifyClient(DocReaderAction.CANCEL, null);
                finish();
            }
        });

        mLightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flipped state is sent to the fragment and mirrored in the icon.
                isLightOn = !isLightOn;

                cameraFragment.flashLight(isLightOn);
                if (isLightOn) {
                    mLightBtn.setImageResource(R.drawable.reg_flash_on);
                } else {
                    mLightBtn.setImageResource(R.drawable.reg_flash_off);
                }
            }
        });

        mCaptureBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // disableUI stops the sensors and the orientation listener so the rotation used
                // for the crop cannot change mid-capture, and mIsImgCapture makes handleCompletion
                // finish after this one result.
                disableUI();
                mIsImgCapture = true;
                cameraFragment.takePicture(new RegCameraFragment.ShutterCallback() {
                                               @Override
                                               public void onShutter() {
                                                   blinkOnShutter();
                                               }
                                           },
                        new RegCameraFragment.PictureCallback() {
                            @Override
                            public void onPictureTaken(final byte[] bytes) {
                                processPictureTaken(bytes);
                            }
                        });
            }
        });

        // Skipping sends COMPLETE and closes, even when more pages were expected.
        mSkipPageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DocumentReader.Instance().notifyClient(DocReaderAction.COMPLETE, null);
                finish();
            }
        });

        // The focus square fades 1000 ms after it is drawn and is drawn with a 4-pixel stroke.
        mOverlayFocusView.setFadeAfter(1000);
        mOverlayFocusView.setStrokeWidth(4);
        mOverlayFocusView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Only ACTION_UP triggers focusing; the listener returns true for every event, so
                // the overlay consumes all touches.
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_UP:
                        final int mAutoFocusX = (int) motionEvent.getX();
                        final int mAutoFocusY = (int) motionEvent.getY();
                        final int focusSize = (int) getResources().getDimension(R.dimen.reg_auto_focus_square_size);

                        // A tap focuses only when the camera supports autofocus and the tap lies
                        // strictly inside the document clipping rectangle; touches on the border
                        // or outside do nothing.
                        if (cameraFragment.checkIsAutoFocusAvailable()) {
                            // Focus only on touches inside the document frame
                            if (mOverlayFrameView.getClippingRect() != null &&
                                    (mAutoFocusY > mOverlayFrameView.getClippingRect().top && mAutoFocusY < mOverlayFrameView.getClippingRect().bottom) &&
                                    (mAutoFocusX > mOverlayFrameView.getClippingRect().left && mAutoFocusX < mOverlayFrameView.getClippingRect().right)) {
                                // Yellow marks a pending focus; the callback redraws green on
                                // success or red on failure with the fading flag.
                                mOverlayFocusView.setDrawingColor(Color.YELLOW);
                                mOverlayFocusView.drawRect(mAutoFocusX, mAutoFocusY, focusSize, focusSize);
                                cameraFragment.autoFocus(new RegCameraFragment.AutoFocusCallback() {
                                    @Override
                                    public void onAutoFocus(boolean success) {
                                        if (success) {
                                            mOverlayFocusView.setDrawingColor(getResources().getColor(R.color.reg_green_ok));
                                            mOverlayFocusView.drawRect(mAutoFocusX, mAutoFocusY, focusSize, focusSize, true);
                                        } else {
                                            mOverlayFocusView.setDrawingColor(getResources().getColor(R.color.reg_red_fail));
                                            mOverlayFocusView.drawRect(mAutoFocusX, mAutoFocusY, focusSize, focusSize, true);
                                        }
                                    }
                                });
                            }
                        }
                        break;
                }
                return true;
            }
        });

        mChangeFrameBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles between "max" and the scenario default, then redraws so the overlay
                // rectangle changes size.
                if (!cropFrame.equals("max")) {
                    cropFrame = "max";
                    mChangeFrameBtn.setImageDrawable(getResources().getDrawable(R.drawable.reg_collapse_frame));
                } else {
                    cropFrame = defaultCropFrame;
                    mChangeFrameBtn.setImageDrawable(getResources().getDrawable(R.drawable.reg_expand_frame));
                }
                drawFrame(mCurrentDegrees);
            }
        });

        // Swaps cameras by removing the current fragment and adding a new one for the next id.
        // With camCount 2: camId 1 becomes 2, which wraps to 0.
        mCameraSwapBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                /* Unbind old fragment */
                getSupportFragmentManager()
                        .beginTransaction()
                        .remove(cameraFragment)
                        .commit();
                cameraFragment = null;

                CameraFragment newFrag = new CameraFragment();
                Bundle args = new Bundle();
                // A starting camId of -1 becomes 0, the first camera.
                camId++;
                if (camId >= camCount) {
                    camId = 0;
                }
                args.putInt("cameraId", camId);
                newFrag.setArguments(args);
                getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.cameraUi, newFrag, FRAGMENT_TAG)
                        .commit();
                cameraFragment = newFrag;
                // The new camera starts with the torch icon off.
                mLightBtn.setImageResource(R.drawable.reg_flash_off);
            }
        });

        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        if (mSensorManager != null) {
            mLightSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
            // The accelerometer is looked up only when videoCaptureMotionControl is on; the light
            // sensor is looked up whenever a sensor manager exists.
            if (DocumentReader.Instance().functionality.videoCaptureMotionControl) {
                mSensorAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
            }
            if (mSensorAccelerometer != null) {
                mSensorManager.registerListener(this, mSensorAccelerometer, SensorManager.SENSOR_DELAY_UI);
            }
            if (mLightSensor != null) {
                mSensorManager.registerListener(this, mLightSensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        }

        // Paired with the unregister in onPause or in the receiver itself.
        registerReceiver(broadcastReceiver, new IntentFilter(FINISH));
    }

    /**
     * Various clean-up operations.
     */
    @Override
    protected void onPause() {
        // Stops listeners, drops the stored frame and marks no task idle, so after resuming
        // onFrame will not start recognition until an onCompleted call sets
        // recognitionTaskFinishedWithoutFrame again.
        super.onPause();
        orientationEventListener.disable();
        if (mSensorAccelerometer != null) {
            mSensorManager.unregisterListener(this, mSensorAccelerometer);
        }
        if (mLightSensor != null) {
            mSensorManager.unregisterListener(this, mLightSensor);
        }

        // Clearing the frame under the mutex keeps a concurrent onCompleted from reading it
        // half-updated.
        synchronized (mutex){
            mLastReceivedFrame = null;
            recognitionTaskFinishedWithoutFrame = false;
        }

        // The FINISH receiver may already have unregistered itself, which would make this call
        // throw.
        try{
            unregisterReceiver(broadcastReceiver);
        } catch (Exception e){
            // receiver may be already unregistered
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A granted Bluetooth request continues with the torch connection; a refusal closes the
        // screen without notifying the client.
        if (requestCode == REQUEST_ENABLE_BT ){
            if (resultCode == Activity.RESULT_OK) {
                // Connect to torch
                connectToTorch();
            } else {
                // User chose not to enable Bluetooth.
                finish();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            // Only a grant connects, using btDeviceName; a denial or cancellation leaves the torch
            // unconnected.
            case PERMISSIONS_ACCESS_COARSE_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Connect to torch
                    bleManager.connect(DocumentReader.Instance().functionality.btDeviceName);
                }
                return;
            }

        }
    }

    /**
     * Notifies the client about cancellation.
     */
    @Override
    public void onBackPressed() {
        // CANCEL is reported before super finishes the activity.
        DocumentReader.Instance().notifyClient(DocReaderAction.CANCEL, null);
        super.onBackPressed();
    }

    /**
     * Detaches the callbacks first, so the disconnect produces no UI updates on a destroyed
     * activity; any exception from the BLE wrapper is ignored.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        /* Disconnect Torch event listener */
        try {
            bleManager.removeCallback(bleManagerCallbacks);
            /* Disconnect torch connection */
            bleManager.disconnect();
        } catch (Exception e) {
        }
    }

    /**
     * Receives preview frames from the camera fragment.
     */
    @Override
    public void onFrame(final byte[] data) {
        // Each frame passes the first-frame setup, then the completion, motion, page-turn,
        // animation and torch gates in that order; any gate returns early and drops the frame
        // rather than queuing it.
        Log.d(DEBUG, "Frame arrived from Fragment");
        // The first frame is when the preview size is known, so the frame is drawn here; with a
        // torch the looking message waits for a connection.
        if (mFirstFrame) {
            Log.d(DEBUG, "First frame arrived");
            if (uvTorchPresent) {
                if (bleManager.isConnected()) {
                    setMessageText(true, getString(R.string.strLookingDocument));
                }
            } else {
                setMessageText(true, getString(R.string.strLookingDocument));
            }

            // Redraws with real preview sizes and starts an initial autofocus with no callback.
            drawFrame(mCurrentDegrees);
            cameraFragment.autoFocus(null);
            synchronized (mutex) {
                mFirstFrame = false;
            }
        }

        // After COMPLETE the screen is closing or taking a picture, so later frames are ignored.
        if (mCurrentProcessingStatus == DocReaderAction.COMPLETE) {
            Log.d(DEBUG, "onFrame: Preview frame when completed already, ignoring");
            return;
        }
        if (mIsDeviceMoving) {
            Log.d(DEBUG, "onFrame: Device is moving, ignoring");
            return;
        }
        if (mPageTurning) {
            Log.d(DEBUG, "onFrame: Page turn pause, ignoring");
            return;
        }
        if (animationShowing) {
            Log.d(DEBUG, "onFrame: Animation pause, ignoring");
            return;
        }

        // With a UV torch, searching or connecting pauses processing. During white/UV collection
        // an expired connection time reports ERROR and finishes.
        if (uvTorchPresent) {
            if (bleManager.getConnectionState() == BLEWrapper.STATE_SEARCHING) {
                Log.d(DEBUG, "Searching BLE device, pausing");
                return;
            } else if (bleManager.getConnectionState() == BluetoothProfile.STATE_CONNECTING ||
                    bleManager.getConnectionState() == BluetoothProfile.STATE_DISCONNECTED) {
                Log.d(DEBUG, "BLE device is connecting, pausing");
                // The timeout is enforced only in white/UV mode, so a slow connection in plain
                // PROCESS mode just keeps pausing.
                if (mCurrentProcessingStatus == DocReaderAction.PROCESS_WHITE_UV_IMAGES) {
                    if (bleManager.isConnectionTimeExpired()) {
                        DocumentReader.Instance().notifyClient(DocReaderAction.ERROR, "BLE device is not connected");
                        finish();
                    }
                }
                return;
            }
        }

        // Frames are used only after the fragment has applied its pending resolution and settings
        // changes, so parameters match the frame.
        if (cameraFragment.isUpdateResolutionCompleted() &&
                cameraFragment.isUpdateSettingsCompleted()) {

            // White/UV mode: frames are buffered by processFindingCoupleImages; once both buffers
            // are full and no pair job runs, the white image at index 1 is submitted.
            if (mCurrentProcessingStatus == DocReaderAction.PROCESS_WHITE_UV_IMAGES) {
                // Collect white and UV frames while the torch is flashing
                boolean isFoundImages = processFindingCoupleImages(data);
                if (isFoundImages && !isRecognizeImagesStarted) {
                    recognizeCoupleImages(mWhiteImage.get(1));
                }
            } else if (mCurrentProcessingStatus == DocReaderAction.PROCESS_LAST_IMAGE) {
                if (!isRecognizeImagesStarted) {
                    recognizeCoupleImages(mUvImage.get(1));
                    // Clearing both buffers after the last image means the next document starts
                    // collecting from empty.
                    mUvImage.clear(); // to be ready for next document
                    mWhiteImage.clear();
                }
            } else if (mCurrentProcessingStatus == DocReaderAction.PROCESS) {
                // The newest frame is always stored. If frames A, B and C arrive while A is
                // processed, C replaces B, and onCompleted later resubmits C.
                ImageData imageData = generateImageData(data, true, false);
                synchronized (mutex) {
                    mLastReceivedFrame = imageData;
                    Log.d(DEBUG, "onFrame: last frame saved to memory");
                }

                // Submits directly only when nothing is running; otherwise onCompleted picks up
                // the stored frame.
                if (recognitionTaskFinishedWithoutFrame) {
                    Log.d(DEBUG, "onFrame: starting frame processing from camera");
                    recognitionTaskFinishedWithoutFrame = false;
                    recognizeImageProcessing(imageData);
                }
            }
        }
    }

    /**
     * Treats the device as moving when the absolute linear acceleration summed over the three axes
     * exceeds MAX_ACCELERATION; only linear acceleration events are handled.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        double mAccelerometerTotal;
        switch (event.sensor.getType()) {
            case Sensor.TYPE_LINEAR_ACCELERATION:
                mAccelerometerTotal = Math.abs(event.values[0]) + Math.abs(event.values[1]) + Math.abs(event.values[2]);

                // On API 19 and older the total is divided by 3: 0.6 becomes 0.2, which is below
                // 0.3 and counts as still.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                    // Manual correction for old devices.
                    mAccelerometerTotal /= 3.0;
                    Log.d(DEBUG, "Old device detected, acceleration decreased to: " + mAccelerometerTotal);
                }

                // Moving sets the flag under the mutex and shows the keep-still result message;
                // any reading at or below the threshold clears the flag.
                if (mAccelerometerTotal > MAX_ACCELERATION) {
                    Log.d(DEBUG, "Significant moving detected! Accelerometer total : "
                            + ACCELEROMETER_OUTPUT.format(mAccelerometerTotal));
                    synchronized (mutex) {
                        mIsDeviceMoving = true;
                    }
                    setMessageText(false, getString(R.string.strKeepDeviceStill));
                } else {
                    synchronized (mutex) {
                        mIsDeviceMoving = false;
                    }
                }
                break;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Updates activity intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so later getIntent calls see it; in this class the intent is read
        // only in onCreate.
        setIntent(intent);
    }

    /**
     * Handles every recognition result: records the action, runs action-specific steps, updates
     * messages and the frame, notifies the client and chains the next frame. COMPLETE returns
     * early and skips everything after the switch.
     */
    @Override
    public void onCompleted(final int action, final DocumentReaderResults results, final String error) {
        Log.d(DEBUG, "onFrameProcessingCompleted: action, " + action + ", error: " + error);
        // Written under the mutex because onFrame branches on this value.
        synchronized (mutex) {
            mCurrentProcessingStatus = action;
        }

        switch (action) {
            // Clears the pair-job flag and tells the fragment whether high resolution is wanted;
            // in white/UV mode the torch is asked to flash so the following frames are UV lit.
            case DocReaderAction.PROCESS:
            case DocReaderAction.PROCESS_WHITE_UV_IMAGES: {
                isRecognizeImagesStarted = false;
                if (results != null) {
                    cameraFragment.updateFrameResolutionSize(results.highResolution);
                    if (action == DocReaderAction.PROCESS_WHITE_UV_IMAGES) {
                        // Processing is paused, the torch can flash now
                        bleManager.requestFlashing();
                    }
                }
                break;
            }
            case DocReaderAction.COMPLETE: {
                // With pictureOnBoundsReady, a full still picture is taken and processed like a
                // manual capture; otherwise the video result completes the session.
                if (DocumentReader.Instance().functionality.pictureOnBoundsReady) {
                    disableUI();
                    mIsImgCapture = true;
                    cameraFragment.takePicture(new RegCameraFragment.ShutterCallback() {
                                                   @Override
                                                   public void onShutter() {
                                                       blinkOnShutter();
                                                   }
                                               },
                            new RegCameraFragment.PictureCallback() {
                                @Override
                                public void onPictureTaken(final byte[] bytes) {
                                    processPictureTaken(bytes);
                                }
                            });
                    return;
                }
                handleCompletion(results);
                return;
            }
            // End of the white/UV cycle: the job flag clears and the settings locked in
            // onStopFlashing are unlocked.
            case DocReaderAction.PROCESS_LAST_IMAGE: {
                isRecognizeImagesStarted = false;
                cameraFragment.unlockCameraSettings();
                break;
            }
        }

        boolean messageWasSet = false;
        int resultStatus = 0;

        // A null result shows the looking message and leaves resultStatus 0, which resets the
        // frame colour below.
        if (results != null) {

            // Any entry in jsonResult.results means a document was recognised, so the main text
            // switches to processing.
            if (results.jsonResult != null) {
                if (results.jsonResult.results.size()>0) {
                    setMessageText(true, getString(R.string.strProcessingDocument));
                } else {
                    setMessageText(true, getString(R.string.strLookingDocument));
                }
            } else {
                setMessageText(true, getString(R.string.strLookingDocument));
            }

            if (results.documentPosition != null) {
                resultStatus = results.documentPosition.resultStatus;
                Log.d(DEBUG, "Document tilt angle:" + results.documentPosition.objIntAngleDev);
                Log.d(DEBUG, "Document occupied area:" + results.documentPosition.objArea);

                // The angle is checked before the area, so only one message appears. Angle 3 with
                // area 40 shows too-small; angle 7 shows hold-straight whatever the area.
                if (results.documentPosition.objIntAngleDev > OBJ_ANGLE_MAX) {
                    setMessageText(false, getString(R.string.strHoldDocumentStraight));
                    messageWasSet = true;
                } else if (results.documentPosition.objArea < OBJ_AREA_MIN) {
                    setMessageText(false, getString(R.string.strDocumentTooSmall));
                    messageWasSet = true;
                }
            }

            if (!messageWasSet) {
                // Only when no position message was shown: quality result 1 at 0 refocuses on the
                // document centre and size (or plainly without a position), else quality result 0
                // at 0 shows the glare message.
                if (results.getQualityResult(1) == 0) {
                    if (results.documentPosition != null) {
                        cameraFragment.autoFocus(results.documentPosition.center.x,
                                results.documentPosition.center.y,
                                results.documentPosition.width,
                                results.documentPosition.height, null);
                    } else {
                        cameraFragment.autoFocus(null);
                    }
                } else if (results.getQualityResult(0) == 0) {
                    setMessageText(false, getString(R.string.strGlaresOnDocument));
                }
            }
        } else {
            setMessageText(true, getString(R.string.strLookingDocument));
        }

        // Redraws only when the position status changes, such as from 0 to 1, which turns the
        // frame to the active colour.
        if (resultStatus != mCurrentDocPositionStatus) {
            synchronized (mutex) {
                mCurrentDocPositionStatus = resultStatus;
            }
            drawFrame(mCurrentDegrees);
        }

        // Redraws when the customization's border image changes, so a client can switch it during
        // capture.
        if (DocumentReader.Instance().customization.borderBackgroundImage != mCurrentFrameImage) {
            synchronized (mutex) {
                mCurrentFrameImage = DocumentReader.Instance().customization.borderBackgroundImage;
            }
            drawFrame(mCurrentDegrees);
        }

        // Every action except COMPLETE reaches the client here; COMPLETE is reported inside
        // handleCompletion.
        DocumentReader.Instance().notifyClient(action, error);

        // In PROCESS mode the newest stored frame is resubmitted on the main thread; if none is
        // stored, recognizeImageProcessing returns at once. Other modes mark the task idle, so
        // onFrame starts the next job itself.
        synchronized (mutex) {
            final ImageData data = mLastReceivedFrame;
            if (action == DocReaderAction.PROCESS) {
                Log.d(DEBUG, "onCompleted: starting to process frame from memory");
                HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        recognitionTaskFinishedWithoutFrame = false;
                        recognizeImageProcessing(data);
                    }
                });
            } else {
                recognitionTaskFinishedWithoutFrame = true;
            }
        }
    }

    /**
     * Decodes the still picture, maps the on-screen frame onto it and recognises it as one image;
     * the completion recycles the bitmap and always goes to handleCompletion, whatever action it
     * reports.
     */
    private void processPictureTaken(final byte[] data) {
        final Bitmap bmp = Common.decodeSampledBitmapFromByteArray(data,
                cameraFragment.getPictureWidth(),
                cameraFragment.getPictureHeight());

        // 254 is the same format code generateImageData passes for decoded bitmaps; the rotation
        // comes from getParams.
        ImageInputParam params = getParams(cropFrame, bmp.getWidth(), bmp.getHeight(), 254);

        // With "none" the frame fields stay at the ImageInputParam defaults and no crop rectangle
        // is sent.
        if (!cropFrame.equals("none")) {
            Rect rect = mOverlayFrameView.getClippingRect();
            Rect cameraRect;
            // The conversion mirrors the rectangle for a sensor oriented at 270 degrees and not
            // otherwise.
            if (cameraFragment.getCameraOrientation() == 270) {
                cameraRect = Common.convertRect(rect, mOverlayFrameView, mCameraUi, true);
            } else {
                cameraRect = Common.convertRect(rect, mOverlayFrameView, mCameraUi, false);
            }

            // Screen axes map onto swapped bitmap axes. For a 1080x1920 UI and a 4000x3000 bitmap,
            // widthRatio = 3000/1080 ≈ 2.78 and heightRatio = 4000/1920 ≈ 2.08, so a rectangle top
            // of 480 becomes frameLeft 1000.
            float deltaWidthRatio = (float) bmp.getHeight() / mCameraUi.getWidth();
            float deltaHeightRatio = (float) bmp.getWidth() / mCameraUi.getHeight();

            // Vertical screen edges become the bitmap's left and right, and horizontal edges
            // become its top and bottom.
            params.frameLeft = (int) (cameraRect.top * deltaHeightRatio);
            params.frameRight = (int) (cameraRect.bottom * deltaHeightRatio);
            params.frameTop = (int) (cameraRect.left * deltaWidthRatio);
            params.frameBottom = (int) (cameraRect.right * deltaWidthRatio);
        }

        DocumentReader.Instance().recognizeImage(bmp, params, new DocumentReader.DocumentReaderCompletion() {
            @Override
            public void onCompleted(int action, DocumentReaderResults results, String error) {
                bmp.recycle();
                handleCompletion(results);
            }
        });
    }

    /**
     * Freezes the screen for a still capture by disabling the buttons and stopping the orientation
     * and sensor listeners; onResume registers the listeners again.
     */
    private void disableUI() {
        mCaptureBtn.setEnabled(false);
        mLightBtn.setEnabled(false);
        mCloseBtn.setEnabled(false);
        synchronized (mutex) {
            if (orientationEventListener != null) {
                orientationEventListener.disable();
            }
            if (mSensorAccelerometer != null) {
                mSensorManager.unregisterListener(this, mSensorAccelerometer);
            }
            if (mLightSensor != null) {
                mSensorManager.unregisterListener(this, mLightSensor);
            }
        }
    }

    /**
     * Decides whether the session ends or waits for another page. For example, multipageProcessing
     * on, morePagesAvailable 1, no still capture and multiPageOff 0 gives the next-page path; any
     * one condition failing sends COMPLETE and finishes.
     */
    private void handleCompletion(DocumentReaderResults results) {

        if (results != null) {
            // multiPageOff equal to 1 on the active scenario forces single-page completion.
            boolean scenarioMultiPageOff = false;
            if (!DocumentReader.Instance().processParams.scenario.isEmpty()) {
                DocumentReaderScenarioFull scenarioFull =
                        DocumentReader.Instance().getScenario(DocumentReader.Instance().processParams.scenario);

                if (scenarioFull != null) {
                    scenarioMultiPageOff = scenarioFull.multiPageOff == 1;
                }
            }


            if (scenarioMultiPageOff ||
                    mIsImgCapture ||
                    !DocumentReader.Instance().processParams.multipageProcessing ||
                    results.morePagesAvailable == 0) {

                Log.d(DEBUG, "Processing finished: sending broadcast");
                DocumentReader.Instance().notifyClient(DocReaderAction.COMPLETE, null);

                Log.d(DEBUG, "Processing finished: closing CaptureActivity");
                finish();
            } else {
                Log.d(DEBUG, "Visual Processing finished: More pages available for document");
                DocumentReader.Instance().notifyClient(DocReaderAction.MORE_PAGES_AVAILABLE, null);

                // The message is set before mPageTurning becomes true, because setMessageText
                // ignores every call while the flag is set.
                DocumentReader.Instance().startNewPage();

                synchronized (mutex) {
                    setMessageText(false, getString(R.string.strPresentNextPage), 3*(getResources().getInteger(R.integer.reg_card_flip_time_half)));
                    mPageTurning = true;
                }
                // The flip animation clears mPageTurning when it ends; without it a timer clears
                // the flag after three half-flip durations.
                if (DocumentReader.Instance().customization.showNextPageAnimation) {
                    showFlipAnimation();
                }else{
                    HANDLER.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (mutex) {
                                mPageTurning = false;
                            }
                        }
                    }, 3*(getResources().getInteger(R.integer.reg_card_flip_time_half)));
                }

                if (DocumentReader.Instance().functionality.showSkipNextPageButton) {
                    mSkipPageBtn.setVisibility(View.VISIBLE);
                }
                // Back to plain PROCESS with position status 0, so the redraw shows the default
                // frame colour for the new page.
                synchronized (mutex) {
                    mCurrentDocPositionStatus = 0;
                    mCurrentProcessingStatus = DocReaderAction.PROCESS;
                }
                drawFrame(mCurrentDegrees);
                // Marks the task idle so the first frame after the pause is submitted directly.
                recognitionTaskFinishedWithoutFrame = true;
            }
        } else {
            Log.d(DEBUG, "Processing finished: sending broadcast");
            DocumentReader.Instance().notifyClient(DocReaderAction.COMPLETE, null);

            Log.d(DEBUG, "Processing finished: closing CaptureActivity");
            finish();
        }
    }

    private void blinkOnShutter() {
        setMessageText(true, getString(R.string.strPhotoProcessing));
        mLoadingBar.setVisibility(View.VISIBLE);
        // A white flash on the focus overlay that fades to transparent over 250 ms.
        mOverlayFocusView.setBackgroundColor(Color.WHITE);
        mOverlayFocusView.animate().alpha(0).setDuration(250).start();
    }

    /**
     * Maps the sensor angle to a UI rotation under the mutex and redraws only when the rotation
     * changes. Example: frame orientation 0, functionality 0, angle 100 gives -90; the same angle
     * with frame orientation 1 gives 0.
     */
    private void orientationChanged(int angle) {
        synchronized (mutex) {
            int orientationDegrees = 0;
            int currentDeviceOrientationDegrees = mCurrentDegrees;

            // 316–360 or 0–45 degrees counts as upright. The upside-down band 136–225 is mapped
            // the same way, so the UI never turns 180 degrees.
            if ((angle > 315 && angle <= 360) || (angle >= 0 && angle <= 45)) {
                switch (mFrameOrientation) {
                    case 0:
                        switch (DocumentReader.Instance().functionality.orientation) {
                            case 0:
                                orientationDegrees = 0;
                                break;
                            case 1:
                                orientationDegrees = 0;
                                break;
                            case 2:
                                orientationDegrees = 90;
                                break;
                        }
                        break;
                    case 1:
                        orientationDegrees = 0;
                        break;
                    case 2:
                        orientationDegrees = 90;
                        break;
                }
            } else if (angle > 45 && angle <= 135) {
                // Angles 46–135 give -90 unless portrait is forced by frame orientation 1 or
                // functionality orientation 1.
                switch (mFrameOrientation) {
                    case 0:
                        switch (DocumentReader.Instance().functionality.orientation) {
                            case 0:
                                orientationDegrees = -90;
                                break;
                            case 1:
                                orientationDegrees = 0;
                                break;
                            case 2:
                                orientationDegrees = -90;
                                break;
                        }
                        break;
                    case 1:
                        orientationDegrees = 0;
                        break;
                    case 2:
                        orientationDegrees = -90;
                        break;
                }

            } else if (angle > 135 && angle <= 225) {
                switch (mFrameOrientation) {
                    case 0:
                        switch (DocumentReader.Instance().functionality.orientation) {
                            case 0:
                                orientationDegrees = 0;
                                break;
                            case 1:
                                orientationDegrees = 0;
                                break;
                            case 2:
                                orientationDegrees = 90;
                                break;
                        }
                        break;
                    case 1:
                        orientationDegrees = 0;
                        break;
                    case 2:
                        orientationDegrees = 90;
                        break;
                }
            } else if (angle > 225 && angle <= 315) {
                // Angles 226–315 give 90 unless portrait is forced.
                switch (mFrameOrientation) {
                    case 0:
                        switch (DocumentReader.Instance().functionality.orientation) {
                            case 0:
                                orientationDegrees = 90;
                                break;
                            case 1:
                                orientationDegrees = 0;
                                break;
                            case 2:
                                orientationDegrees = 90;
                                break;
                        }
                        break;
                    case 1:
                        orientationDegrees = 0;
                        break;
                    case 2:
                        orientationDegrees = 90;
                        break;
                }
            } else {
                // Unknown or intermediate angle: keep the current rotation
                orientationDegrees = mCurrentDegrees;
            }

            // An unknown angle (-1 from the listener) takes the else branch, keeps the current
            // value and skips the redraw.
            if (orientationDegrees != currentDeviceOrientationDegrees) {
                mCurrentDegrees = orientationDegrees;
                /* Rotate UI texts */
                setUIRotation(orientationDegrees);
                /* Rotate and redraw the document frame */
                drawFrame(orientationDegrees);
            }
        }
    }

    /**
     * Hides every status view, shows the fixed or floating one for the rotation, repoints
     * mCurrentStatusTv and applies the frame ratio, then positions the floating views after
     * layout.
     */
    private void setUIRotation(final int degrees) {
        // Clearing everything first guarantees only one info view and one result view are visible
        // after a rotation.
        mInfoTextViewClock.setVisibility(View.GONE);
        mCurrentStatusTvClock.setVisibility(View.GONE);
        mInfoTextViewCounter.setVisibility(View.GONE);
        mCurrentStatusTvCounter.setVisibility(View.GONE);
        mInfoTextViewPort.setVisibility(View.INVISIBLE);
        mCurrentStatusTvPort.setVisibility(View.GONE);

        mFloatingCurrentStatusTv.setVisibility(View.GONE);
        mFloatingCurrentLandscapeCounterTextView.setVisibility(View.GONE);
        mFloatingCurrentLandscapeClockTextView.setVisibility(View.GONE);
        mFloatingInfoTextView.setVisibility(View.GONE);
        mFloatingInfoLandscapeClockTextView.setVisibility(View.GONE);
        mFloatingInfoLandscapeCounterTextView.setVisibility(View.GONE);
        // Without a selected scenario every status view stays hidden and the frame ratio is left
        // unchanged.
        if (selectedScenario != null) {

            switch (degrees) {
                case -90:
                    // A positive multiplier selects the floating view placed relative to the
                    // frame; 0 or less uses the fixed layout view.
                    if (DocumentReader.Instance().customization.statusPositionMultiplier > 0.0) {
                        mFloatingInfoLandscapeCounterTextView.setVisibility(View.VISIBLE);
                    } else {
                        mInfoTextViewCounter.setVisibility(View.VISIBLE);
                    }

                    if (DocumentReader.Instance().customization.resultStatusPositionMultiplier > 0.0) {
                        mCurrentStatusTv = mFloatingCurrentLandscapeCounterTextView;
                    } else {
                        mCurrentStatusTv = mCurrentStatusTvCounter;
                    }

                    // Landscape rotations use the scenario's landscape ratio; the default case
                    // uses the portrait ratio.
                    mOverlayFrameView.setDocFrameRatio(selectedScenario.frameKWHLandscape);

                    // The torch row on the side that matches the rotation is shown; at 0 degrees
                    // both keep their earlier visibility.
                    if (uvTorchPresent) {
                        torchStatusLeftLl.setVisibility(View.VISIBLE);
                        torchStatusRightLl.setVisibility(View.INVISIBLE);
                    }
                    break;
                case 90:
                    if (DocumentReader.Instance().customization.statusPositionMultiplier > 0.0) {
                        mFloatingInfoLandscapeClockTextView.setVisibility(View.VISIBLE);
                    } else {
                        mInfoTextViewClock.setVisibility(View.VISIBLE);
                    }

                    if (DocumentReader.Instance().customization.resultStatusPositionMultiplier > 0.0) {
                        mCurrentStatusTv = mFloatingCurrentLandscapeClockTextView;
                    } else {
                        mCurrentStatusTv = mCurrentStatusTvClock;
                    }
                    mOverlayFrameView.setDocFrameRatio(selectedScenario.frameKWHLandscape);

                    if (uvTorchPresent) {
                        torchStatusLeftLl.setVisibility(View.INVISIBLE);
                        torchStatusRightLl.setVisibility(View.VISIBLE);
                    }
                    break;
                default:
                    if (DocumentReader.Instance().customization.statusPositionMultiplier > 0.0) {
                        mFloatingInfoTextView.setVisibility(View.VISIBLE);
                    } else {
                        mInfoTextViewPort.setVisibility(View.VISIBLE);
                    }

                    if (DocumentReader.Instance().customization.resultStatusPositionMultiplier > 0.0) {
                        mCurrentStatusTv = mFloatingCurrentStatusTv;
                    } else {
                        mCurrentStatusTv = mCurrentStatusTvPort;
                    }

                    mOverlayFrameView.setDocFrameRatio(selectedScenario.frameKWHPortrait);
                    break;
            }

        }

        // Posted so the overlay has been measured. Margins are half the frame size times the
        // multiplier: width 1001 with multiplier 0.6 gives 1001/2 = 500 by integer division, then
        // 300 px.
        mOverlayFrameView.post(new Runnable() {
            @Override
            public void run() {
                double rotatedPositionFrame = mOverlayFrameView.getMeasuredWidth() / 2 * DocumentReader.Instance().customization.statusPositionMultiplier;
                double topPositionFrame = mOverlayFrameView.getMeasuredHeight() / 2 * DocumentReader.Instance().customization.statusPositionMultiplier;
                double rotatedCurrentPositionFrame = mOverlayFrameView.getMeasuredWidth() / 2 * DocumentReader.Instance().customization.resultStatusPositionMultiplier;
                double topCurrentPositionFrame = mOverlayFrameView.getMeasuredHeight() / 2 * DocumentReader.Instance().customization.resultStatusPositionMultiplier;

                RelativeLayout.LayoutParams floatingParamsC = (RelativeLayout.LayoutParams) mFloatingInfoLandscapeClockTextView.getLayoutParams();
                floatingParamsC.rightMargin = (int) rotatedPositionFrame;
                mFloatingInfoLandscapeClockTextView.setLayoutParams(floatingParamsC);

                RelativeLayout.LayoutParams floatingParamsCC = (RelativeLayout.LayoutParams) mFloatingCurrentLandscapeClockTextView.getLayoutParams();
                floatingParamsCC.rightMargin = (int) rotatedCurrentPositionFrame;
                mFloatingCurrentLandscapeClockTextView.setLayoutParams(floatingParamsCC);

                RelativeLayout.LayoutParams floatingParamsCounterC = (RelativeLayout.LayoutParams) mFloatingInfoLandscapeCounterTextView.getLayoutParams();
                floatingParamsCounterC.leftMargin = (int) rotatedPositionFrame;
                mFloatingInfoLandscapeCounterTextView.setLayoutParams(floatingParamsCounterC);

                RelativeLayout.LayoutParams floatingParamsCCounterC = (RelativeLayout.LayoutParams) mFloatingCurrentLandscapeCounterTextView.getLayoutParams();
                floatingParamsCCounterC.leftMargin = (int) rotatedCurrentPositionFrame;
                mFloatingCurrentLandscapeCounterTextView.setLayoutParams(floatingParamsCCounterC);

                RelativeLayout.LayoutParams floatingParams = (RelativeLayout.LayoutParams) mFloatingInfoTextView.getLayoutParams();
                floatingParams.topMargin = (int) topPositionFrame;
                mFloatingInfoTextView.setLayoutParams(floatingParams);

                RelativeLayout.LayoutParams floatingCurrentParams = (RelativeLayout.LayoutParams) mFloatingCurrentStatusTv.getLayoutParams();
                floatingCurrentParams.topMargin = (int) topCurrentPositionFrame;
                mFloatingCurrentStatusTv.setLayoutParams(floatingCurrentParams);
            }
        });

        // A rotation during the help animation hides its image.
        if (animationShowing) {
            mSlideInAnimationIv.clearAnimation();
            mSlideInAnimationIv.setVisibility(View.GONE);
        }

        // Rotates the flip images and the skip and swap buttons to match the new rotation.
        mFlipInAnimationIv.setRotation(degrees);
        mFlipOutAnimationIv.setRotation(degrees);
        mSkipPageBtn.setRotation(degrees);
        mCameraSwapBtn.setRotation(degrees);
    }

    /**
     * Draws the document frame on the camera preview with the given rotation and size.
     * The help animation is started only after {@link #animationDelayPassed} is set.
     *
     * @param degrees Screen rotation degrees.
     */

    private void drawFrame(int degrees) {
        // Styles the overlay (colour, stroke, shape, mask), sizes it to the preview and draws the
        // frame for cropFrame; with "none" the frame is transparent but still sized and drawn.
        if (cropFrame != null) {
            if (!cropFrame.equals("none")) {
                // Status 1 uses cameraFrameActiveColor or green; any other status uses
                // cameraFrameDefaultColor or white; an empty string counts as unset.
                if (mCurrentDocPositionStatus == 1) {
                    if (DocumentReader.Instance().customization.cameraFrameActiveColor != null) {
                        if (!DocumentReader.Instance().customization.cameraFrameActiveColor.isEmpty()) {
                            mOverlayFrameView.setDrawingColor(Color.parseColor(DocumentReader.Instance().customization.cameraFrameActiveColor));
                        } else {
                            mOverlayFrameView.setDrawingColor(Color.GREEN);
                        }
                    } else {
                        mOverlayFrameView.setDrawingColor(Color.GREEN);
                    }
                } else {
                    if (DocumentReader.Instance().customization.cameraFrameDefaultColor != null) {
                        if (!DocumentReader.Instance().customization.cameraFrameDefaultColor.isEmpty()) {
                            mOverlayFrameView.setDrawingColor(Color.parseColor(DocumentReader.Instance().customization.cameraFrameDefaultColor));
                        } else {
                            mOverlayFrameView.setDrawingColor(Color.WHITE);
                        }
                    } else {
                        mOverlayFrameView.setDrawingColor(Color.WHITE);
                    }
                }

                // A width of 0 or less uses the resource thickness; otherwise dp are converted to
                // pixels, so 3 dp at density 2.0 gives 6 px.
                if (DocumentReader.Instance().customization.cameraFrameBorderWidth <= 0) {
                    mOverlayFrameView.setStrokeWidth((int) getResources().getDimension(R.dimen.reg_crop_frame_thickness));
                } else {
                    Resources r = getResources();
                    float px = TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP,
                            DocumentReader.Instance().customization.cameraFrameBorderWidth,
                            r.getDisplayMetrics()
                    );
                    mOverlayFrameView.setStrokeWidth((int) px);
                }
                mOverlayFrameView.setShapeType(DocumentReader.Instance().customization.cameraFrameShapeType);
                mOverlayFrameView.setCameraFrameLineLength(DocumentReader.Instance().customization.cameraFrameLineLength);

                // 153 of 255 alpha is about 60 percent black, applied to the top text group, the
                // button bar and the area outside the frame.
                if (DocumentReader.Instance().customization.showBackgroundMask) {
                    mTopTextGroup.setBackgroundColor(Color.argb(153, 0, 0, 0));
                    mButtonLayout.setBackgroundColor(Color.argb(153, 0, 0, 0));
                    mOverlayFrameView.setMaskColor(Color.argb(153, 0, 0, 0));
                } else {
                    mTopTextGroup.setBackgroundColor(Color.TRANSPARENT);
                    mRightTextGroup.setBackgroundColor(Color.TRANSPARENT);
                    mLeftTextGroup.setBackgroundColor(Color.TRANSPARENT);
                    mButtonLayout.setBackgroundColor(Color.TRANSPARENT);
                    mOverlayFrameView.setMaskColor(Color.TRANSPARENT);
                }
            } else {
                mOverlayFrameView.setDrawingColor(Color.TRANSPARENT);
            }

            mOverlayFrameView.setShowLogo(DocumentReader.Instance().licenseResult.license.showLogo);
            mOverlayFrameView.setCustomDrawable(DocumentReader.Instance().customization.borderBackgroundImage);
            // The overlay must know the preview size to place the frame in the same area the
            // camera shows.
            mOverlayFrameView.setFrameSize(cameraFragment.getPreviewWidth(), cameraFragment.getPreviewHeight());

            // When the holder is taller than the preview, the spare height is split into top and
            // bottom insets, less the text and button bars and clamped at 0. Holder 2000, preview
            // 1600, buttons 150 and top group 250 give bottom 50 and top 0.
            if (cameraPreviewHolder.getHeight() - cameraFragment.getPreviewHeight() > 0) {
                int bottom = (cameraPreviewHolder.getHeight() - cameraFragment.getPreviewHeight()) / 2 - mButtonLayout.getHeight();
                if (bottom <= 0) {
                    bottom = 0;
                }
                int top = (cameraPreviewHolder.getHeight() - cameraFragment.getPreviewHeight()) / 2 - mTopTextGroup.getHeight();
                if (top <= 0) {
                    top = 0;
                }

                mOverlayFrameView.drawRect(cropFrame, degrees, top, bottom);
            } else {
                mOverlayFrameView.drawRect(cropFrame, degrees, 0, 0);
            }

            // Until the delay passes, each call posts another redraw for ANIMATION_DELAY later;
            // after it passes, the help animation starts once, if enabled, and pauses onFrame.
            if (!animationDelayPassed) {
                HANDLER.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (mutex) {
                            animationDelayPassed = true;
                            drawFrame(mCurrentDegrees);
                        }
                    }
                }, ANIMATION_DELAY);
            } else {
                if (!wasHelpAnimationShown && DocumentReader.Instance().customization.showHelpAnimation) {
                    wasHelpAnimationShown = true;
                    animationShowing = true;
                    showAssistAnimation(degrees);
                }
            }
        }
    }

    /**
     * Shows assist animation on top of camera fragment.
     *
     * @param degrees Rotation degrees.
     */

    private void showAssistAnimation(final int degrees) {
        // Plays the help image once: it slides in from an edge chosen by the rotation, scales to
        // 1.8 and fades out; the end of the fade clears animationShowing, which lets onFrame
        // process frames again.
        mSlideInAnimationIv.setRotation(degrees);
        if (DocumentReader.Instance().customization.helpAnimationImageID != -1) {
            mSlideInAnimationIv.setImageResource(DocumentReader.Instance().customization.helpAnimationImageID);
        }

        // Posted so the clipping rectangle and view positions are measured. The image takes half
        // the rectangle's size, with width and height swapped when rotated.
        mSlideInAnimationIv.post(new Runnable() {
            @Override
            public void run() {
                mSlideInAnimationIv.clearAnimation();
                RelativeLayout.LayoutParams imageViewParams =
                        (RelativeLayout.LayoutParams) mSlideInAnimationIv.getLayoutParams();
                Rect rect = mOverlayFrameView.getClippingRect();
                if (rect != null) {
                    if (degrees == 0) {
                        imageViewParams.height = mOverlayFrameView.getClippingRect().height() / 2;
                        imageViewParams.width = mOverlayFrameView.getClippingRect().width() / 2;
                    } else {
                        imageViewParams.height = mOverlayFrameView.getClippingRect().width() / 2;
                        imageViewParams.width = mOverlayFrameView.getClippingRect().height() / 2;
                    }
                }
                imageViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                mSlideInAnimationIv.setLayoutParams(imageViewParams);

                // Loading the Animation
                PropertyValuesHolder scaleOutXObj = PropertyValuesHolder.ofFloat(ImageView.SCALE_X, 1.8f);
                PropertyValuesHolder scaleOutYObj = PropertyValuesHolder.ofFloat(ImageView.SCALE_Y, 1.8f);

                ObjectAnimator scaleOutObj = ObjectAnimator.ofPropertyValuesHolder(mSlideInAnimationIv, scaleOutXObj, scaleOutYObj);
                ObjectAnimator alphaOutObj = ObjectAnimator.ofFloat(mSlideInAnimationIv, View.ALPHA, 0f);

                ObjectAnimator slideInObj;
                // The start offset follows the rotation: from below at -90, from above at 90, and
                // from the left otherwise.
                switch (degrees) {
                    case -90:
                        slideInObj = ObjectAnimator.ofFloat(mSlideInAnimationIv, View.TRANSLATION_Y,
                                mSlideInAnimationIv.getBottom() * 2, 0f);
                        break;
                    case 90:
                        slideInObj = ObjectAnimator.ofFloat(mSlideInAnimationIv, View.TRANSLATION_Y,
                                -mSlideInAnimationIv.getY() * 2, 0f);
                        break;
                    default:
                        slideInObj = ObjectAnimator.ofFloat(mSlideInAnimationIv, View.TRANSLATION_X,
                                -mSlideInAnimationIv.getX() * 2, 0f);
                        break;
                }

                // Each of the three steps lasts reg_scale_anim_time, and the set starts after half
                // that time.
                slideInObj.setDuration(getResources().getInteger(R.integer.reg_scale_anim_time));
                scaleOutObj.setDuration(getResources().getInteger(R.integer.reg_scale_anim_time));
                alphaOutObj.setDuration(getResources().getInteger(R.integer.reg_scale_anim_time));
                alphaOutObj.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        animationShowing = false;
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });


                final AnimatorSet objAnimatorSet = new AnimatorSet();
                objAnimatorSet.playSequentially(slideInObj, scaleOutObj, alphaOutObj);

                HANDLER.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mSlideInAnimationIv.setVisibility(View.VISIBLE);
                        objAnimatorSet.start();
                    }
                }, getResources().getInteger(R.integer.reg_scale_anim_time)/2);
            }
        });
    }

    /**
     * Shows flip-in animation on top of camera fragment while waiting next page for processing.
     */

    private void showFlipAnimation() {
        synchronized (mutex) {
            mPageTurning = true;
        }

        // -1 keeps the images already set in the layout.
        if (DocumentReader.Instance().customization.multipageAnimationFrontImage != -1) {
            mFlipOutAnimationIv.setImageResource(DocumentReader.Instance().customization.multipageAnimationFrontImage);
        }

        if (DocumentReader.Instance().customization.multipageAnimationBackImage != -1) {
            mFlipInAnimationIv.setImageResource(DocumentReader.Instance().customization.multipageAnimationBackImage);
        }

        final AnimatorSet setOut;
        final AnimatorSet setIn;

        // 0 degrees uses the portrait flip animators; 90 and -90 use the landscape ones.
        if (mCurrentDegrees == 0) {
            setOut = (AnimatorSet) AnimatorInflater.loadAnimator(this, R.animator.reg_flip_out);
            setIn = (AnimatorSet) AnimatorInflater.loadAnimator(this, R.animator.reg_flip_in);
        } else {
            setOut = (AnimatorSet) AnimatorInflater.loadAnimator(this, R.animator.reg_flip_out_land);
            setIn = (AnimatorSet) AnimatorInflater.loadAnimator(this, R.animator.reg_flip_in_land);
        }

        // The page-turn pause ends when the incoming card finishes turning, then the back image
        // fades out over a half-flip time.
        setIn.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                synchronized (mutex) {
                    mPageTurning = false;
                }
                mFlipInAnimationIv.animate()
                        .alpha(0)
                        .setDuration(getResources().getInteger(R.integer.reg_card_flip_time_half))
                        .start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        // A camera distance scaled by screen density keeps the 3D flip from being distorted or
        // clipped on dense screens.
        float scale = getResources().getDisplayMetrics().density * getResources().getInteger(R.integer.reg_camera_distance);
        mFlipOutAnimationIv.setCameraDistance(scale);
        mFlipInAnimationIv.setCameraDistance(scale);

        RelativeLayout.LayoutParams imageViewParams =
                (RelativeLayout.LayoutParams) mFlipOutAnimationIv.getLayoutParams();

        // Upright, the card is 90 percent of the frame width; rotated, the frame's measured width
        // and height are swapped.
        if (mCurrentDegrees == 0) {
            imageViewParams.height = mOverlayFrameView.getMeasuredHeight();
            imageViewParams.width = (int) (mOverlayFrameView.getMeasuredWidth() * 0.9);
        } else {
            imageViewParams.height = mOverlayFrameView.getMeasuredWidth();
            imageViewParams.width = mOverlayFrameView.getMeasuredHeight();
        }

        mFlipOutAnimationIv.setLayoutParams(imageViewParams);
        mFlipInAnimationIv.setLayoutParams(imageViewParams);

        // The front card fades in over a half-flip time, and only then do both flip halves start
        // together.
        AlphaAnimation animationOpenStartScan = new AlphaAnimation(0.0f, 1.0f);
        animationOpenStartScan.setFillAfter(true);
        animationOpenStartScan.setDuration(getResources().getInteger(R.integer.reg_card_flip_time_half));
        animationOpenStartScan.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Start both halves of the card flip
                setOut.setTarget(mFlipOutAnimationIv);
                // Targets are set just before starting, because both sets were loaded from
                // resources without a target.
                setIn.setTarget(mFlipInAnimationIv);
                setOut.start();
                setIn.start();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // The front card is made visible for the fade-in; the back card relies on its animator
        // set.
        mFlipOutAnimationIv.setVisibility(View.VISIBLE);

        mFlipOutAnimationIv.startAnimation(animationOpenStartScan);
    }

    /**
     * Uses SCREEN_CLEAR_DELAY as the display time.
     */
    private void setMessageText(boolean main, String text) {
        setMessageText(main, text, SCREEN_CLEAR_DELAY);
    }

    /**
     * Shows a status message. A result message is erased after the given time.
     *
     * @param main Main group.
     * @param text Message that will be shown.
     * @param time Time before erase
     */

    private void setMessageText(boolean main, String text, int time) {
        // Writes status text unless a page turn is in progress; main text goes to all six info
        // views, result text to the current result view with a clear timer.
        if (!mPageTurning) {
            if (main) {
                if (DocumentReader.Instance().customization.showStatusMessages) {
                    // A custom status string replaces every main message, so the main text then
                    // never changes during capture.
                    if (DocumentReader.Instance().customization.status != null) {
                        text = DocumentReader.Instance().customization.status;
                    }
                    mInfoTextViewPort.setText(text);
                    mInfoTextViewClock.setText(text);
                    mInfoTextViewCounter.setText(text);

                    mFloatingInfoTextView.setText(text);
                    mFloatingInfoLandscapeClockTextView.setText(text);
                    mFloatingInfoLandscapeCounterTextView.setText(text);
                }
            } else {
                if (DocumentReader.Instance().customization.showResultStatusMessages) {
                    mCurrentStatusTv.setVisibility(View.VISIBLE);
                    mCurrentStatusTv.setText(text);
                    // Removing the pending runnable before reposting restarts the timer, so the
                    // newest message gets its full time.
                    HANDLER.removeCallbacks(clearTextRunnable);
                    HANDLER.postDelayed(clearTextRunnable, time); // reset every message change
                }

            }
        }
    }

    /**
     * Returns true only when coarse location is already granted; otherwise it starts the request
     * (after a rationale dialog when the system advises one) and returns false, and the grant
     * arrives later in onRequestPermissionsResult.
     */
    public boolean isLocationPermissionGranted() {
        boolean granted = false;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION)) {

                new AlertDialog.Builder(this)
                        .setTitle("Location permissions")
                        .setMessage("Location permissions are needed for get bluetooth devices around you.")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                // request permission
                                ActivityCompat.requestPermissions(CaptureActivity2.this,
                                        new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION},
                                        PERMISSIONS_ACCESS_COARSE_LOCATION);
                            }
                        })
                        .create()
                        .show();
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION},
                        PERMISSIONS_ACCESS_COARSE_LOCATION);
            }
        } else {
            granted = true;
        }
        return granted;
    }

    /**
     * Builds recognition image parameters for the current camera and screen rotation.
     *
     * @param width        Frame width.
     * @param height       Frame height.
     * @param imageFormat  Frame format.
     * @return             ImageInputParam object.
     */
    private ImageInputParam getParams(String cropFrame, int width, int height, int imageFormat) {
        // Builds recognition parameters from the fragment's sensor values and a rotation that
        // combines mCurrentDegrees with the camera orientation.
        ImageInputParam params = new ImageInputParam(width, height, imageFormat);
        params.sensorSensitivity = cameraFragment.getSensorSensitivity();
        params.frameDuration = cameraFragment.getSensorFrameDuration();
        params.exposureTime = cameraFragment.getSensorExposureTime();
        if (cameraFragment.getCameraFacing() == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // For the front camera the sum wraps into
            // 0-359: 90 + 270 gives 0, and -90 + 270 gives 180.
            params.rotation = (mCurrentDegrees + cameraFragment.getCameraOrientation()) % 360;
        }else{
            // The back-camera result is not reduced modulo 360 and may be negative: 0 - 90 gives
            // -90 and -90 - 90 gives -180.
            params.rotation = (mCurrentDegrees - cameraFragment.getCameraOrientation());
        }
        return params;
    }

    /**
     * Checks that the device supports BLE, then asks the user to enable Bluetooth if it is off;
     * the answer arrives in onActivityResult.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void verifyBleState() {
        // Make sure BLE is supported and enabled.
        ensureBleSupported();

        if (!isBleEnabled()) {
            requestEnableBle();
        }
    }

    /**
     * Without the BLE system feature the screen shows a toast and finishes.
     */
    private void ensureBleSupported() {
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, "Device doesn't have BLE support!", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Check if bluetooth le is available and enabled
     *
     * @return true if bluetooth le is enabled
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    protected boolean isBleEnabled() {
        // A missing adapter counts as disabled, just like an adapter that is switched off.
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
        return !(mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled());
    }

    /**
     * Asks the user to enable Bluetooth.
     */
    protected void requestEnableBle() {
        // The result is handled in onActivityResult under REQUEST_ENABLE_BT.
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
    }

    /**
     * Does nothing until location permission is granted. With an existing connection it replays
     * the battery and connected callbacks to refresh the UI; otherwise it connects by
     * btDeviceName.
     */
    protected void connectToTorch() {
        if (isLocationPermissionGranted()) {
            if (bleManager.isConnected()) {
                /* Update torch battery state when connected */
                bleManagerCallbacks.onBatteryValueReceived(bleManager.getBatteryValue());
                bleManager.readBatteryLevel();

                bleManagerCallbacks.onDeviceConnected(null);
                bleManagerCallbacks.onServicesDiscovered(null, false);
            } else {
                bleManager.connect(DocumentReader.Instance().functionality.btDeviceName);
            }
        }
    }


    /**
     * Sorts a frame by the torch state: while flashing it is stored as a UV image, otherwise as a
     * white image, but only once a UV image exists or the white buffer is already full. Returns
     * true when both buffers are full.
     */
    private boolean processFindingCoupleImages(byte[] frame) {
        // Check if every frame is captured with torch or without
        if (bleManager.isFlashing()) {
            // UV torch
            mUvImage.push(generateImageData(frame, true, true));
            Log.d(DEBUG, "processFindingCoupleImages: Stored UV Image");
        } else {
            // White light
            if (!mUvImage.isEmpty() || mWhiteImage.isFull()) {
                // White frames are built with isLastImage false, while UV frames are built with it
                // true.
                mWhiteImage.push(generateImageData(frame, false, false));
                Log.d(DEBUG, "processFindingCoupleImages: Stored White Image");
            }
        }

        boolean couplesFound = false;
        if (mWhiteImage.isFull() && mUvImage.isFull()) {
            couplesFound = true;
        }
        return couplesFound;
    }

    private void recognizeCoupleImages(ImageData dataWhite) {
        // Runs only when no recognition is active; it marks the task busy, submits the white image
        // and, 1200 ms later, drops the fragment from max preview size if it is still there.
        if (recognitionTaskFinishedWithoutFrame) {
            Log.d(DEBUG, "recognizeCoupleImages: white and UV images");
            recognitionTaskFinishedWithoutFrame = false;
            isRecognizeImagesStarted = true;
            recognizeImageProcessing(dataWhite);

            HANDLER.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (cameraFragment.isMaxPreviewSize()) {
                        cameraFragment.updateFrameResolutionSize(false);
                    }
                }
            }, 1200);
        }
    }

    /**
     * Submits one frame: decoded bitmaps (resolutionType 1) go to recognizeImageFrame, and raw
     * preview bytes go to recognizeVideoFrame. Null data or a null frame is ignored.
     */
    private void recognizeImageProcessing(ImageData imageData) {
        Log.d(DEBUG, "recognizeImageProcessing");
        if (imageData == null || imageData.getFrame() == null) {
            return;
        }
        ImageInputParam mCurrentImageParams = imageData.getImageParams();
        // Refreshed at submit time, because the torch may have connected or dropped since the
        // frame was wrapped.
        mCurrentImageParams.uvTorchEnabled = (bleManager.isConnected() && uvTorchPresent);

        if (mCurrentImageParams.resolutionType == 1) { //maxResolution
            Bitmap mCurrentFrame = Common.decodeSampledBitmapFromByteArray(imageData.getFrame(),
                    cameraFragment.getPictureWidth(),
                    cameraFragment.getPictureHeight());

            if (mCurrentFrame != null) {
                boolean isRecognizeImageFrame = DocumentReader.Instance().recognizeImageFrame(mCurrentFrame, mCurrentImageParams, this);
                // When the bitmap frame is accepted while mCurrentProcessingStatus is 0, the
                // fragment is asked to leave the high resolution.
                if (isRecognizeImageFrame && mCurrentProcessingStatus == 0) {
                    cameraFragment.updateFrameResolutionSize(false);
                }
            }
        } else {
            DocumentReader.Instance().recognizeVideoFrame(imageData.getFrame(), mCurrentImageParams, this);
        }
    }

    /**
     * Wraps a preview frame with its recognition parameters. In max preview size it decodes a
     * bitmap (format 254, resolutionType 1) and always computes the crop; otherwise it keeps the
     * raw format and crops only when the frame is not "none".
     */
    private ImageData generateImageData(byte[] frame, boolean isLastImage, boolean isUvImage) {
        ImageData imageData = null;
        ImageInputParam mCurrentImageParams;

        if (cameraFragment.isMaxPreviewSize()) {
            Bitmap mCurrentFrame = Common.decodeSampledBitmapFromByteArray(frame,
                    cameraFragment.getPictureWidth(),
                    cameraFragment.getPictureHeight());

            // A failed decode returns null; recognizeImageProcessing ignores null data.
            if (mCurrentFrame == null) return null;
            mCurrentImageParams = getParams(cropFrame, mCurrentFrame.getWidth(), mCurrentFrame.getHeight(), 254);
            mCurrentImageParams.uvImage = isUvImage;
            mCurrentImageParams.resolutionType = 1;
            mCurrentImageParams.isLastImage = isLastImage;
            // The try block lets a BLE wrapper exception fall back to uvTorchEnabled false instead
            // of losing the frame.
            try {
                mCurrentImageParams.uvTorchEnabled = (bleManager.isConnected() && uvTorchPresent);
            } catch (Exception e) {
                mCurrentImageParams.uvTorchEnabled = false;
            }
            int cameraOrientation = cameraFragment.getCameraOrientation();
            Rect rect = mOverlayFrameView.getClippingRect();
            Rect cameraRect;

            if (cameraOrientation == 270) {
                cameraRect = Common.convertRect(rect, mOverlayFrameView, mCameraUi, true);
            } else {
                cameraRect = Common.convertRect(rect, mOverlayFrameView, mCameraUi, false);
            }

            // The ratios use the fragment's frame size with swapped axes. A 1920x1080 frame on a
            // 1080x1920 UI gives both ratios 1, so a rectangle top of 300 becomes frameLeft 300.
            float deltaWidthRatio = (float) cameraFragment.getFrameHeight() / mCameraUi.getWidth();
            float deltaHeightRatio = (float) cameraFragment.getFrameWidth() / mCameraUi.getHeight();


            mCurrentImageParams.frameLeft = (int) (cameraRect.top * deltaHeightRatio);
            mCurrentImageParams.frameRight = (int) (cameraRect.bottom * deltaHeightRatio);
            mCurrentImageParams.frameTop = (int) (cameraRect.left * deltaWidthRatio);
            mCurrentImageParams.frameBottom = (int) (cameraRect.right * deltaWidthRatio);

            imageData = new ImageData();
            imageData.setFrame(frame);
            imageData.setImageParams(mCurrentImageParams);
        } else {
            mCurrentImageParams = getParams(cropFrame, cameraFragment.getFrameWidth(),
                    cameraFragment.getFrameHeight(), cameraFragment.getFrameFormat());

            mCurrentImageParams.uvImage = isUvImage;
            mCurrentImageParams.resolutionType = 0;
            mCurrentImageParams.isLastImage = isLastImage;
            try {
                mCurrentImageParams.uvTorchEnabled = (bleManager.isConnected() && uvTorchPresent);
            } catch (Exception e) {
                mCurrentImageParams.uvTorchEnabled = false;
            }

            // A frame of "none" leaves the crop fields at their defaults, so the whole preview is
            // sent.
            if (!cropFrame.equals("none")) {
                Rect rect = mOverlayFrameView.getClippingRect();
                Rect cameraRect;
                if (cameraFragment.getCameraOrientation() == 270) {
                    cameraRect = Common.convertRect(rect, mOverlayFrameView, mCameraUi, true);
                } else {
                    cameraRect = Common.convertRect(rect, mOverlayFrameView, mCameraUi, false);
                }

                float deltaWidthRatio = (float) cameraFragment.getFrameHeight() / mCameraUi.getWidth();
                float deltaHeightRatio = (float) cameraFragment.getFrameWidth() / mCameraUi.getHeight();

                mCurrentImageParams.frameLeft = (int) (cameraRect.top * deltaHeightRatio);
                mCurrentImageParams.frameRight = (int) (cameraRect.bottom * deltaHeightRatio);
                mCurrentImageParams.frameTop = (int) (cameraRect.left * deltaWidthRatio);
                mCurrentImageParams.frameBottom = (int) (cameraRect.right * deltaWidthRatio);
            }

            imageData = new ImageData();
            imageData.setFrame(frame);
            imageData.setImageParams(mCurrentImageParams);
        }
        return imageData;
    }

    /**
     * Maps a battery percentage to an icon and colour: 81 and up, 61–80, 41–60, 21–40, 7–20 and
     * below 7. For example, 45 selects battery_3 in yellow.
     */
    private void updateBatteryLevel(final int value, final ImageView batteryIv) {
        //current battery levels
        if (value >= 81) {
            //super
            batteryIv.setImageResource(R.drawable.battery_5);
            batteryIv.setColorFilter(getResources().getColor(R.color.dark_green));
        } else if (value >= 61) {
            //nice
            batteryIv.setImageResource(R.drawable.battery_4);
            batteryIv.setColorFilter(getResources().getColor(R.color.light_green));
        } else if (value >= 41) {
            //normal
            batteryIv.setImageResource(R.drawable.battery_3);
            batteryIv.setColorFilter(getResources().getColor(R.color.yellow));
        } else if (value >= 21) {
            //alert
            batteryIv.setImageResource(R.drawable.battery_2);
            batteryIv.setColorFilter(getResources().getColor(R.color.orange));
        } else if (value >= 7) {
            //close to discharge
            batteryIv.setImageResource(R.drawable.battery_1);
            batteryIv.setColorFilter(getResources().getColor(R.color.red));
        } else {
            //discharge
            batteryIv.setImageResource(R.drawable.battery_0);
            batteryIv.setColorFilter(getResources().getColor(R.color.reg_red_fail));
        }
        // Shown on every update, so a later reading brings back icons that a disconnect had
        // hidden.
        batteryIv.setVisibility(View.VISIBLE);
    }
}
