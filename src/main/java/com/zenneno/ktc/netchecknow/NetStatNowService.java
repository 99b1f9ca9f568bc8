/*
 * Runs a foreground service that watches the phone's registered cells and sorts the current one
 * into CELL_TYPE_RAKUTEN, CELL_TYPE_PARTNER or CELL_TYPE_NONE. onStartCommand reads settings,
 * posts the foreground notification and registers a PhoneStateListener. Each signal-strength
 * change, and each five-second alarm-clock tick when DOZE_DISABLED is set, collects CellInfo:
 * directly below Android 10, or from Android 10 through requestCellInfoUpdate for each
 * subscription. That CellInfo goes to updateCellStat, which always tells NetStatNowWidget the
 * type. Only when the type differs from mCellType does it post an area notification and, if
 * enabled, store a located NetStatus row in Realm. The static alarm path relies on mInstance,
 * which onCreate sets.
 */
package com.zenneno.ktc.netchecknow;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityNr;
import android.telephony.CellInfo;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class NetStatNowService extends Service {
    /**
     * Notification channel ids: one per area notification type and one for the foreground
     * notification. On API 26 and up each channel is created with the notification title as its
     * name.
     */
    private static final String CHANNEL_ID_R = "netchecknowrakuten";
    private static final String CHANNEL_ID_A = "netchecknowau";
    private static final String CHANNEL_ID_N = "netchecknowno";
    private static final String CHANNEL_ID_SRV = "netchecknowservice";
    private static final int NOTIFICATION_ID_SRV = 2525;
    /**
     * NOTIFICATION_ID_AREA is a base id, and the area notification id is base plus cell type: 2626
     * for CELL_TYPE_RAKUTEN, 2627 for CELL_TYPE_PARTNER, 2628 for CELL_TYPE_NONE. Each type
     * therefore has its own slot and can be cancelled on its own.
     */
    private static final int NOTIFICATION_ID_AREA = 2626;
    /**
     * Request code of the alarm PendingIntent; registerAlarm4Doze and unregisterAlarm4Doze must
     * build it with the same code and receiver so the cancel matches the alarm that was set.
     */
    private static final int ALARM_ID = 3515;
    private static final int ALARM_SEC = 5;    // 定期的にバックグラウンド処理を呼ぶ間隔（秒）
    /**
     * Cap on stored NetStatus rows; once the count after an insert exceeds it, the row with the
     * smallest id is deleted, one per insert.
     */
    private static final int MAX_REALM_ITEMS = 1000;
    /**
     * Intervals in milliseconds for the high-accuracy fused location requests made by
     * storeNetStatus and getFusedLocation.
     */
    private static final int UPDATE_INTERVAL_IN_MILLISECONDS = 5000;
    private static final int FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = 3000;
    /**
     * Static because the static alarm methods read it; it is reloaded from DOZE_DISABLED on every
     * onStartCommand, and while it is false registerAlarm4Doze and updateAlarm4Doze return without
     * doing anything.
     */
    private static boolean mIsDozeDisabled     = false;

    // セルの種別（ウィジェットへの通知値と通知IDのオフセットを兼ねる）
    private static final int CELL_TYPE_RAKUTEN = 0;
    private static final int CELL_TYPE_PARTNER = 1;
    private static final int CELL_TYPE_NONE = 2;
    /**
     * updateCellStat never produces CELL_TYPE_STOPPED; it is sent to the widget when watching
     * stops and is the starting value of mCellType, so the first classification after a start
     * always counts as a change.
     */
    private static final int CELL_TYPE_STOPPED = 3;

    /**
     * Opened in onCreate and closed in onDestroy; the Realm write path checks isClosed before
     * writing.
     */
    private Realm mRealm;
    /**
     * Buffer for the dual-SIM collection: callbacks on mExecutor append to it while the
     * mWaitExecutor thread clears and reads it, and the copy-on-write list lets those threads
     * touch it without extra locking.
     */
    private List<CellInfo> mCellInfos = new CopyOnWriteArrayList<>();
    /**
     * Last created service instance; the static alarm path calls instance methods through it, so
     * it must be set before updateAlarm4Doze runs.
     */
    private static NetStatNowService mInstance;

    /**
     * Runs the per-subscription CellInfoCallbacks, a thread separate from the one that waits on
     * their latches.
     */
    private static ExecutorService mExecutor       = Executors.newSingleThreadExecutor();
    // Waits for the dual-SIM callbacks off the main thread, one collection at a time.
    private static ExecutorService mWaitExecutor   = Executors.newSingleThreadExecutor();
    /**
     * Latch used by getFusedLocation, made fresh on each call and counted down by onNewLocation.
     */
    private static CountDownLatch mCountDownLatch;
    /**
     * Last classified cell type; updateCellStat compares against it to decide whether to notify
     * and store.
     */
    private int mCellType;

    /**
     * Latest fix written by mLocationCallback or onNewLocation; getFusedLocation returns it.
     */
    private Location mLocation = null;
    private FusedLocationProviderClient mLocationProvider;
    private LocationRequest mLocationRequest;
    private LocationCallback mLocationCallback;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so static alarm methods can reach this instance as soon as the service exists.
        mInstance = this;
        // Realm.init must run before getDefaultInstance.
        Realm.init(getApplicationContext());
        mRealm = Realm.getDefaultInstance();
        mLocationProvider = LocationServices.getFusedLocationProviderClient(this);
        // This shared callback only records the newest fix; getFusedLocation registers and removes
        // it around its wait.
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                mLocation = locationResult.getLastLocation();
            }
        };
        // Built once and reused for every location request, with high-accuracy priority.
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        Log.d("DEBUG", "called TestService.onCreate()");
    }

    /**
     * Each start resets mCellType to CELL_TYPE_STOPPED. The Doze flag is read before
     * startCellInfoWatching because that call registers the alarm only when the flag is true.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 設定からDoze対策の有無を取得する
        mCellType = CELL_TYPE_STOPPED;
        SharedPreferences settings = getSharedPreferences("Settings", MODE_PRIVATE);
        mIsDozeDisabled = settings.getBoolean("DOZE_DISABLED", false);

        // サービスのユーザー通知を設定
        Notification notification = buildServiceNotification();
        // startForeground keeps the service in the foreground under NOTIFICATION_ID_SRV for as
        // long as it watches.
        startForeground(NOTIFICATION_ID_SRV, notification);

        // CellInfoへのListenerを登録
        startCellInfoWatching();

        // If the system kills the service, it is not recreated until something starts it again.
        return START_NOT_STICKY;
    }

    /**
     * Returns null when the NotificationManager is unavailable; on API 26 and up the channel is
     * created on every call before the notification is built.
     */
    private Notification buildServiceNotification() {
        Notification notification = null;

        String title = getResources().getString(R.string.msg_srv_notify_srv);
        String msg = getResources().getString(R.string.msg_srv_listening);

        Context context = getApplicationContext();
        Intent notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 123 with flags 0, the same in both builders, so service and area
        // notifications open MainActivity in a new task.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context, 123, notificationIntent, 0
        );

        // 通知の設定
        NotificationManager notificationManager = (NotificationManager)
                getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // call this constructor for Android 8.0 ( API level 26 ) or higher
                notificationManager.createNotificationChannel(new NotificationChannel(
                        CHANNEL_ID_SRV,
                        title,
                        NotificationManager.IMPORTANCE_DEFAULT
                ));
                notification = new Notification.Builder(getApplicationContext(), CHANNEL_ID_SRV)
                        .setContentTitle(title)
                        .setSmallIcon(R.drawable.ic_netcheck_w)
                        .setContentText(msg)
                        .setContentIntent(pendingIntent)
                        .build();
            } else {
                // call this constructor for Android 7.1 ( API level 25 ) or lower
                notification = new Notification.Builder(getApplicationContext())
                        .setContentTitle(title)
                        .setSmallIcon(R.drawable.ic_netcheck_w)
                        .setContentText(msg)
                        .setContentIntent(pendingIntent)
                        .build();
            }
        }
        return notification;
    }

    /**
     * Chooses message, title, icon and channel for a cell type; any value other than
     * CELL_TYPE_RAKUTEN or CELL_TYPE_PARTNER, including CELL_TYPE_NONE, takes the default branch.
     */
    private Notification buildAreaNotification(int cellType) {
        Notification notification = null;

        String msg, title;
        int icon;
        String channelId;
        switch (cellType) {
            case CELL_TYPE_RAKUTEN:
                msg = getResources().getString(R.string.msg_srv_area_changed_r);
                title = getResources().getString(R.string.msg_srv_notify_area_r);
                icon = R.drawable.ic_notify_r_w;
                channelId = CHANNEL_ID_R;
                break;
            case CELL_TYPE_PARTNER:
                msg = getResources().getString(R.string.msg_srv_area_changed_a);
                title = getResources().getString(R.string.msg_srv_notify_area_a);
                icon = R.drawable.ic_notify_a_w;
                channelId = CHANNEL_ID_A;
                break;
            default:
                msg = getResources().getString(R.string.msg_srv_area_changed_n);
                title = getResources().getString(R.string.msg_srv_notify_area_n);
                icon = R.drawable.ic_notify_n_w;
                channelId = CHANNEL_ID_N;
                break;
        }

        Context context = getApplicationContext();
        Intent notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context, 123, notificationIntent, 0
        );
        // 通知の設定
        NotificationManager notificationManager = (NotificationManager)
                getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // call this constructor for Android 8.0 ( API level 26 ) or higher
                notificationManager.createNotificationChannel(new NotificationChannel(
                        channelId,
                        title,
                        NotificationManager.IMPORTANCE_DEFAULT
                ));
                notification = new Notification.Builder(getApplicationContext(), channelId)
                        .setContentTitle(title)
                        .setSmallIcon(icon)
                        .setContentText(msg)
                        .setContentIntent(pendingIntent)
                        .build();
            } else {
                notification = new Notification.Builder(getApplicationContext())
                        .setContentTitle(title)
                        .setSmallIcon(icon)
                        .setContentText(msg)
                        .setContentIntent(pendingIntent)
                        .build();
            }
        }
        // These notifications are removed only by the cancel calls in updateCellStat and
        // stopCellInfoWatching.
        if (notification != null) {
            // ユーザーが削除できないようにする
            notification.flags |= Notification.FLAG_NO_CLEAR;
        }
        return notification;
    }

    @Override
    public void onDestroy() {
        // Stops listening and cancels the alarm before Realm is closed, so later updates do not
        // reach a closed Realm through this service.
        stopCellInfoWatching();
        mRealm.close();
        super.onDestroy();
    }

    /**
     * mTelMgr is non-null only while watching; the dual-SIM result is dropped when it is null.
     */
    private TelephonyManager mTelMgr = null;
    private MyPhoneStateListener mTelListener= null;

    /**
     * The mTelMgr == null guard keeps repeated onStartCommand calls from registering a second
     * listener or alarm.
     */
    private void startCellInfoWatching() {
        if (mTelMgr == null) {
            mTelMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            mTelListener = new MyPhoneStateListener();
            if (mTelMgr != null) {
                // MyPhoneStateListener overrides only onSignalStrengthsChanged, so updates are
                // driven by signal-strength changes.
                int events = PhoneStateListener.LISTEN_CELL_INFO | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS;
                mTelMgr.listen(mTelListener, events);
            }
            // Starts the alarm chain, which does nothing unless mIsDozeDisabled is true.
            registerAlarm4Doze(getApplicationContext());
            Log.d("nowservice", "called TestService.onStartCommand()");
        }
    }

    private void stopCellInfoWatching() {
        if (mTelMgr != null) {
            // LISTEN_NONE unregisters the listener before both references are cleared.
            mTelMgr.listen(mTelListener, PhoneStateListener.LISTEN_NONE);
            mTelListener = null;
            mTelMgr = null;
            Log.d("nowservice", "called TestService.onDestroy()");
        }
        NotificationManager notificationManager = (NotificationManager)
                getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // Clears all three area notifications, one id per type at base plus type.
            notificationManager.cancel(NOTIFICATION_ID_AREA+ CELL_TYPE_PARTNER);
            notificationManager.cancel(NOTIFICATION_ID_AREA+ CELL_TYPE_RAKUTEN);
            notificationManager.cancel(NOTIFICATION_ID_AREA+ CELL_TYPE_NONE);
        }

        // ウィジェットへ監視終了を通知する
        Intent intentUpdate = new Intent(getApplicationContext(), NetStatNowWidget.class);
        intentUpdate.setAction(NetStatNowWidget.NETSTAT_UPDATE_ACTION);
        // The widget gets CELL_TYPE_STOPPED so it can show that watching has ended.
        intentUpdate.putExtra(NetStatNowWidget.NETSTAT_UPDATE_DATA_CELLTYPE, CELL_TYPE_STOPPED);
        sendBroadcast(intentUpdate);

        // Called whatever the Doze flag is, so an alarm set while the flag was true is cancelled.
        unregisterAlarm4Doze(getApplicationContext());
    }

    /**
     * Sets a one-shot alarm clock ALARM_SEC ahead. The chain continues only because
     * updateAlarm4Doze re-registers on each tick, and FLAG_CANCEL_CURRENT replaces any earlier
     * PendingIntent with the same code.
     */
    public static void registerAlarm4Doze(Context ctx) {
        // サービスの処理をアラームで繰り返し呼ぶようにする
        if (!mIsDozeDisabled) return;

        AlarmManager alarmMgr = (AlarmManager) ctx.getSystemService(ALARM_SERVICE);
        Intent intent = new Intent(ctx, MyAlarmReceiver.class);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(ctx, ALARM_ID, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        //Doze中でも正確に動くように
        long triggerTime;
        Calendar nextTime;

        nextTime = Calendar.getInstance();
        nextTime.setTimeInMillis(System.currentTimeMillis());
        // With the clock at 12:00:00 this gives a trigger time of 12:00:05.
        nextTime.add(Calendar.SECOND, ALARM_SEC);
        triggerTime = nextTime.getTimeInMillis();

        // setAlarmClock is used because alarm clocks fire on time even in Doze; the null second
        // argument means no show intent.
        AlarmManager.AlarmClockInfo info = new AlarmManager.AlarmClockInfo(triggerTime, null);
        if (alarmMgr != null) alarmMgr.setAlarmClock(info, alarmIntent);
    }

    /**
     * Re-arms the next tick first, then updates with the method that fits the OS version; the
     * state update goes through mInstance.
     */
    public static void updateAlarm4Doze(Context ctx) {
        if (!mIsDozeDisabled) return;

        registerAlarm4Doze(ctx);
        // OSによって更新方法を変える
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            mInstance.updateCellStatModern(ctx);
        } else {
            TelephonyManager telephonyManager = (TelephonyManager)
                    ctx.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                // Below Android 10 getAllCellInfo returns the cached list synchronously.
                mInstance.updateCellStat(telephonyManager.getAllCellInfo());
            }
        }
    }

    public static void unregisterAlarm4Doze(Context ctx) {
        AlarmManager alarmMgr = (AlarmManager) ctx.getSystemService(ALARM_SERVICE);
        Intent intent = new Intent(ctx, MyAlarmReceiver.class);
        // Builds a PendingIntent that matches the registered one (same receiver and ALARM_ID) so
        // alarmMgr.cancel finds the set alarm.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(ctx, ALARM_ID, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        if (alarmMgr != null) {
            alarmMgr.cancel(alarmIntent);
        }
    }

    /**
     * Dual-SIM collections run one after another on mWaitExecutor, so a second call does not clear
     * mCellInfos while one is still waiting.
     */
    private synchronized void updateCellStatModern(Context ctx) {
        // Android10以降ではこちらから呼び出す
        Log.d("nowservice", "Update CellInfo Modern");

        TelephonyManager telephonyManager = (TelephonyManager)
                ctx.getSystemService(Context.TELEPHONY_SERVICE);
        // Without a TelephonyManager or SubscriptionManager nothing is updated and the widget
        // keeps its last state.
        if (telephonyManager == null) return;
        // SIM
        SubscriptionManager subscriptionManager = SubscriptionManager.from(ctx);
        if (subscriptionManager == null) return;

        // Maximum number of active subscriptions, for example 2 on a dual-SIM phone. Only exactly
        // 1 takes the single request; any other count, including 0, takes the wait path.
        int slotCount = subscriptionManager.getActiveSubscriptionInfoCountMax();
        if (slotCount == 1) {
            // Single SIMで実行
            TelephonyManager.CellInfoCallback callback = new TelephonyManager.CellInfoCallback() {
                @Override
                public void onCellInfo(List<CellInfo> cellInfos) {
                    updateCellStat(cellInfos);
                }
            };
            // The callback runs on the main executor, so updateCellStat runs on the main thread.
            telephonyManager.requestCellInfoUpdate(ctx.getMainExecutor(), callback);
        } else mWaitExecutor.execute(() -> {
            // synchronized covers only scheduling; the collection itself runs later on
            // mWaitExecutor, and clearing here starts each collection empty.
            mCellInfos.clear();
            // Dual SIMで実行
            for (int slotNo=0; slotNo<slotCount; slotNo++) {
                // An empty slot can return null and is skipped; a slot can hold more than one
                // subscription id.
                int[] idList = subscriptionManager.getSubscriptionIds(slotNo);
                if (idList != null) {
                    for (int i=0; i<idList.length; i++) {
                        // A manager bound to one subscription, so the request reports that
                        // subscription's cells.
                        TelephonyManager telephonyManager2 = telephonyManager.createForSubscriptionId(idList[i]);
                        CountDownLatch latch = new CountDownLatch(1);

                        TelephonyManager.CellInfoCallback callback = new TelephonyManager.CellInfoCallback() {
                            @Override
                            public void onCellInfo(List<CellInfo> cellInfos) {
                                mCellInfos.addAll(cellInfos);
                                latch.countDown();
                                Log.d("nowservice", "Get cellInfo for SIM");
                            }
                        };
                        // Each subscription gets a fresh latch and a wait of up to 5 seconds, so
                        // requests run one after another. The callback runs on mExecutor, not on
                        // the waiting thread, so it can count down while this thread waits. With
                        // two subscriptions this path can wait for up to 10 seconds.
                        telephonyManager2.requestCellInfoUpdate(mExecutor, callback);
                        try {
                            // A timeout is not treated as an error; the loop moves on to the next
                            // subscription.
                            latch.await(5L, TimeUnit.SECONDS);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    Log.d("nowservice", String.format("SIM%d was finished.", slotNo+1));
                }
            }
            // The LinkedHashSet drops entries that compare equal (the same cell reported for more
            // than one subscription) but keeps first-seen order. Order matters because
            // updateCellStat stops at the first isRakuten match. It runs on the main thread, and
            // only while watching, as the listener's calls do.
            List<CellInfo> cellInfos = new ArrayList<>(new LinkedHashSet<>(mCellInfos));
            // updateCellStat and its notification and Realm work run on the main looper, not on
            // the wait thread.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (mTelMgr != null) updateCellStat(cellInfos);
            });
        });
    }

    /**
     * Sorts the registered cells by priority. The first cell that passes isRakuten wins and ends
     * the scan. A cell that passes isPartnerCarrier sets CELL_TYPE_PARTNER and locks its CellInfo.
     * Any other valid code also sets CELL_TYPE_PARTNER but keeps its CellInfo only if no partner
     * cell came before. A null or all-unregistered list yields CELL_TYPE_NONE with a null
     * CellInfo.
     */
    private void updateCellStat(List<CellInfo> cellInfos) {
        int cellType = CELL_TYPE_NONE;
        CellInfo currentCellInfo = null;
        boolean isMainSIM = false;

        if (cellInfos != null) {
            // Example: registered cells [valid code X, partner P] set currentCellInfo to X, then P
            // replaces it; [P, X] keeps P because isMainSIM is already true. Both give
            // CELL_TYPE_PARTNER.
            for (int i=0; i<cellInfos.size(); i++) {
                CellInfo cellInfo = cellInfos.get(i);
                if (cellInfo.isRegistered()) {
                    if (NetStatNowService.isRakuten(cellInfo)) {
                        // 楽天キャリアは最優先
                        cellType = CELL_TYPE_RAKUTEN;
                        currentCellInfo = cellInfo;
                        break;
                    } else if (NetStatNowService.isPartnerCarrier(cellInfo)) {
                        // パートナーキャリアは2番目の優先順序
                        cellType = CELL_TYPE_PARTNER;
                        currentCellInfo = cellInfo;
                        isMainSIM = true;
                    } else if (NetStatNowService.isValidCode(cellInfo)) {
                        // パートナーキャリア以外の有効コードは3番目
                        cellType = CELL_TYPE_PARTNER;
                        if (!isMainSIM) {
                            // パートナーキャリアが登録されていなければ採用
                            currentCellInfo = cellInfo;
                        }
                    }
                }
            }
        }

        // 現在のアイコンへ変更
        Intent intentUpdate = new Intent(getApplicationContext(), NetStatNowWidget.class);
        intentUpdate.setAction(NetStatNowWidget.NETSTAT_UPDATE_ACTION);
        intentUpdate.putExtra(NetStatNowWidget.NETSTAT_UPDATE_DATA_CELLTYPE, cellType);
        // The broadcast goes out on every call, not only on changes, so the widget refreshes on
        // each update.
        sendBroadcast(intentUpdate);

        // 変更の場合，設定が通知するになっていれば通知する
        boolean doNotify = true;
        boolean storeStat = false;

        // Settings are read on each call, so changes to notification or storage take effect
        // without restarting the service.
        SharedPreferences settings = getSharedPreferences("Settings", MODE_PRIVATE);
        doNotify  = settings.getBoolean("NOTIFICATION_ENABLED", true);
        storeStat = settings.getBoolean("DATASTORE_ENABLED", false);

        // Notification and storage happen only when the type changes; repeated updates with the
        // same type only refresh the widget.
        if (mCellType != cellType) {
            if (doNotify) {
                NotificationManager notificationManager = (NotificationManager)
                        getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    // The new type's notification is posted before the other two ids are
                    // cancelled, so only one area notification stays visible.
                    notificationManager.notify(NOTIFICATION_ID_AREA + cellType, buildAreaNotification(cellType));
                    // 1つ前の通知がある場合はキャンセル
                    switch (cellType) {
                        case CELL_TYPE_RAKUTEN:
                            notificationManager.cancel(NOTIFICATION_ID_AREA+ CELL_TYPE_PARTNER);
                            notificationManager.cancel(NOTIFICATION_ID_AREA+ CELL_TYPE_NONE);
                            break;
                        case CELL_TYPE_PARTNER:
                            notificationManager.cancel(NOTIFICATION_ID_AREA+ CELL_TYPE_RAKUTEN);
                            notificationManager.cancel(NOTIFICATION_ID_AREA+ CELL_TYPE_NONE);
                            break;
                        default:
                            notificationManager.cancel(NOTIFICATION_ID_AREA+ CELL_TYPE_PARTNER);
                            notificationManager.cancel(NOTIFICATION_ID_AREA+ CELL_TYPE_RAKUTEN);
                            break;
                    }
                }
            }

            // currentCellInfo is null exactly when the type is CELL_TYPE_NONE, which is stored as
            // a Lost row.
            if (storeStat) {
                // ネット状況を履歴として保存する
                storeNetStatus(currentCellInfo);
            }
        }
        // Updated after the comparison so the next call compares against this result.
        mCellType = cellType;
        Log.d("nowservice", "updateCellStat: "+cellType);
    }

    /**
     * With a cell, this asks for fresh high-accuracy updates, stores one row at the first result
     * and then removes that callback. With no cell it uses the last known location and stores
     * nothing if that is null. A SecurityException, thrown without location permission, stores
     * nothing.
     */
    private void storeNetStatus(CellInfo cellInfo)
    {
        try {
            if (cellInfo != null) {
                mLocationProvider.requestLocationUpdates(mLocationRequest, new LocationCallback() {
                    @Override
                    public void onLocationResult(LocationResult locationResult) {
                        super.onLocationResult(locationResult);
                        Location location = locationResult.getLastLocation();

                        storeNetStatus(cellInfo, location.getLatitude(), location.getLongitude());
                        mLocationProvider.removeLocationUpdates(this);
                    }
                }, Looper.myLooper());
            } else {
                mLocationProvider.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        if (location != null) {
                            storeNetStatus(cellInfo, location.getLatitude(), location.getLongitude());
                        }
                    }
                });
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * The new key is the current max id plus one, or 0 for an empty table. The count includes the
     * new object, so with 1000 rows an insert makes 1001, which is over MAX_REALM_ITEMS, and the
     * smallest id is deleted to leave 1000.
     */
    private void storeNetStatus(CellInfo cellInfo, double lat, double lon)
    {
        if (mRealm == null) return;
        if (mRealm.isClosed()) return;

        mRealm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                Number maxId = realm.where(NetStatus.class).max("id");
                long newKey = (maxId == null) ? 0 : maxId.longValue() + 1;
                NetStatus logItem = realm.createObject(NetStatus.class, newKey);
                long nRecords = realm.where(NetStatus.class).count();
                if (nRecords > MAX_REALM_ITEMS) {
                    // cleanup
                    Number minId = realm.where(NetStatus.class).min("id");
                    if (minId != null) {
                        NetStatus status = realm.where(NetStatus.class).equalTo("id", minId.longValue()).findFirst();
                        if (status != null) status.deleteFromRealm();
                    }
                }
                logItem.setDate(new Date());
                if (cellInfo != null) {
                    logItem.setOperatorCode(NetStatNowService.getOperatorCode(cellInfo));
                    logItem.setOperatorName(NetStatNowService.getOperatorName(cellInfo));
                    logItem.setDbm(NetStatNowService.getDBm(cellInfo));
                    logItem.setBand(NetStatNowService.getBand(cellInfo));
                } else {
                    // Placeholder values for a lost signal: dBm and band use the same failure
                    // values that getDBm and getBand return.
                    logItem.setOperatorCode("-");
                    logItem.setOperatorName("Lost");
                    logItem.setDbm(Integer.MAX_VALUE);
                    logItem.setBand(-1);
                }
                logItem.setLatitude(lat);
                logItem.setLongitude(lon);
            }
        });
    }

    /**
     * Returns MCC+MNC as one string, or null for cell types other than LTE and NR. Before API 28,
     * MNC is padded to two digits: MCC 123 and MNC 4 give "12304". From API 28, LTE uses
     * getMobileNetworkOperator. NR, on API 29 and up only, joins the MCC and MNC strings.
     */
    public static String getOperatorCode(CellInfo cellInfo)
    {
        if (cellInfo == null) return null;

        String operator = null;
        if (cellInfo instanceof CellInfoLte) {
            CellIdentityLte identity = ((CellInfoLte) cellInfo).getCellIdentity();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                operator = String.format("%d%02d", identity.getMcc(), identity.getMnc());
            } else {
                operator = identity.getMobileNetworkOperator();
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && cellInfo instanceof CellInfoNr){
            CellIdentityNr identity = (CellIdentityNr)((CellInfoNr) cellInfo).getCellIdentity();
            operator = String.format("%s%s", identity.getMccString(), identity.getMncString());
        }
        return operator;
    }

    /**
     * Name lookup goes MainActivity.OPERATOR_NAME keyed by the operator code first, then the
     * cell's short alpha name (LTE from API 28, NR from API 29), then "UNKNOWN".
     */
    public static String getOperatorName(CellInfo cellInfo)
    {
        if (cellInfo == null) return null;

        String operator = null;
        CharSequence alpha = null;
        String operatorCode = getOperatorCode(cellInfo);
        if (cellInfo instanceof CellInfoLte) {
            CellIdentityLte identity = ((CellInfoLte) cellInfo).getCellIdentity();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                alpha = identity.getOperatorAlphaShort();
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && cellInfo instanceof CellInfoNr){
            CellIdentityNr identity = (CellIdentityNr) ((CellInfoNr) cellInfo).getCellIdentity();
            alpha = identity.getOperatorAlphaShort();
        }
        if (MainActivity.OPERATOR_NAME.get(operatorCode) != null) {
            operator = MainActivity.OPERATOR_NAME.get(operatorCode);
        } else if (alpha != null) {
            operator = alpha.toString();
        } else {
            operator = "UNKNOWN";
        }
        return operator;
    }

    /**
     * Integer.MAX_VALUE marks no reading: a null cell, a type other than LTE or NR, or NR below
     * API 29.
     */
    public static int getDBm(CellInfo cellInfo)
    {
        if (cellInfo == null) return Integer.MAX_VALUE;

        int dbm = Integer.MAX_VALUE;
        if (cellInfo instanceof CellInfoLte) {
            CellSignalStrengthLte cellSignalStrengthLte = ((CellInfoLte)cellInfo).getCellSignalStrength();
            dbm = cellSignalStrengthLte.getDbm();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && cellInfo instanceof CellInfoNr) {
            CellSignalStrengthNr cellSignalStrengthNr = (CellSignalStrengthNr)((CellInfoNr) cellInfo).getCellSignalStrength();
            dbm = cellSignalStrengthNr.getDbm();
        }
        return dbm;
    }

    public static int getBand(CellInfo cellInfo) {
        // 取得失敗時は -1 で返す
        int band = -1;
        if (cellInfo == null) return band;

        if (cellInfo instanceof CellInfoLte) {
            CellIdentityLte cellIdentityLte = ((CellInfoLte)cellInfo).getCellIdentity();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Integer.MAX_VALUE is the platform's value for an unavailable EARFCN, so it
                // leaves the band at -1.
                int earfcn = cellIdentityLte.getEarfcn();
                if (earfcn != Integer.MAX_VALUE) {
                    int nvalue;
                    // nvalue ends at the first index whose MainActivity.NoffsDL entry is greater
                    // than earfcn, and that index is the band; 0 if earfcn is below the first
                    // entry.
                    for (nvalue = 0; nvalue < MainActivity.NoffsDL.length; nvalue++) {
                        if (earfcn < MainActivity.NoffsDL[nvalue]) break;
                    }
                    // No entry exceeds earfcn, so the loop ran off the end and the band is set to
                    // 85.
                    if (nvalue == MainActivity.NoffsDL.length) {
                        nvalue = 85;
                    }
                    band = nvalue;
                }
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && cellInfo instanceof CellInfoNr) {
            // NRのバンドは取得しない
        }
        return band;
    }

    /**
     * A cell without an operator code is never counted as a match; otherwise the check is
     * delegated to MainActivity by code.
     */
    public static boolean isRakuten(CellInfo cellInfo) {
        String operator = getOperatorCode(cellInfo);
        if (operator == null) return false;
        return MainActivity.isRakuten(operator);
    }

    public static boolean isPartnerCarrier(CellInfo cellInfo) {
        String operator = getOperatorCode(cellInfo);
        if (operator == null) return false;
        return MainActivity.isPartnerCarrier(operator);
    }

    public static boolean isValidCode(CellInfo cellInfo) {
        String operator = getOperatorCode(cellInfo);
        // True for any non-null operator code except the literal "000000".
        return operator != null && !operator.equals("000000");
    }

    /**
     * Records the fix and releases the latch that getFusedLocation waits on.
     */
    private void onNewLocation(Location location) {
        mLocation = location;
        mCountDownLatch.countDown();
    }

    /**
     * Registers the shared callback, waits up to five seconds on a fresh latch, removes the
     * callback and returns mLocation. That may still hold an earlier fix, or null, if none arrived
     * during the wait.
     */
    private Location getFusedLocation()
    {
        try {
            mLocationProvider.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper());
        } catch (SecurityException e) {
            e.printStackTrace();
        }

        mCountDownLatch = new CountDownLatch(1);
        try {
            mCountDownLatch.await(5L, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        mLocationProvider.removeLocationUpdates(mLocationCallback);
        return mLocation;
    }


    /**
     * Inner class so it can use mTelMgr and the update methods. From Android 10 each signal change
     * starts an asynchronous refresh; below that it reads the cached cell list directly.
     */
    public class MyPhoneStateListener extends PhoneStateListener {
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            Log.d("nowservice", "onSignalInfoChanged was called.");
            super.onSignalStrengthsChanged(signalStrength);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                updateCellStatModern(getApplicationContext());
            } else {
                updateCellStat(mTelMgr.getAllCellInfo());
            }
        }
    }
}
