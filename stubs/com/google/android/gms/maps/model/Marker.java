// Stand-in for a Google Maps marker (see SupportMapFragment.java): remove takes it off its map's list.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

    private final MarkerOptions mOptions;
    private final List<Marker> mMapMarkers;
    private Object mTag;

    public Marker(MarkerOptions options, List<Marker> mapMarkers) {
        mOptions = options;
        mMapMarkers = mapMarkers;
    }

    public LatLng getPosition() {
        return mOptions.getPosition();
    }

    public BitmapDescriptor getIcon() {
        return mOptions.getIcon();
    }

    public void setTag(Object tag) {
        mTag = tag;
    }

    public Object getTag() {
        return mTag;
    }

    public void remove() {
        mMapMarkers.remove(this);
    }
}
