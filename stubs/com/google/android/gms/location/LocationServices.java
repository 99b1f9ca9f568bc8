// Stand-in for Google Play services' fused location (com.google.android.gms.location), which needs the
// Play services app on a device: the client hands on to the platform's LocationManager.
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
