/*
 * Receives an alarm broadcast, logs it under the "nowservice" tag, and passes the context to
 * NetStatNowService.updateAlarm4Doze.
 */
package com.zenneno.ktc.netchecknow;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class MyAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("nowservice", "Received alarm for DOZE");
        NetStatNowService.updateAlarm4Doze(context);
    }
}
