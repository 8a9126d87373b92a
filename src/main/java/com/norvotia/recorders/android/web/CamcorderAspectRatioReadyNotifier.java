package com.norvotia.recorders.android.web;

/**
 * Told by CameraManager the aspect ratio (preview height / width) of the camera preview.
 */
public interface CamcorderAspectRatioReadyNotifier {
	void notifyCamcorderAspectRatioReady(float aspectRatio);
}
