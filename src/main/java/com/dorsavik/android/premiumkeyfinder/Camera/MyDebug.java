package com.dorsavik.android.premiumkeyfinder.Camera;

/** Holds constants for compile-time debugging options.
 */
public class MyDebug {
	/**
	 * Compile-time constant, so code guarded by it drops out when false.
	 */
	public static final boolean LOG = false;
}
