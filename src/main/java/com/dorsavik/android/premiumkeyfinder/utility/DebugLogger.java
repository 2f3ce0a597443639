/*
 * Every logging method here has an empty body, so calls such as DebugLogger.i do nothing beyond
 * evaluating their arguments, whatever the tag or message.
 */
package com.dorsavik.android.premiumkeyfinder.utility;

public class DebugLogger {
		@SuppressWarnings("unused")
		static final boolean DEBUG = false;
	public static void v(final String tag, final String msg) {
	}

	public static void d(final String tag, final String msg) {
	}

	public static void i(final String tag, final String msg) {
	}

	public static void w(final String tag, final String msg) {
	}

	public static void e(final String tag, final String msg) {
	}

	public static void e(final String tag, final String msg, final Exception ex) {
	}

	public static void wtf(final String tag, final String msg) {
	}
}
