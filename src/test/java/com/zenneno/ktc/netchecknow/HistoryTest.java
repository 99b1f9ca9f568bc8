/*
 * Robolectric tests of the history screen. Each test seeds Realm with record(), opens
 * NetStatHistoryActivity and checks its list, map markers, date filter and delete actions. The
 * helpers idle the main looper after each action, because the map callback and the dialog buttons
 * run their work through it and the assertions would otherwise see stale views.
 */
package com.zenneno.ktc.netchecknow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import io.realm.Realm;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    /**
     * One day in milliseconds; a record's age is subtracted from the current time.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Realm.init runs before every write so the default instance is ready whichever test calls
     * first. The id is the object's primary key, so each id must be new within a test. An age of 0
     * dates the record now.
     */
    private void record(long id, long age, String code, String name, int band, int dbm, double lat, double lon) {
        Realm.init(app);
        Realm.getDefaultInstance().executeTransaction(realm -> {
            NetStatus status = realm.createObject(NetStatus.class, id);
            status.setDate(new Date(System.currentTimeMillis() - age));
            status.setOperatorCode(code);
            status.setOperatorName(name);
            status.setBand(band);
            status.setDbm(dbm);
            status.setLatitude(lat);
            status.setLongitude(lon);
        });
    }

    private static NetStatHistoryActivity open() {
        NetStatHistoryActivity activity = Robolectric.buildActivity(NetStatHistoryActivity.class).setup().get();
        // Lets the work that the activity posts during setup finish before the caller inspects the
        // list.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static GoogleMap map(NetStatHistoryActivity activity) {
        // A one-element array lets the lambda hand the map out. The getMapAsync callback only runs
        // when the looper is idled, so map[0] is read afterwards.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    private static Marker marker(GoogleMap map, long id) {
        // Markers are tagged with the record id as a Long, so callers pass 2L rather than 2 or
        // equals never matches. Returns null when no marker carries the id.
        for (Marker marker : map.getMarkers()) if (marker.getTag().equals(id)) return marker;
        return null;
    }

    private static String cell(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Presses a button on the most recently shown dialog and lets its handler finish.
     */
    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void historyListsNewestFirstAndMarksLocatedRecordsOnTheMap() {
        record(0, 2 * DAY, "44011", "Rakuten", 3, -95, 35.0, 139.0);
        // A record with no usable signal: band -1, dBm Integer.MAX_VALUE and position 0,0.
        record(1, DAY, "-", "Lost", -1, Integer.MAX_VALUE, 0, 0);
        record(2, 0, "44050", "KDDI", 18, -100, 35.2, 139.2);
        NetStatHistoryActivity activity = open();
        ListView list = activity.findViewById(R.id.netStatList);
        assertEquals(3, list.getAdapter().getCount());
        // Row 0 is record 2, the newest. The list is sorted by date descending, not by id.
        View newest = list.getAdapter().getView(0, null, list);
        assertEquals("KDDI", cell(newest, R.id.colOperatorName));
        assertEquals("18", cell(newest, R.id.colBand));
        assertEquals("-100", cell(newest, R.id.colDBm));
        // The latitude is shown with five decimals.
        assertEquals("35.20000", cell(newest, R.id.colLat));
        View lost = list.getAdapter().getView(1, null, list);
        assertEquals("-", cell(lost, R.id.colBand));
        assertEquals("-", cell(lost, R.id.colDBm));

        GoogleMap map = map(activity);
        assertFalse(map.isMyLocationEnabled());
        // Only two markers, so the record at 0,0 gets none on the map.
        assertEquals(2, map.getMarkers().size());
        assertEquals(BitmapDescriptorFactory.HUE_ORANGE, marker(map, 2L).getIcon().hue, 0);
        assertEquals(BitmapDescriptorFactory.HUE_ROSE, marker(map, 0L).getIcon().hue, 0);
        // The camera starts on the newest record. Clicking row 2 (record 0, the oldest) moves it
        // to 35.0.
        assertEquals(35.2, map.getCameraPosition().target.latitude, 1e-9);
        list.performItemClick(null, 2, 2);
        assertEquals(35.0, map.getCameraPosition().target.latitude, 1e-9);

        // The info window for record 0 shows the area label, operator, band and the band's
        // frequency.
        View info = map.getInfoWindowAdapter().getInfoContents(marker(map, 0L));
        assertEquals(app.getString(R.string.lbl_area_r), cell(info, R.id.txtInfoWindowTitle));
        assertEquals("Rakuten", cell(info, R.id.txtInfoWindowOpName));
        assertEquals("Band: 3", cell(info, R.id.txtInfoWindowBand));
        assertEquals("(1800MHz)", cell(info, R.id.txtInfoWindowFreq));

        // Clicking an info window asks for confirmation. Accepting deletes that record from both
        // the list and the map.
        map.getOnInfoWindowClickListener().onInfoWindowClick(marker(map, 0L));
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(1, map.getMarkers().size());

        // A record written while the screen is open appears only after the refresh menu item
        // reloads the data.
        record(3, 0, "44011", "Rakuten", 3, -90, 35.3, 139.3);
        shadowOf(activity).clickMenuItem(R.id.refresh_netstat_list);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(2, map.getMarkers().size());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Location is checked when the activity opens, so a fresh activity is needed after the
        // permission is granted.
        assertTrue(map(open()).isMyLocationEnabled());
    }

    @Test
    public void filtersKeepOnlyRecordsOfTheLastWeekOrMonth() {
        // Records 60, 20 and 3 days old. FILTER_DATE 1 keeps only the 3-day record, and spinner
        // position 2 also keeps the 20-day one.
        record(0, 60 * DAY, "44011", "Rakuten", 3, -95, 35.0, 139.0);
        record(1, 20 * DAY, "44011", "Rakuten", 3, -95, 35.0, 139.0);
        record(2, 3 * DAY, "44011", "Rakuten", 3, -95, 35.0, 139.0);
        app.getSharedPreferences("Settings", 0).edit().putInt("FILTER_DATE", 1).commit();
        NetStatHistoryActivity activity = open();
        ListView list = activity.findViewById(R.id.netStatList);
        assertEquals(1, list.getAdapter().getCount());

        ((Spinner) activity.findViewById(R.id.spnrFilterDate)).setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list.getAdapter().getCount());
        // Choosing a spinner entry stores its position back into the same preference.
        assertEquals(2, app.getSharedPreferences("Settings", 0).getInt("FILTER_DATE", 0));
    }

    @Test
    public void deleteAllIgnoresTheFilterStopsStoringAndCloses() {
        // With FILTER_DATE 1 the 60-day record is hidden, yet the count drops to 0, so deleting
        // all also removes filtered-out records.
        record(0, 60 * DAY, "44011", "Rakuten", 3, -95, 35.0, 139.0);
        record(1, 0, "44011", "Rakuten", 3, -95, 35.0, 139.0);
        app.getSharedPreferences("Settings", 0).edit().putInt("FILTER_DATE", 1).putBoolean("DATASTORE_ENABLED", true).commit();
        NetStatHistoryActivity activity = open();

        shadowOf(activity).clickMenuItem(R.id.stop_netstat_list);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, Realm.getDefaultInstance().where(NetStatus.class).count());
        assertFalse(app.getSharedPreferences("Settings", 0).getBoolean("DATASTORE_ENABLED", true));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.netStatListNoData).getVisibility());
        // A second dialog follows the deletion, and accepting it finishes the activity.
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }
}
