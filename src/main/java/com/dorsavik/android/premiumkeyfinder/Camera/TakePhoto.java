package com.dorsavik.android.premiumkeyfinder.Camera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/** The TakePhoto activity starts the camera activity with a request to take a photo
 *  immediately, then finishes.
 */
public class TakePhoto extends Activity {
	private static final String TAG = "TakePhoto";
	
	public static final String TAKE_PHOTO = "com.dorsavik.android.premiumkeyfinder.TAKE_PHOTO";
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = new Intent(this, CameraActivity.class);
		// CLEAR_TOP reuses a CameraActivity already in the task instead of stacking another copy.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra(TakePhoto.TAKE_PHOTO, true);
		startActivity(intent);
		// Finishes at once so this activity never stays on the back stack.
		this.finish();
	}

    @Override
    protected void onResume() {
		super.onResume();
	}
}
