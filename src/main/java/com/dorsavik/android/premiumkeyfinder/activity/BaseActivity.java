package com.dorsavik.android.premiumkeyfinder.activity;

import android.app.Activity;

/**
 * Common base of the app's screens. They use nothing of it beyond Activity's own members.
 */
public class BaseActivity extends Activity {
}
