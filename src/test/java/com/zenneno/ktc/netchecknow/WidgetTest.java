/*
 * Robolectric test of NetStatNowWidget, driven only by broadcasts sent straight to it: a cell-type
 * update, the system's widget update and the deletion. WidgetHost passes provider-wide updates on
 * to each widget id, so getViewFor shows what the widget drew. The test then checks the image and
 * that a click opens MainActivity. It also checks that the update arms a 1000 ms repeating alarm
 * whose tick switches to the main image, and that deletion cancels the alarm.
 */
package com.zenneno.ktc.netchecknow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.RemoteViews;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetTest.WidgetHost.class)
public class WidgetTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The home screen's part, which Robolectric lacks: an update by provider reaches each of its widgets. */
    @Implements(AppWidgetManager.class)
    public static class WidgetHost extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // getAppWidgetIds lists every id created for the provider, so one call redraws each
            // widget.
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    private void send(Intent intent) {
        // setClass makes the broadcast explicit, so only the widget's receiver gets it; idling
        // runs onReceive before the test checks.
        app.sendBroadcast(intent.setClass(app, NetStatNowWidget.class));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void widgetShowsTheBroadcastStateOpensTheAppAndTicksUntilDeleted() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        int id = widgets.createWidget(NetStatNowWidget.class, R.layout.net_stat_now_widget);

        send(new Intent(NetStatNowWidget.NETSTAT_UPDATE_ACTION)
                .putExtra(NetStatNowWidget.NETSTAT_UPDATE_DATA_CELLTYPE, NetStatNowWidget.CELL_TYPE_R));
        ImageView image = widgets.getViewFor(id).findViewById(R.id.imgNetStat);
        assertEquals(R.drawable.ic_status_r, shadowOf(image.getDrawable()).getCreatedFromResId());
        // The click is expected to fire the widget's pending intent, which Robolectric records as
        // a started activity.
        image.performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // The system's update arms a repeating alarm; once the service is gone its tick shows the main image.
        send(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id }));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(1000, alarm.interval);
        assertEquals(R.drawable.ic_status_r, shadowOf(image.getDrawable()).getCreatedFromResId());
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        image = widgets.getViewFor(id).findViewById(R.id.imgNetStat);
        assertEquals(R.drawable.ic_status_main, shadowOf(image.getDrawable()).getCreatedFromResId());

        send(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        // Deleting the only widget leaves no alarm scheduled.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
