package com.ralnevio.documentreader.api;

/**
 * Package-private; receives whether the camera opened over network and each frame's bytes.
 */
interface CameraCallbacks {

	void onCameraOpened(boolean network);
	void onFrame(byte[] data);
}
