package com.solnetor.simregistration_bel;

/**
 * Screen that DocumentReaderApi reports to while it reads an MRZ from camera frames: 8 when the
 * server read an MRZ from the last frame, 1 otherwise.
 */
public class CaptureCameraActivity extends BaseActivity {

    int mCurrentStatus;

    public void setmCurrentStatus(int status) {
        mCurrentStatus = status;
    }
}
