/*
 * Shows the about layout and fills mobile_version_info with the package's versionName.
 */
package com.dorsavik.android.premiumkeyfinder.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.dorsavik.android.premiumkeyfinder.R;

/**
 * Shows the app's name and the version its manifest gives.
 */
public class AboutActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);

		try {
			// Looks up this app's own package, so NameNotFoundException isn't expected; if it did
			// occur, the field would keep its layout text.
			String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			((TextView) findViewById(R.id.mobile_version_info)).setText(version);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
}
