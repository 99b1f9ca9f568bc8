/*
 * Robolectric tests of MainActivity against cells scripted through Phone. open() grants location
 * before setup so no permission dialog interferes, and reshow() reports new cells then pauses and
 * resumes so the screen reloads. Field values are checked as text, and the GR004 dial is checked
 * by drawing it and sampling pixels. Menu actions, dialogs and started intents are read through
 * the Robolectric shadows.
 */
package com.zenneno.ktc.netchecknow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.CellInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evvebex.gauges.gr004.GR004;
import com.google.android.gms.ads.AdView;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.CellIdentityGsmBuilder;
import org.robolectric.shadows.CellIdentityNrBuilder;
import org.robolectric.shadows.CellIdentityWcdmaBuilder;
import org.robolectric.shadows.CellInfoGsmBuilder;
import org.robolectric.shadows.CellInfoNrBuilder;
import org.robolectric.shadows.CellInfoWcdmaBuilder;
import org.robolectric.shadows.CellSignalStrengthNrBuilder;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Permission and cells must be in place before setup, because setup runs the create, start and
     * resume steps that read them.
     */
    private ActivityController<MainActivity> open(Intent intent, CellInfo... cells) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Phone.report(cells);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private MainActivity show(CellInfo... cells) {
        return open(null, cells).get();
    }

    /** Reports other cells and lets the screen come back to the front, which re-reads them. */
    private static void reshow(ActivityController<MainActivity> controller, CellInfo... cells) {
        Phone.report(cells);
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Whether the dial is filled at its left point, a sixth of the way along: it then differs from
     * its right point, five sixths along, which stays the track's colour below -57 dBm.
     */
    private static boolean gaugeFilledAtLeft(Activity activity) {
        GR004 gauge = activity.findViewById(R.id.GR004);
        Bitmap bitmap = Bitmap.createBitmap(gauge.getWidth(), gauge.getHeight(), Bitmap.Config.ARGB_8888);
        gauge.draw(new Canvas(bitmap));
        int size = gauge.getWidth();
        // The stroke is a width/8 thick, so x = width/16 falls in the middle of the ring's left
        // side at mid-height. The left side is 45 of the 270 degrees from the start (a sixth), and
        // the right side is 225 degrees (five sixths).
        int pixel = bitmap.getPixel(size / 16, gauge.getHeight() / 2);
        int right = bitmap.getPixel(size - size / 16, gauge.getHeight() / 2);
        // A transparent right pixel would mean the sample missed the ring.
        assertNotEquals(0, right);
        return pixel != right;
    }

    @Test
    public void mainScreenShowsTheRegisteredCell() {
        MainActivity activity = show(Phone.lte("44011", 1500, 74565, -95, null));

        assertEquals("44011", text(activity, R.id.txtMMCMNCVal));
        assertTrue(text(activity, R.id.txtOperator).endsWith(" Rakuten"));
        assertEquals(app.getString(R.string.lbl_area_r), text(activity, R.id.txtOperatorState));
        assertEquals("3 (1800MHz)", text(activity, R.id.txtBandVal));
        // Values follow Phone.lte: TAC 4567, CI 74565, PCI 123. 74565 = 291 × 256 + 69 gives
        // "291-69". In band 3, downlink is 1805 + 0.1 × (1500 − 1200) = 1835.0 MHz and uplink is
        // 95 MHz lower.
        assertEquals("4567\n74565\n123\n291-69\n1835.0 MHz\n1740.0 MHz", text(activity, R.id.txtCellInfoVal));
        assertEquals("-11 dBm\n9 dBm\n-65 dBm", text(activity, R.id.txtSigInfoVal));
        // 45 equals −95 + 140; 5 is the timing advance and 1500 the EARFCN.
        assertEquals("45\n5\n1500", text(activity, R.id.txtSigInfoVal2));
        assertEquals("-95 dBm", text(activity, R.id.txtSigStrength));
        assertTrue(gaugeFilledAtLeft(activity));
        assertTrue(text(activity, R.id.txtVersion).startsWith("Ver.1.8.2"));
        assertFalse(text(activity, R.id.txtInfoField).isEmpty());
        // A 320 dp wide screen scales the 32 dp operator text by 320 / 375.65.
        assertEquals(32f * 320f / 375.65216f, ((TextView) activity.findViewById(R.id.txtOperator)).getTextSize(), 0.05f);

        RelativeLayout container = activity.findViewById(R.id.maincontainer);
        // The banner is expected to be the container's last child, sitting flush with its bottom.
        View banner = container.getChildAt(container.getChildCount() - 1);
        assertTrue(banner instanceof AdView);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(container.getHeight(), banner.getBottom());
        // The close button shows only when the activity is opened to configure a widget, as the
        // last test checks.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btnClose).getVisibility());
    }

    @Test
    public void noCellShowsUnknownAndAnEmptyGauge_nrCellShows5G() {
        // No cells at all: placeholder code, UNKNOWN operator, "-" values and an empty dial.
        ActivityController<MainActivity> controller = open(null);
        MainActivity activity = controller.get();
        assertEquals("?????", text(activity, R.id.txtMMCMNCVal));
        assertTrue(text(activity, R.id.txtOperator).endsWith(" UNKNOWN"));
        assertEquals(app.getString(R.string.lbl_area_n), text(activity, R.id.txtOperatorState));
        assertEquals("- dBm", text(activity, R.id.txtSigStrength));
        assertEquals("-", text(activity, R.id.txtBandVal));
        assertFalse(gaugeFilledAtLeft(activity));

        // An NR cell shows "[5G]" instead of a band number. Its MCC and MNC still join to 44011,
        // and its NRARFCN ends the second signal column.
        reshow(controller, CellInfoNrBuilder.newBuilder().setRegistered(true)
                .setCellIdentity(CellIdentityNrBuilder.newBuilder().setMcc("440").setMnc("11").setNrarfcn(643334).build())
                .setCellSignalStrength(CellSignalStrengthNrBuilder.newBuilder().setSsRsrp(-100).build()).build());
        assertEquals("[5G]", text(activity, R.id.txtBandVal));
        assertEquals("44011", text(activity, R.id.txtMMCMNCVal));
        assertTrue(text(activity, R.id.txtSigInfoVal2).endsWith("643334"));
    }

    @Test
    public void bandAndFrequenciesFollowTheEarfcn() {
        ActivityController<MainActivity> controller = open(null, Phone.lte("44011", 300, 1, -95, null));
        MainActivity activity = controller.get();
        // EARFCN 300 is band 1: downlink 2110 + 0.1 × 300 = 2140.0 MHz, uplink 190 MHz lower.
        assertEquals("1 (2100MHz)", text(activity, R.id.txtBandVal));
        assertTrue(text(activity, R.id.txtCellInfoVal).endsWith("\n2140.0 MHz\n1950.0 MHz"));

        // Past the table's last entry the last row is used.
        reshow(controller, Phone.lte("44011", 70400, 1, -95, null));
        assertEquals("85 (700MHz)", text(activity, R.id.txtBandVal));
        assertTrue(text(activity, R.id.txtCellInfoVal).endsWith("\n731.4 MHz\n701.4 MHz"));

        // An unavailable EARFCN shows "-" for the band and -1.0 for both frequencies.
        reshow(controller, Phone.lte("44011", Integer.MAX_VALUE, 1, -95, null));
        assertEquals("-", text(activity, R.id.txtBandVal));
        assertTrue(text(activity, R.id.txtCellInfoVal).endsWith("\n-1.0 MHz\n-1.0 MHz"));
    }

    @Test
    public void areaLabelFollowsTheCarrier() {
        // The six-digit code "440011" (MNC "011") gets the same area label as 44011.
        ActivityController<MainActivity> controller = open(null, Phone.lte("440011", 1500, 1, -95, null));
        MainActivity activity = controller.get();
        assertEquals(app.getString(R.string.lbl_area_r), text(activity, R.id.txtOperatorState));
        String[][] cases = {
                { "44050", app.getString(R.string.lbl_area_a) },
                { "310260", app.getString(R.string.lbl_area_i) },
                { "44010", app.getString(R.string.lbl_area_o) },
                { "000000", app.getString(R.string.lbl_area_n) },
        };
        for (String[] c : cases) {
            reshow(controller, Phone.lte(c[0], 1500, 1, -95, null));
            // The code doubles as the assertion message, so a failure names the failing case.
            assertEquals(c[0], c[1], text(activity, R.id.txtOperatorState));
        }

        // GSM and W-CDMA cells show the radio technology instead of an area label.
        reshow(controller, CellInfoGsmBuilder.newBuilder().setRegistered(true)
                .setCellIdentity(CellIdentityGsmBuilder.newBuilder().setMcc("440").setMnc("11").build()).build());
        assertEquals("GSM (2G)", text(activity, R.id.txtOperatorState));
        reshow(controller, CellInfoWcdmaBuilder.newBuilder().setRegistered(true)
                .setCellIdentity(CellIdentityWcdmaBuilder.newBuilder().setMcc("440").setMnc("11").build()).build());
        assertEquals("W-CDMA (3G)", text(activity, R.id.txtOperatorState));
    }

    @Test
    public void operatorNameIsTheCellsShortNameElseTheTableElseUnknown() {
        // A cell's short name wins as given. Without one, the name comes upper-cased from the
        // app's table, and an unlisted code shows UNKNOWN.
        ActivityController<MainActivity> controller = open(null, Phone.lte("44010", 1500, 1, -95, "docomo"));
        MainActivity activity = controller.get();
        assertTrue(text(activity, R.id.txtOperator).endsWith(" docomo"));
        reshow(controller, Phone.lte("44010", 1500, 1, -95, null));
        assertTrue(text(activity, R.id.txtOperator).endsWith(" DOCOMO"));
        reshow(controller, Phone.lte("44099", 1500, 1, -95, null));
        assertTrue(text(activity, R.id.txtOperator).endsWith(" UNKNOWN"));
    }

    @Test
    public void withoutPermissionItAsks_grantedUpdates_deniedEndsTheTask() {
        // No permission is granted here, so setup shows the explanation dialog first.
        Phone.report(Phone.lte("44011", 1500, 1, -95, null));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked[0]);

        // Robolectric does not deliver the result, so the callback is called directly with the
        // request code the app used.
        activity.onRequestPermissionsResult(MainActivity.REQUEST_CODE, asked, new int[] { PackageManager.PERMISSION_GRANTED });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("44011", text(activity, R.id.txtMMCMNCVal));
        assertFalse(activity.isFinishing());

        // A denial finishes the activity even after an earlier grant.
        activity.onRequestPermissionsResult(MainActivity.REQUEST_CODE, asked, new int[] { PackageManager.PERMISSION_DENIED });
        assertTrue(activity.isFinishing());
    }

    @Test
    public void networkLocationOffOffersSettingsAndTheStore() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Phone.report(Phone.lte("44011", 1500, 1, -95, null));
        // report() switches network location on, so it is switched off only after that call.
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("44011", text(activity, R.id.txtMMCMNCVal));

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Each getNextStartedActivity call consumes one intent: first the location settings
        // screen, then the store.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("com.android.vending", store.getPackage());
    }

    @Test
    public void pullingDownReReadsTheCell() throws Exception {
        MainActivity activity = show(Phone.lte("44011", 1500, 1, -95, null));
        Phone.report(Phone.lte("44050", 1500, 1, -95, null));

        // The listener that the pull gesture calls once the spinner has settled.
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swiperefresh);
        // SwipeRefreshLayout keeps its listener in a private field. The field name belongs to the
        // library, and a rename there makes this throw NoSuchFieldException.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("44050", text(activity, R.id.txtMMCMNCVal));
    }

    /** The switch-SIM item as the action bar gets it. */
    private static MenuItem simItem(MainActivity activity) {
        // A fresh menu built through both callbacks reflects the activity's current state,
        // including the icon and visibility set in onPrepareOptionsMenu.
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu.findItem(R.id.change_sim);
    }

    private static void switchSim(MainActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.change_sim);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void switchSimShowsEachRegisteredCellInTurn() {
        // Two registered cells stand for two SIMs. Switching cycles 1, 2, 1 and updates the page
        // icon.
        MainActivity activity = show(Phone.lte("44011", 1500, 1, -95, null), Phone.lte("44050", 1500, 2, -95, null));
        assertTrue(simItem(activity).isVisible());
        assertEquals(R.drawable.ic_page_1_w, shadowOf(simItem(activity).getIcon()).getCreatedFromResId());
        assertEquals("44011", text(activity, R.id.txtMMCMNCVal));

        switchSim(activity);
        assertEquals("44050", text(activity, R.id.txtMMCMNCVal));
        assertEquals(R.drawable.ic_page_2_w, shadowOf(simItem(activity).getIcon()).getCreatedFromResId());
        switchSim(activity);
        assertEquals("44011", text(activity, R.id.txtMMCMNCVal));

        // Once only one cell is reported, the next switch reloads and the item hides.
        Phone.report(Phone.lte("44011", 1500, 1, -95, null));
        switchSim(activity);
        assertFalse(simItem(activity).isVisible());
    }

    @Test
    public void aSecondSimAnsweringAfterTheScreenIsUpIsStillCounted() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The late SIM answers only after setup has run, so plain idling is not enough and
        // settle() polls until the screen catches up.
        Phone.report(Phone.lte("44011", 1500, 1, -95, null));
        Phone.LateSim sim = Phone.addLateSim();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        sim.answer(Phone.lte("44050", 1500, 2, -95, null));
        assertTrue(Phone.settle(() -> simItem(activity).isVisible()));
        switchSim(activity);
        assertTrue(Phone.settle(() -> text(activity, R.id.txtMMCMNCVal).equals("44050")));
    }

    @Test
    public void historyAsksForConsentFirst() {
        MainActivity activity = show(Phone.lte("44011", 1500, 1, -95, null));
        shadowOf(activity).clickMenuItem(R.id.show_netstat_list);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        shadowOf(activity).clickMenuItem(R.id.show_netstat_list);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Accepting stores consent for data storage before the history screen starts.
        assertTrue(app.getSharedPreferences("Settings", 0).getBoolean("DATASTORE_ENABLED", false));
        assertEquals(NetStatHistoryActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void widgetSetUpClosesWithTheWidgetId() {
        // The widget-configure intent carries id 42, and closing must return RESULT_OK with that
        // same id.
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 42);
        MainActivity activity = open(configure, Phone.lte("44011", 1500, 1, -95, null)).get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnClose).getVisibility());

        activity.findViewById(R.id.btnClose).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(42, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
    }
}
