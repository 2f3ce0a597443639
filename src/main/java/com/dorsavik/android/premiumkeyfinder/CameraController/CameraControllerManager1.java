package com.dorsavik.android.premiumkeyfinder.CameraController;

import android.hardware.Camera;

/** CameraControllerManager implementation that uses the original Android API
 *  for talking to the camera.
 */
public class CameraControllerManager1 extends CameraControllerManager {
	private static final String TAG = "CameraControllerManager1";

	@Override
	public int getNumberOfCameras() {
		// Ids passed to isFrontFacing range from 0 to this count minus one.
		return Camera.getNumberOfCameras();
	}

	@Override
	public boolean isFrontFacing(int cameraId) {
		// Any RuntimeException from the camera query is reported as not front facing rather than
		// thrown.
		try {
			Camera.CameraInfo camera_info = new Camera.CameraInfo();
			Camera.getCameraInfo(cameraId, camera_info);
			return camera_info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
		}
		catch(RuntimeException e) {
			e.printStackTrace();
			// problem querying the camera - assume false
			return false;
		}
	}

}
