package com.dorsavik.android.premiumkeyfinder.Preview.CameraSurface;

import android.graphics.Matrix;
import android.media.MediaRecorder;
import android.view.View;

import com.dorsavik.android.premiumkeyfinder.CameraController.CameraController;

/** Defines the interface for the class that displays the camera preview.
 */
public interface CameraSurface {
	/** Returns the Android view corresponding to this CameraSurface.
	 */
	View getView();

	/** Set the preview for the camera.
	 */
	void setPreviewDisplay(CameraController camera_controller);

	/** Set the video recorder for the video stream.
	 */
	void setVideoRecorder(MediaRecorder video_recorder);

	/** Sets the transform matrix of the preview.
	 */
	void setTransform(Matrix matrix);
}
