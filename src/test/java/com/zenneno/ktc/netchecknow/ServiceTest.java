/*
 * Robolectric tests that drive MainActivity, NetStatNowService and the widget broadcasts through
 * platform shadows, and check labels, notifications, alarms, widget cell types and Realm records.
 * Each test first sets the cells with Phone.report, then starts the screen or the service. Only
 * after that does it call signalChanges, the event on which both reread the cells. locate then
 * delivers a fix, and that is when a record gets stored. lastWidgetType reads only the newest
 * broadcast, and settings are written to the Settings preferences before the service is built.
 */
package com.zenneno.ktc.netchecknow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.SignalStrengthBuilder;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));

    @Before
    public void grantLocation() {
        // Robolectric treats permissions as denied until granted, so fine location is granted
        // before each test for the code that asks for location.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private void setting(String key, boolean value) {
        // Mode 0 is the private mode; commit writes synchronously, so a service or screen built
        // right after reads the new value.
        app.getSharedPreferences("Settings", 0).edit().putBoolean(key, value).commit();
    }

    private static ServiceController<NetStatNowService> start(Intent intent) {
        // create then startCommand with flags 0 and start id 1; the intent may be null, as in the
        // tests that start the service without the screen.
        return Robolectric.buildService(NetStatNowService.class, intent).create().startCommand(0, 1);
    }

    private void signalChanges() {
        // A default SignalStrength is enough, since it only has to notify the telephony listeners,
        // which are expected to reread the cells set by Phone.report; idling the main looper runs
        // what they post before the test checks.
        shadowOf(app.getSystemService(TelephonyManager.class)).setSignalStrength(SignalStrengthBuilder.newBuilder().build());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void locate(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        // The fix goes to GPS provider listeners, which the fused-location stub uses for
        // high-accuracy requests, and is stamped with the current time.
        location.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private RealmResults<NetStatus> stored() {
        // Realm is initialised here too, so the helper works in tests that touch Realm before or
        // without the service; sorting by id puts the oldest record at index 0.
        Realm.init(app);
        return Realm.getDefaultInstance().where(NetStatus.class).findAll().sort("id", Sort.ASCENDING);
    }

    private int lastWidgetType() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The extra is read from the newest broadcast of any kind; -1 means nothing was sent or
        // that broadcast has no cell type.
        return sent.isEmpty() ? -1 : sent.get(sent.size() - 1).getIntExtra(NetStatNowWidget.NETSTAT_UPDATE_DATA_CELLTYPE, -1);
    }

    private static String title(Notification notification) {
        return notification.extras.getString(Notification.EXTRA_TITLE);
    }

    private MainActivity mainScreen() {
        // A single cell with code 44011 is reported before setup so the screen's first read finds
        // a cell.
        Phone.report(Phone.lte("44011", 1500, 1, -95, null));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void startButtonStartsTheServiceInTheForegroundAndWatching() {
        Phone.report(Phone.lte("44011", 1500, 1, -95, null));
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = screen.get();
        activity.findViewById(R.id.btnStartService).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The first press shows no dialog; only the ending of the state label is checked.
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(MainScreenTest.text(activity, R.id.txtServiceState).endsWith("監視中"));

        // Robolectric only records startService and stopService, so the test builds the service
        // itself from the recorded intent and later destroys it by hand.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(NetStatNowService.class.getName(), started.getComponent().getClassName());
        NetStatNowService service = start(started).get();
        assertEquals(app.getString(R.string.msg_srv_notify_srv), title(shadowOf(service).getLastForegroundNotification()));

        // The screen follows the cell while in front, lets go of it while away, and watches again
        // on its return while the service runs.
        Phone.report(Phone.lte("44050", 1500, 1, -95, null));
        signalChanges();
        assertEquals("44050", MainScreenTest.text(activity, R.id.txtMMCMNCVal));
        screen.pause();
        Phone.report(Phone.lte("44010", 1500, 1, -95, null));
        signalChanges();
        assertEquals("44050", MainScreenTest.text(activity, R.id.txtMMCMNCVal));
        // On resume the screen is expected to look for the service among the running services,
        // which the shadow lists only when set, so the started component is entered by hand.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = started.getComponent();
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
        screen.resume();
        Phone.report(Phone.lte("44011", 1500, 1, -95, null));
        signalChanges();
        assertEquals("44011", MainScreenTest.text(activity, R.id.txtMMCMNCVal));

        // Later presses tell about the service until the user asks not to.
        activity.findViewById(R.id.btnStartService).performClick();
        // A later press shows a dialog instead, and its negative button carries the do-not-display
        // label.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.lbl_dialog_no_display), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
    }

    @Test
    public void stopButtonStopsServiceAndWatchingAndClearsTheAreaNotification() {
        // Notifications are switched on so the area notification, id 2626, appears after the first
        // signal change.
        setting("NOTIFICATION_ENABLED", true);
        MainActivity activity = mainScreen();
        activity.findViewById(R.id.btnStartService).performClick();
        ServiceController<NetStatNowService> service = start(shadowOf(app).getNextStartedService());
        signalChanges();
        assertNotNull(notifications.getNotification(2626));

        activity.findViewById(R.id.btnStopService).performClick();
        assertEquals(NetStatNowService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(MainScreenTest.text(activity, R.id.txtServiceState).endsWith("停止中"));
        assertEquals(NetStatNowWidget.CELL_TYPE_M, lastWidgetType());

        service.destroy();
        // The area notification goes only when the service is destroyed, and the widget's last
        // type stays M, so destroy sends no other cell type.
        assertNull(notifications.getNotification(2626));
        assertEquals(NetStatNowWidget.CELL_TYPE_M, lastWidgetType());
    }

    @Test
    public void serviceReportsAndStoresEachAreaChangeWithItsLocation() {
        setting("DATASTORE_ENABLED", true);
        Phone.report(Phone.lte("44011", 1500, 1, -95, "Rakuten"));
        // Started without the screen; the cell named Rakuten gives widget type R and the matching
        // notification title.
        start(null);
        signalChanges();
        assertEquals(NetStatNowWidget.CELL_TYPE_R, lastWidgetType());
        assertEquals(app.getString(R.string.msg_srv_notify_area_r), title(notifications.getNotification(2626)));

        locate(35.61, 139.63);
        // A record exists only after a location arrives; its band, 3, is derived from the cell
        // reported above, and its position is the fix's.
        NetStatus record = stored().first();
        assertEquals("44011", record.getOperatorCode());
        assertEquals("Rakuten", record.getOperatorName());
        assertEquals(3, record.getBand());
        assertEquals(-95, record.getDbm());
        assertEquals(35.61, record.getLatitude(), 1e-9);
        assertEquals(139.63, record.getLongitude(), 1e-9);

        // The same state again is neither notified nor stored twice; a new one replaces the notification.
        signalChanges();
        locate(35.62, 139.64);
        assertEquals(1, stored().size());
        Phone.report(Phone.lte("44050", 1500, 1, -95, null));
        signalChanges();
        // The new state's notification takes id 2627, and the one at 2626 is cancelled.
        assertNull(notifications.getNotification(2626));
        assertNotNull(notifications.getNotification(2627));
    }

    @Test
    public void notificationCheckboxIsObeyedByTheService() {
        MainActivity activity = mainScreen();
        activity.findViewById(R.id.chkNotifyEnabled).performClick();
        // The preference defaults to true in this read, so false here proves the click wrote it.
        assertEquals(false, app.getSharedPreferences("Settings", 0).getBoolean("NOTIFICATION_ENABLED", true));

        start(null);
        signalChanges();
        assertEquals(NetStatNowWidget.CELL_TYPE_R, lastWidgetType());
        assertNull(notifications.getNotification(2626));
    }

    @Test
    public void dozeCheckboxMakesTheServiceUpdateOnAnAlarmClockEveryFiveSeconds() {
        MainActivity activity = mainScreen();
        activity.findViewById(R.id.chkDozeDisabled).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.getSharedPreferences("Settings", 0).getBoolean("DOZE_DISABLED", false));
        // The dialog shown on ticking is the doze dialog, found by its title view.
        TextView title = ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals(app.getString(R.string.lbl_dialog_doze_title), title.getText().toString());

        long now = System.currentTimeMillis();
        start(null);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // An AlarmClockInfo means the alarm was set as an alarm clock; its time is now plus 5000
        // ms, give or take 1000.
        assertNotNull(alarm.getAlarmClockInfo());
        assertEquals(now + 5000, alarm.triggerAtTime, 1000);

        int sent = shadowOf(app).getBroadcastIntents().size();
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(NetStatNowWidget.CELL_TYPE_R, lastWidgetType());
        assertTrue(shadowOf(app).getBroadcastIntents().size() > sent);
        assertNotNull(alarms.getNextScheduledAlarm());
    }

    @Test
    public void serviceChoosesRakutenThenPartnerThenOtherElseNone() {
        setting("DATASTORE_ENABLED", true);
        // 44050 is listed first, yet the Rakuten code 44011 wins and the widget gets R.
        Phone.report(Phone.lte("44050", 1500, 1, -95, null), Phone.lte("44011", 1500, 2, -95, null));
        start(null);
        signalChanges();
        locate(35.0, 139.0);
        assertEquals(NetStatNowWidget.CELL_TYPE_R, lastWidgetType());

        // A partner cell keeps its place against another valid code that comes after it.
        Phone.report(Phone.lte("44050", 1500, 1, -95, null), Phone.lte("44010", 1500, 2, -95, null));
        signalChanges();
        locate(35.1, 139.1);
        assertEquals(NetStatNowWidget.CELL_TYPE_A, lastWidgetType());

        Phone.report();
        signalChanges();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(NetStatNowWidget.CELL_TYPE_N, lastWidgetType());

        RealmResults<NetStatus> records = stored();
        // Records 0 and 1 hold the two chosen codes, so 44050 is the partner cell; the third,
        // named Lost, keeps the last fix's latitude, 35.1, since no fix followed.
        assertEquals("44011", records.get(0).getOperatorCode());
        assertEquals("44050", records.get(1).getOperatorCode());
        assertEquals("Lost", records.get(2).getOperatorName());
        assertEquals(35.1, records.get(2).getLatitude(), 1e-9);
    }

    @Test
    public void aSecondSimAnsweringAfterTheSignalChangeIsStillWeighed() throws Exception {
        Phone.report(Phone.lte("44050", 1500, 1, -95, null));
        Phone.LateSim sim = Phone.addLateSim();
        start(null);
        signalChanges();
        sim.answer(Phone.lte("44011", 1500, 2, -95, null));
        // The second SIM answers only after signalChanges has returned, so the check waits through
        // Phone.settle instead of asserting at once.
        assertTrue(Phone.settle(() -> lastWidgetType() == NetStatNowWidget.CELL_TYPE_R));
    }

    @Test
    public void storageKeepsTheNewestThousandAndStopsWhenTurnedOff() {
        setting("DATASTORE_ENABLED", true);
        Realm.init(app);
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(r -> {
            for (long id = 0; id < 1000; id++) r.createObject(NetStatus.class, id).setOperatorCode("-");
        });
        Phone.report(Phone.lte("44011", 1500, 1, -95, null));
        ServiceController<NetStatNowService> service = start(null);
        signalChanges();
        locate(35.0, 139.0);
        // The new record gets id 1000 and the oldest, id 0, is dropped, so the count stays 1000
        // with ids 1 to 1000.
        assertEquals(1000, stored().size());
        assertEquals(1L, stored().first().getId());
        assertEquals(1000L, stored().get(999).getId());

        // The setting is turned off before the new service starts, and the last id stays 1000, so
        // nothing new is stored.
        setting("DATASTORE_ENABLED", false);
        service.destroy();
        start(null);
        signalChanges();
        locate(35.0, 139.0);
        assertEquals(1000L, stored().get(999).getId());
    }

    @Test
    public void storedOperatorNameIsTheTablesElseTheCellsElseUnknown() {
        // The code table's name, DOCOMO, wins over the cell's own name; an unknown code falls back
        // to the cell's name, and with none to UNKNOWN.
        assertEquals("DOCOMO", NetStatNowService.getOperatorName(Phone.lte("44010", 1500, 1, -95, "docomo")));
        assertEquals("Foo", NetStatNowService.getOperatorName(Phone.lte("44099", 1500, 1, -95, "Foo")));
        assertEquals("UNKNOWN", NetStatNowService.getOperatorName(Phone.lte("44099", 1500, 1, -95, null)));
    }
}
