/*
 * Stand-in for Google Play services (no registry serves this old API): only the members the app
 * calls, written from its callers. It is not the real library.
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
