/*
 * Waits for the user to confirm before a scan begins.
 */
package com.dorsavik.android.premiumkeyfinder.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dorsavik.android.premiumkeyfinder.R;

/**
 * The step before scanning: continue opens ConnectingActivity, cancel goes back to the list.
 */
public class ReadyScanActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scanble);

		findViewById(R.id.scanBLE_continue).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(ReadyScanActivity.this, ConnectingActivity.class));
				// Finishing after starting ConnectingActivity takes this step off the back stack,
				// so back from the scan doesn't return here.
				finish();
			}
		});
		findViewById(R.id.scanBLE_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel only finishes, uncovering the screen beneath.
				finish();
			}
		});
	}
}
