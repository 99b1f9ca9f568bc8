// Stand-in for the Google Maps ready callback (see SupportMapFragment.java).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
