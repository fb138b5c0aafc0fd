package com.ralnevio.documentreader.api.params;

/**
 * A class that represents all settings related to SDK functionality
 */
public class Functionality {
    /**
     * The camera frame layout definition, see {@link com.ralnevio.documentreader.api.enums.eCameraFrame}
     */
    public String cameraFrame;
    
    public boolean videoCaptureMotionControl;
    /**
     * Database path of custom scenarios
     */
    public String databaseIdentifier;
    /**
     * Whether to turn on database auto update. If it's not the first database update or create the database it has no matter
     */
    public boolean databaseAutoupdate;
    /**
     * Whether to use online processing mode rather than offline. If it's not the first database update or create the database it has no matter
     */
    public boolean isOnlineMode;
    /**
     * The url address of Web service for using online processing mode
     */
    public String serviceURL;
    /**
     * The external bluetooth device name for RFID chip reading. Default is "Regula BLE1". The separate RFID SDK is used for this feature
     */
    public String btDeviceName = "Regula BLE1";
    /**
     * Whether to show/hide on-screen button for manual capture. Default is {@code False}
     */
    public boolean showCaptureButton;
    /**
     * Whether to show/hide on-screen button for frame flash.
     */
    public boolean showTorchButton = true;
    /**
     * Whether to show/hide on-screen button for manual camera shutdown.
     */
    public boolean showCloseButton = true;
    /**
     * Whether to show/hide on-screen button for skipping single page processing in multipage scenario.
     */
    public boolean showSkipNextPageButton = true;
    /**
     * Whether to display frame switching button on main screen
     */
    public boolean showChangeFrameButton;
    /**
     * Whether to display camera switching button on main screen. Default is {@code False}
     */
    public boolean showCameraSwitchBtn = false;
    
    /**
     * Private, so it can only be changed through setUVTorchEnabled, which first requires the
     * BTDevice class to be on the classpath.
     */
    private boolean uvTorchEnabled = false;

    /**
     * Whether to continue to process the image having no borders from the camera or the incorrect one. Default is {@code False}
     */
    public boolean pictureOnBoundsReady = false;

    /**
     * Whether to show/hide on-screen button for manual capture after delay. Default is {@code True}
     */
    public boolean showCaptureButtonAfterDelay = true;

    /**
     * The delay in seconds before the on-screen front document manual capture button appears
     */
    public double showCaptureButtonDelayFromDetect = 5;

    /**
     * The delay in seconds before the on-screen original document manual capture button appears
     */
    public double showCaptureButtonDelayFromStart = 10;

    /**
     * Pass {@code True} if there is a torch support. Default is {@code False}
     * <p>You should include <strong>BTDevice API</strong> for working with UV torch in your project.
     * @throws NullPointerException - If BTDevice API is absent in your project, calling of the method will throw an exception.
     */
    public void setUVTorchEnabled(boolean uvTorchEnabled) {
        // The presence check runs for both true and false. Disabling the torch therefore also
        // fails when the BTDevice API is absent.
        try {
            // Class.forName loads and initializes the class. Any static setup in it runs here on
            // the first call.
            Class.forName("com.ralnevio.btdevice.BLEManager");
            // Reached only when the class lookup succeeded, so the field never changes when the
            // API is absent.
            this.uvTorchEnabled = uvTorchEnabled;
        } catch (ClassNotFoundException e) {
            // The lookup failure is rethrown as NullPointerException, matching the javadoc.
            // Callers that catch ClassNotFoundException will not see it.
            throw new NullPointerException("BTDevice API is absent. You should include BTDevice API to your project for working with UV torch functionality in your project.");
        }
    }

    /**
     * Checking UV torch support is enabled or not
     * @return Is UV torch support enabled
     */
    public boolean isUVTorchEnabled(){
        // Returns false until setUVTorchEnabled succeeds with true.
        return uvTorchEnabled;
    }

    /**
     * Orientation mode.
     * See {@link com.ralnevio.documentreader.api.enums.eRPRM_Orientation}
     */
    public int orientation;

    /**
     * Whether to skip the focus control of the frame. Default is {@code False}
     */
    public boolean skipFocusingFrames = false;

}
