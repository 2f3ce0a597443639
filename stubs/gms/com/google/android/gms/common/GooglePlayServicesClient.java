/*
 * Stand-in for Google Play services (no registry serves this old API): only the members the app
 * calls, written from its callers. It is not the real library.
 */
package com.google.android.gms.common;

import android.os.Bundle;

/** The callbacks of a client that connects to Google Play services. */
public interface GooglePlayServicesClient {

    interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onDisconnected();
    }

    interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }
}
