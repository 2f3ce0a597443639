/*
 * Runs the remote shutter screen. A camera is picked once in onCreate, opened in each onResume and
 * released in each onPause, so it is held only while the screen is in front. A photo is taken on
 * the take_photo button, on the capture broadcast, or once for a TAKE_PHOTO extra on the starting
 * intent. Each JPEG is saved to external storage and the preview is restarted. Resume and pause
 * also broadcast the open state locally.
 */
package com.dorsavik.android.premiumkeyfinder.Camera;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.dorsavik.android.premiumkeyfinder.CameraController.CameraController;
import com.dorsavik.android.premiumkeyfinder.CameraController.CameraControllerException;
import com.dorsavik.android.premiumkeyfinder.CameraController.CameraControllerManager;
import com.dorsavik.android.premiumkeyfinder.CameraController.CameraControllerManager1;
import com.dorsavik.android.premiumkeyfinder.Preview.CameraSurface.CameraSurface;
import com.dorsavik.android.premiumkeyfinder.Preview.CameraSurface.MySurfaceView;
import com.dorsavik.android.premiumkeyfinder.R;
import com.dorsavik.android.premiumkeyfinder.utility.Constant;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/** The remote shutter: shows the back camera's preview and takes a photo on the take_photo button
 *  or on the service's photo broadcast, which a tag's button press sends while this is in front.
 */
public class CameraActivity extends Activity {
	private static final String TAG = "CameraActivity";

	private CameraControllerManager camera_controller_manager;
	/**
	 * Non-null only between a successful open in onResume and the release in onPause; takePicture
	 * and the picture callback both check it for null.
	 */
	private CameraController camera_controller;
	private CameraSurface camera_surface;
	/**
	 * Stays 0 when every camera faces front or there are none; the CameraController constructor
	 * then throws if 0 is out of range.
	 */
	private int cameraId;
	/**
	 * Holds the last toast shown, so a new toast or onPause can cancel it first.
	 */
	private final ToastBoxer toastBoxer = new ToastBoxer();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cameracontrol);

		// the back camera, or camera 0 when none faces back
		camera_controller_manager = new CameraControllerManager1();
		// Takes the first camera that isn't front facing; with front at 0 and back at 1, the loop
		// skips 0 and sets cameraId to 1.
		for(int i=0;i<camera_controller_manager.getNumberOfCameras();i++) {
			if( !camera_controller_manager.isFrontFacing(i) ) {
				cameraId = i;
				break;
			}
		}
		// The surface may be ready before or after onResume opens the camera; MySurfaceView
		// attaches the preview in either order.
		camera_surface = new MySurfaceView(this);
		((FrameLayout) findViewById(R.id.preview)).addView(camera_surface.getView());

		findViewById(R.id.take_photo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				takePicture();
			}
		});
		// Registered for the whole life of the activity, until onDestroy; while paused,
		// takePicture finds no controller and only toasts.
		registerReceiver(captureReceiver, new IntentFilter(Constant.BROADCAST_RTRIVR_CAMERA_CAPTURE));
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Keeps the newest intent, so the onResume that follows reads the TAKE_PHOTO extra of the
		// latest start.
		setIntent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Sent before the open is tried, so true goes out even when the open then fails.
		sendCameraState(true);
		try {
			// A new controller on each resume, since onPause released the previous one.
			camera_controller = new CameraController(cameraId);
			camera_surface.setPreviewDisplay(camera_controller);
		}
		catch(CameraControllerException e) {
			if( MyDebug.LOG )
				Log.e(TAG, "failed to open camera");
			camera_controller = null;
			showToast(R.string.failed_to_open_camera_1);
			// Returning here skips the TAKE_PHOTO check, so the extra stays on the intent for a
			// later resume that does open the camera.
			return;
		}
		// Checked after setPreviewDisplay has started the preview, so the picture is taken from a
		// running preview.
		if( getIntent().getBooleanExtra(TakePhoto.TAKE_PHOTO, false) ) {
			// one photo for each TakePhoto start
			getIntent().removeExtra(TakePhoto.TAKE_PHOTO);
			takePicture();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		sendCameraState(false);
		// Cancels a toast still showing so it doesn't stay up after the screen is left.
		if( toastBoxer.toast != null ) {
			toastBoxer.toast.cancel();
		}
		// The null check covers a resume whose open failed.
		if( camera_controller != null ) {
			camera_controller.release();
			camera_controller = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate.
		unregisterReceiver(captureReceiver);
	}

	/** Tells the service whether the selected tag's button is to take photos.
	 */
	private void sendCameraState(boolean open) {
		Intent intent = new Intent(Constant.BROADCAST_CAMERA);
		intent.putExtra(Constant.BROADCAST_CAMERA_STATE, open);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private final BroadcastReceiver captureReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			takePicture();
		}
	};

	private void takePicture() {
		// Null before the first open, after a failed open, and after onPause.
		if( camera_controller == null ) {
			showToast(R.string.failed_to_take_picture);
			return;
		}
		// The JPEG arrives later, on the callback. The camera's preview stops after a picture, so
		// it is restarted after saving, unless onPause has released the camera in the meantime.
		camera_controller.takePicture(new Camera.PictureCallback() {
			@Override
			public void onPictureTaken(byte[] data, Camera camera) {
				savePhoto(data);
				if( camera_controller != null ) {
					camera_controller.startPreview();
				}
			}
		});
	}

	/** Saves as RtrivrImage/yyyyMMddHHmmss.JPEG on external storage.
	 */
	private void savePhoto(byte[] data) {
		// The mkdirs result isn't checked; if the folder can't be made, opening the stream throws
		// and the failure toast shows.
		File dir = new File(Environment.getExternalStorageDirectory(), "RtrivrImage");
		dir.mkdirs();
		// One-second resolution: two photos taken in the same second get the same name, and the
		// later one replaces the earlier.
		String picTime = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(System.currentTimeMillis()));
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(new File(dir, picTime + ".JPEG"));
			fos.write(data);
		}
		catch(IOException e) {
			e.printStackTrace();
			showToast(R.string.failed_to_save_photo);
		}
		finally {
			// Closed in finally so the stream is released after a failed write too; a close error
			// is only printed.
			if( fos != null ) {
				try {
					fos.close();
				}
				catch(IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Cancels the previous toast first, so only the newest message is on screen.
	 */
	private void showToast(int message_id) {
		if( toastBoxer.toast != null ) {
			toastBoxer.toast.cancel();
		}
		toastBoxer.toast = Toast.makeText(this, message_id, Toast.LENGTH_SHORT);
		toastBoxer.toast.show();
	}
}
