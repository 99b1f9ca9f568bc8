/*
 * Shows stored network-status records as a list and as map markers, filtered by a saved date range
 * with the highest id first. onCreate sets up the ad banner, requests the map asynchronously,
 * opens the default Realm and fills the list. onMapReady later configures the map and draws the
 * markers; until then every marker update returns early. updateAllItems is the shared refresh path
 * after a filter change, the refresh menu item or a deletion. Each marker's tag holds its record
 * id, which the info window and delete dialog use to look the record up again.
 */
package com.zenneno.ktc.netchecknow;

import android.Manifest;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;

import com.beardedhen.androidbootstrap.BootstrapLabel;
import com.beardedhen.androidbootstrap.api.defaults.DefaultBootstrapBrand;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class NetStatHistoryActivity extends AppCompatActivity implements OnMapReadyCallback {
    /**
     * Filter codes match spinner positions 0 to 2 and are stored as "FILTER_DATE"; any other value
     * falls to the unfiltered query.
     */
    private  static  final int FILTER_DATE_ALL = 0;
    private  static  final int FILTER_DATE_WEEK = 1;
    private  static  final int FILTER_DATE_MONTH = 2;

    /**
     * Null until onMapReady runs; marker and camera methods check it and return without drawing.
     */
    private GoogleMap mMap = null;
    /**
     * Markers currently on the map, kept so the next redraw can remove them before adding new
     * ones.
     */
    private List<Marker> mMarkers = new ArrayList<Marker>();
    /**
     * Opened in onCreate and closed in onDestroy; every query and delete in this activity goes
     * through it.
     */
    private Realm mRealm;
    private ListView mListView;
    private int mFilterDate;

    private AdView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_net_stat_history);

        //// AdMob
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        // The banner is added to the layout by code rather than declared in it, so it must run
        // after setContentView.
        loadAdBanner();

        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // onMapReady is called later, so nothing here may use mMap; the list can be filled before
        // the map exists.
        mapFragment.getMapAsync(this);

        // Realm
        Realm.init(getApplicationContext());
        // Realm.init has to precede getDefaultInstance, which otherwise has no configuration to
        // open.
        mRealm = Realm.getDefaultInstance();

        // ListView
        mListView = findViewById(R.id.netStatList);
        // Tapping a row moves the camera to that record's position; the adapter items are
        // NetStatus objects.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                NetStatus netStat = (NetStatus)parent.getItemAtPosition(position);
                movePosition(netStat.getId());
            }
        });

        // mFilterDate is still its default 0 here, so this first query is unfiltered; the saved
        // filter is read below and reaches the list through updateAllItems in the spinner
        // listener.
        RealmResults<NetStatus> results = getNetStatusResults();
        NetStatusAdapter adapter = new NetStatusAdapter(results);
        mListView.setAdapter(adapter);

        // FilterDate
        SharedPreferences preferences = getSharedPreferences("Settings", MODE_PRIVATE);
        mFilterDate = preferences.getInt("FILTER_DATE", FILTER_DATE_ALL);
        Spinner spinner = findViewById(R.id.spnrFilterDate);
        // The saved filter is used directly as the spinner position, so the spinner entries must
        // stay in the order all, week, month.
        spinner.setSelection(mFilterDate);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The new position is saved with commit before refreshing, so the filter persists
                // for the next visit.
                mFilterDate = adapterView.getSelectedItemPosition();

                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt("FILTER_DATE", mFilterDate);
                editor.commit();

                updateAllItems();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    /**
     * Builds an anchored adaptive banner sized to the full screen width and pins it to the bottom
     * of the main container.
     */
    private void loadAdBanner() {
        mAdView = new AdView(this);
        mAdView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

        // Make mAdView as a child of MainConstraintLayout
        ConstraintLayout layout= findViewById(R.id.historyMaincontainer);
        ConstraintLayout.LayoutParams adsParams = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.WRAP_CONTENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT);
        adsParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        layout.addView(mAdView, adsParams);

        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        float adWidthPixels = outMetrics.widthPixels;
        // The adaptive size API takes a width in dp, so pixels are divided by density: 1080 px at
        // density 3.0 gives 360 dp.
        int adWidth = (int)(adWidthPixels/density);

        AdSize adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this,adWidth);
        mAdView.setAdSize(adSize);

        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_history, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh re-runs the current query; the stop item only opens a confirmation, and the
        // actual deletion happens in its OK handler.
        switch (item.getItemId()) {
            case R.id.refresh_netstat_list:
                updateAllItems();
                return true;
            case R.id.stop_netstat_list:
                confirmDeleteAllItems();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        // The Maps API throws SecurityException without location permission, so the my-location
        // layer is turned on only when it has been granted.
        if (ActivityCompat.checkSelfPermission(
                this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mMap.setMyLocationEnabled(true);
        }

        // Tilt and rotation are turned off, so the camera stays flat and north-up.
        UiSettings settings = mMap.getUiSettings();
        settings.setMyLocationButtonEnabled(true);
        settings.setZoomControlsEnabled(true);
        settings.setTiltGesturesEnabled(false);
        settings.setRotateGesturesEnabled(false);

        //// InfoWindow
        mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                // Returning null here keeps the default window frame, and getInfoContents supplies
                // only the inner view.
                return null;
            }

            @Override
            public View getInfoContents(Marker marker) {
                // The tag is the long record id set in updateAllMarkers; a marker without that tag
                // would fail this cast.
                long id = (Long)marker.getTag();
                return createInfoWindow(id);
            }

        });
        // Tapping an open info window offers to delete that marker's record.
        mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                long id = (Long)marker.getTag();
                confirmDeleteSelectedItem(id);
            }
        });

        // Draws markers now that the map exists, catching up with any refresh that ran while mMap
        // was still null.
        updateAllMarkers();
    }

    @Override
    public void onDestroy() {
        mRealm.close();
        super.onDestroy();
    }

    /**
     * Re-queries with the current filter, swaps the list data, scrolls to the top row, then
     * redraws markers.
     */
    private  void updateAllItems() {
        RealmResults<NetStatus> results = getNetStatusResults();

        //// ListView
        NetStatusAdapter adapter = (NetStatusAdapter)mListView.getAdapter();
        adapter.updateData(results);
        if (mListView.getCount() > 0) mListView.setSelection(0);

        //// GoogleMap
        updateAllMarkers();
    }

    /**
     * Replaces every marker with one per result that has a position, then centres the camera on
     * the first result.
     */
    private void updateAllMarkers() {
        //// GoogleMap
        if (mMap == null) return;

        // -1 means no result; movePosition then uses its default position.
        long posId = -1;

        RealmResults<NetStatus> results = getNetStatusResults();

        //// No Data
        TextView txtNoData = findViewById(R.id.netStatListNoData);
        // The empty-data label follows the filtered result count, so it also shows when only the
        // current filter matches nothing.
        if (results.size() == 0) {
            txtNoData.setVisibility(View.VISIBLE);
        } else {
            txtNoData.setVisibility(View.GONE);
        }

        // Old markers must be removed first, or markers from records that were deleted or filtered
        // out would stay on the map.
        removeAllMarkers();
        for (int i = 0; i < results.size(); i++) {
            NetStatus pos = results.get(i);
            MarkerOptions options = new MarkerOptions();
            // Taken before the coordinate check, so if the newest record has no position,
            // movePosition finds 0,0 and falls back to the default position.
            if (i == 0) posId = pos.getId();

            double lat = pos.getLatitude(); double lon = pos.getLongitude();
            // Latitude and longitude both 0 mark a record with no location; it gets a list row but
            // no marker.
            if (lat == 0 && lon == 0) continue;
            options.position(new LatLng(lat, lon));

            //// Set icon & color
            String opc = pos.getOperatorCode(); // "-" means out of area
            // The checks run in order and the first match sets the hue: "-" gives cyan, then the
            // three MainActivity carrier checks give rose, orange and blue, and any other code
            // gives azure.
            BitmapDescriptor icon =
                    (opc.equals("-")) ?	BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_CYAN) :
                            (MainActivity.isRakuten(opc)) ? BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ROSE) :
                                    (MainActivity.isPartnerCarrier(opc)) ? BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ORANGE) :
                                            (MainActivity.isInternationalCarrier(opc)) ? BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE) :
                                                    BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE);
            options.icon(icon);

            Marker mk = mMap.addMarker(options);
            // The id is boxed to Long, which is the type the info window handlers cast back from
            // the tag.
            mk.setTag(pos.getId());
            mMarkers.add(mk);
        }

        movePosition(posId);
    }

    /**
     * Animates to the record's position at zoom 15, or to a fixed default position when the id is
     * -1 or the record has no coordinates.
     */
    private void movePosition(long id) {
        if (mMap == null) return;

        //// Default position
        LatLng myPos = new LatLng(35.6105277778, 139.6300833333);

        //// Last history position
        if (id != -1 ) {
            NetStatus pos = getNetStatusByID(id);
            if (pos != null && (pos.getLatitude() != 0 || pos.getLongitude() != 0))
                myPos = new LatLng(pos.getLatitude(), pos.getLongitude());
        }

        CameraPosition camPos = new CameraPosition.Builder()
                .target(myPos) // 中心点
                .zoom(15f)          // ズームレベル
                .build();
        mMap.animateCamera(CameraUpdateFactory.newCameraPosition(camPos));
    }

    /**
     * Removes each marker from the map and then empties the list so the next redraw starts clean.
     */
    private void removeAllMarkers() {
        for (int i = 0; i < mMarkers.size(); i++) {
            mMarkers.get(i).remove();
        }
        mMarkers.clear();
    }

    /**
     * Fills the marker's info window from the record with the given id, so the window always
     * reflects the stored data.
     */
    private View createInfoWindow(long id) {
        View infoWindow = getLayoutInflater().inflate(R.layout.net_stat_marker_infowindow, null);
        BootstrapLabel txtAreaName = infoWindow.findViewById(R.id.txtInfoWindowTitle);
        TextView txtDate = infoWindow.findViewById(R.id.txtInfoWindowDate);
        TextView txtOpCode = infoWindow.findViewById(R.id.txtInfoWindowOpCode);
        TextView txtOpName = infoWindow.findViewById(R.id.txtInfoWindowOpName);
        TextView txtSignalStrength = infoWindow.findViewById(R.id.txtInfoWindowSigStrength);
        TextView txtBand = infoWindow.findViewById(R.id.txtInfoWindowBand);
        TextView txtFreq = infoWindow.findViewById(R.id.txtInfoWindowFreq);
        TextView txtLocation = infoWindow.findViewById(R.id.txtInfoWindowLocation);

        NetStatus pos = getNetStatusByID(id);

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        txtDate.setText(simpleDateFormat.format(pos.getDate()));
        txtOpCode.setText(pos.getOperatorCode());
        txtOpName.setText(pos.getOperatorName());
        // Integer.MAX_VALUE marks a missing reading and is shown as "- dBm"; otherwise -95 shows
        // as "-95dBm".
        String dbm = (pos.getDbm() != Integer.MAX_VALUE) ? String.format("%ddBm", pos.getDbm()) : "- dBm";
        txtSignalStrength.setText(dbm);

        String band = ""; String freq = "";
        // Only bands from 1 to NoffsDL.length - 1 get a frequency; 0, negatives and larger values
        // show "Band: -" and an empty frequency.
        if (pos.getBand() > 0 && pos.getBand() < MainActivity.NoffsDL.length) {
            band = String.format("Band: %d", pos.getBand());
            freq = String.format("(%dMHz)", getFrequencyBand(pos.getBand()));
        } else band = "Band: -";
        txtBand.setText(band);
        txtFreq.setText(freq);

        String location = String.format("LatLon: %.5f, %.5f", pos.getLatitude(), pos.getLongitude());
        txtLocation.setText(location);

        String opc = pos.getOperatorCode();
        // Uses the same order of checks as the marker colours, so a record's label matches its
        // marker.
        if (opc.equals("-")) {
            txtAreaName.setText(R.string.lbl_area_n);
            txtAreaName.setBootstrapBrand(DefaultBootstrapBrand.REGULAR);
        } else if (MainActivity.isRakuten(opc)) {
            txtAreaName.setText(R.string.lbl_area_r);
            txtAreaName.setBootstrapBrand(DefaultBootstrapBrand.SUCCESS);
        } else if (MainActivity.isPartnerCarrier(opc)) {
            txtAreaName.setText(R.string.lbl_area_a);
            txtAreaName.setBootstrapBrand(DefaultBootstrapBrand.WARNING);
        } else if (MainActivity.isInternationalCarrier(opc)) {
            txtAreaName.setText(R.string.lbl_area_i);
            txtAreaName.setBootstrapBrand(DefaultBootstrapBrand.INFO);
        } else {
            txtAreaName.setText(R.string.lbl_area_o);
            txtAreaName.setBootstrapBrand(DefaultBootstrapBrand.REGULAR);
        }

        return infoWindow;
    }

    /**
     * Uses whatever filter the spinner last set.
     */
    private RealmResults<NetStatus> getNetStatusResults() {
        return getNetStatusResults(mFilterDate);
    }

    /**
     * Week keeps records dated after now minus 7 days; month steps back one calendar month, and
     * Calendar clamps the day when the earlier month is shorter; both comparisons are strict.
     */
    private RealmResults<NetStatus> getNetStatusResults(int filter) {
        Date curDate = new Date(); Date fromDate;
        Calendar cal = Calendar.getInstance(); cal.setTime(curDate);
        RealmResults<NetStatus> results;

        switch (filter) {
            case FILTER_DATE_WEEK://// Week
                cal.add(Calendar.DAY_OF_MONTH, -7);
                fromDate = cal.getTime();
                results = mRealm.where(NetStatus.class).greaterThan("date", fromDate).findAll();
                return results.sort("id", Sort.DESCENDING);

            case FILTER_DATE_MONTH://// Month
                cal.add(Calendar.MONTH, -1);
                fromDate = cal.getTime();
                results = mRealm.where(NetStatus.class).greaterThan("date", fromDate).findAll();
                return results.sort("id", Sort.DESCENDING);

            default:
                results = mRealm.where(NetStatus.class).findAll();
                return results.sort("id", Sort.DESCENDING);
        }
    }

    /**
     * first() throws when no row has this id, so callers must pass an id taken from an existing
     * record or marker.
     */
    private NetStatus getNetStatusByID(long id) {
        RealmResults<NetStatus> results = mRealm.where(NetStatus.class).equalTo("id", id).findAll();
        return results.first();
    }

    private void confirmDeleteSelectedItem(final long id) {
        new AlertDialog.Builder(NetStatHistoryActivity.this)
                .setTitle(R.string.lbl_dialog_delete_item_title)
                .setMessage(getString(R.string.lbl_dialog_delete_item_msg1))
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        deleteSelectedItem(id);
                    }})
                .setNegativeButton("CANCEL", null)
                .show();
    }

    /**
     * Deletes the single record in a transaction, refreshes list and map, then reports completion.
     */
    private void deleteSelectedItem(final long id) {
        mRealm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                NetStatus target = realm.where(NetStatus.class).equalTo("id", id).findFirst();
                target.deleteFromRealm();
            }
        });

        updateAllItems();

        new AlertDialog.Builder(NetStatHistoryActivity.this)
                .setMessage(getString(R.string.lbl_dialog_delete_item_msg2))
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }})
                .show();
    }

    private void confirmDeleteAllItems() {
        new AlertDialog.Builder(NetStatHistoryActivity.this)
                .setTitle(R.string.lbl_dialog_store_stop_title)
                .setMessage(getString(R.string.lbl_dialog_store_stop_msg1))
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        deleteAllItems();
                    }})
                .setNegativeButton("CANCEL", null)
                .show();
    }

    /**
     * Deletes every stored record whatever the current filter, then turns off data storing.
     */
    private void deleteAllItems() {
        mRealm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                RealmResults<NetStatus> results = getNetStatusResults(FILTER_DATE_ALL);
                results.deleteAllFromRealm();
            }
        });

        updateAllItems();

        // Disable data storing
        SharedPreferences pref = getSharedPreferences("Settings", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // Clears DATASTORE_ENABLED in the same "Settings" preferences that hold the date filter.
        editor.putBoolean("DATASTORE_ENABLED", false);
        editor.commit();

        new AlertDialog.Builder(NetStatHistoryActivity.this)
                .setMessage(getString(R.string.lbl_dialog_store_stop_msg2))
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Closes the history screen once the user acknowledges, since no data
                        // remains to show.
                        finish();
                    }})
                .show();
    }


    /**
     * Maps an LTE band number to an index into MainActivity.FBAND: band 3 reads FBAND[2], and band
     * 85 is first replaced by NoffsDL.length, so it reads index NoffsDL.length - 1.
     */
    private int getFrequencyBand(int band) {//// DLの周波数帯域幅を返す
        if (band < 0) return -1;

        if (band == 85) band = MainActivity.NoffsDL.length;
        band--;
        return MainActivity.FBAND[band];
    }
}
