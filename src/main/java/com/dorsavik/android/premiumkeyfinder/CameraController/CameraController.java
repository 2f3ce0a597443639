package com.dorsavik.android.premiumkeyfinder.CameraController;

import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;

/** Opens one camera through the original Android API and drives its preview and photos.
 */
public class CameraController {
	private Camera camera;

	/** Opens the camera with this id; throws CameraControllerException when it can't be opened.
	 */
	public CameraController(int cameraId) throws CameraControllerException {
		if( cameraId >= Camera.getNumberOfCameras() ) {
			throw new CameraControllerException();
		}
		try {
			camera = Camera.open(cameraId);
		}
		catch(RuntimeException e) {
			e.printStackTrace();
			camera = null;
		}
		if( camera == null ) {
			throw new CameraControllerException();
		}
	}

	public void setPreviewDisplay(SurfaceHolder holder) {
		try {
			camera.setPreviewDisplay(holder);
		}
		catch(IOException e) {
			e.printStackTrace();
		}
	}

	public void startPreview() {
		camera.startPreview();
	}

	/** Takes a photo; the JPEG data reaches the callback.
	 */
	public void takePicture(Camera.PictureCallback jpeg) {
		camera.takePicture(null, null, jpeg);
	}

	public void release() {
		camera.release();
		camera = null;
	}
}
