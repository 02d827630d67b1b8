// Stand-in for Google Play services' availability check, which is not on this host: the
// location stand-in beside it hands on to Android's own LocationManager, so services are
// always reported available.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    // 0 is ConnectionResult.SUCCESS.
    public int isGooglePlayServicesAvailable(Context context) {
        return 0;
    }
}
