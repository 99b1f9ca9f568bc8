// Stand-in for the Google Maps fragment (com.google.android.gms.maps), a map renderer: it shows a plain
// view and hands its GoogleMap, which keeps markers and camera but draws nothing, to getMapAsync.
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {

    private GoogleMap mMap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new View(inflater.getContext());
        view.setBackgroundColor(Color.rgb(220, 230, 210));
        return view;
    }

    /** Like the real map, the callback runs later on the main thread, never within this call. */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (mMap == null) mMap = new GoogleMap(requireContext());
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(mMap));
    }
}
