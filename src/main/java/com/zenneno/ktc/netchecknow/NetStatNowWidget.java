/*
 * Drives a home-screen widget whose single image shows one of four network states and opens
 * MainActivity when tapped. Other code sends NETSTAT_UPDATE_ACTION broadcasts with a cell type,
 * which is stored in a static field and redrawn on every widget of this provider. A system update
 * arms a one-second repeating alarm per widget. Each alarm tick comes back as an update carrying
 * the custom URI scheme, and resets the state to CELL_TYPE_M whenever NetStatNowService is not
 * running. Deleting a widget cancels its alarm by rebuilding the same intent.
 */
package com.zenneno.ktc.netchecknow;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.RemoteViews;

/**
 * Implementation of App Widget functionality.
 */
public class NetStatNowWidget extends AppWidgetProvider {
    /**
     * Indexed by mCellTypeState, so its order must match the CELL_TYPE_* values 0 to 3.
     */
    private static final int[] CELL_STATE_IMG = {
            R.drawable.ic_status_r,
            R.drawable.ic_status_a,
            R.drawable.ic_status_n,
            R.drawable.ic_status_main
    };

    public static final String URI_SCHEME = "netchecknowwidget";

    public static final String NETSTAT_UPDATE_ACTION = "netchecknow.UPDATE";
    public static final String NETSTAT_UPDATE_DATA_CELLTYPE = "netchecknow.CELLTYPE";

    public static final int CELL_TYPE_R = 0;
    public static final int CELL_TYPE_A = 1;
    public static final int CELL_TYPE_N = 2;
    public static final int CELL_TYPE_M = 3;

    /**
     * Static so the last received state outlives the provider object that handled the broadcast,
     * for as long as the process lives.
     */
    private static int mCellTypeState = CELL_TYPE_M;

    static void updateAppWidget(Context context) {
        Log.d("nowwidget", "Start Updating >");
        // Construct the RemoteViews object
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.net_stat_now_widget);
        // The state picks the drawable, for example CELL_TYPE_N (2) selects ic_status_n.
        views.setImageViewResource(R.id.imgNetStat, CELL_STATE_IMG[mCellTypeState]);

        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 123, intent, 0);
        views.setOnClickPendingIntent(R.id.imgNetStat, pendingIntent);
        // Instruct the widget manager to update the widget
        AppWidgetManager appWidgetMgr = AppWidgetManager.getInstance(context);
        // Updating by component rather than by widget id pushes the same views to every placed
        // instance of this widget.
        ComponentName compName = new ComponentName(context, NetStatNowWidget.class);
        appWidgetMgr.updateAppWidget(compName, views);
        Log.d("nowwidget", "Start Updating <");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("nowwidget", "Receive event >");
        super.onReceive(context, intent);
        if (NETSTAT_UPDATE_ACTION.equals(intent.getAction())) {
            Log.d("nowwidget", "Receive update event - Notification");
            // A broadcast without the extra falls back to CELL_TYPE_M, the main image.
            mCellTypeState = intent.getIntExtra(NETSTAT_UPDATE_DATA_CELLTYPE, CELL_TYPE_M);

            updateAppWidget(context);
        }
        else if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction())) {
            // Called from system - Update Widget Layout
            Log.d("nowwidget", "Receive update event - Update");
            // Broadcasts built by buildAlarmIntent carry this scheme, while a plain system update
            // keeps the current state and arms the alarm for each widget.
            if (URI_SCHEME.equals(intent.getScheme())) {
                // Only alarm ticks reach this check, so the display returns to the main image
                // within about a second of the service stopping.
                if (!isServiceRunning(context)) {
                    mCellTypeState = CELL_TYPE_M;
                }
            } else {
                setAlarm(context, intent);
            }

            updateAppWidget(context);
        }
        else if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(intent.getAction())) {
            Log.d("nowwidget", "Receive update event - Delete");
            deleteAlarm(context, intent);
        }
        else {
            Log.d("nowwidget", "Receive update event - Others: " + intent.getAction());
        }
        Log.d("nowwidget", "Receive event < " + mCellTypeState);
    }

    /**
     * Setup Alarm to trigger onReceive calling every second
     */
    private void setAlarm(Context context, Intent intent) {
        Log.d("nowwidget", "Set Alarm");

        int[] appWidgetIds = intent.getExtras().getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);

        AlarmManager alarmMgr;
        PendingIntent alarmIntent;
        for (int appWidgetId : appWidgetIds) {
            alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            alarmIntent = PendingIntent.getBroadcast(context, 0, buildAlarmIntent(context, appWidgetId), PendingIntent.FLAG_UPDATE_CURRENT);

            // RTC starting now with a 1000 ms interval, so the first tick fires at once.
            alarmMgr.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), 1000, alarmIntent);
        }
    }

    private void deleteAlarm(Context context, Intent intent) {
        Log.d("nowwidget", "Delete Alarm");

        int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

        AlarmManager alarmMgr;
        PendingIntent alarmIntent;

        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            // The intent must be built exactly as in setAlarm so the PendingIntent matches the
            // armed one and cancel takes effect.
            alarmIntent = PendingIntent.getBroadcast(context, 0, buildAlarmIntent(context, appWidgetId), PendingIntent.FLAG_UPDATE_CURRENT);

            alarmMgr.cancel(alarmIntent);
        }
    }

    private Intent buildAlarmIntent(Context context, int appWidgetId) {
        Intent intent = new Intent(context, getClass());
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.setData(Uri.parse(URI_SCHEME + "://update/" + appWidgetId));
        return intent;
    }

    private boolean isServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        // Compares class names of all running services, and returns on the first match.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (service.service.getClassName().equals(NetStatNowService.class.getName())) {
                return true;
            }
        }
        return false;
    }
}
