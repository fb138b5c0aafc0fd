package com.ralnevio.documentreader.api;

/**
 * Package-private; receives whether the camera opened and each frame's bytes.
 */
interface CameraCallbacks {

	void onCameraOpened(boolean success);
	void onFrame(byte[] data);
}
