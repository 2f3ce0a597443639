/*
 * Stand-in for Google Play services (no registry serves this old API): only the members the app
 * calls, written from its callers. It is not the real library.
 */
package com.google.android.gms.common;

/** Why a connection to Google Play services failed. */
public class ConnectionResult {
}
