/*
 * Hosts the camera preview on a SurfaceView and attaches whichever CameraController it is given to
 * its holder. The holder's surface may not exist yet when the controller arrives, so the
 * controller is kept and attached again in surfaceCreated.
 */
package com.dorsavik.android.premiumkeyfinder.Preview.CameraSurface;

import android.content.Context;
import android.graphics.Matrix;
import android.media.MediaRecorder;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.dorsavik.android.premiumkeyfinder.CameraController.CameraController;

/** Shows the camera preview on a SurfaceView.
 */
public class MySurfaceView extends SurfaceView implements CameraSurface, SurfaceHolder.Callback {
	/**
	 * The last controller passed in, kept so surfaceCreated can attach it.
	 */
	private CameraController camera_controller;

	public MySurfaceView(Context context) {
		super(context);
		// Registers this view for its own surface callbacks.
		getHolder().addCallback(this);
	}

	@Override
	public View getView() {
		return this;
	}

	@Override
	public void setPreviewDisplay(CameraController camera_controller) {
		this.camera_controller = camera_controller;
		// Attaches the holder, then starts the preview; a second call for the same controller, as
		// surfaceCreated makes, repeats both steps.
		camera_controller.setPreviewDisplay(getHolder());
		camera_controller.startPreview();
	}

	@Override
	public void setVideoRecorder(MediaRecorder video_recorder) {
		video_recorder.setPreviewDisplay(getHolder().getSurface());
	}

	@Override
	public void setTransform(Matrix matrix) {
		// a SurfaceView can't be transformed
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// the surface may come after the camera: show the preview on it now
		if( camera_controller != null ) {
			setPreviewDisplay(camera_controller);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
}
