/*
 * Shows the mobile cell the phone is registered on (operator code and name, service area, LTE band
 * and frequencies, cell identifiers and signal values) and lets the user start or stop
 * NetStatNowService, change stored settings and return a result to an app widget. Cell data comes
 * from onResume, pull-to-refresh, the SIM menu item or PhoneStateListener callbacks. It flows
 * through updateAllData and updateCellInfo, which uses per-subscription callbacks on API 29+ and
 * getAllCellInfo below that, then into updateCellStatus and on to showCellStat and its view
 * helpers. updateCellStatus keeps mCellCount and mCellType up to date, and the saved CELL_INDEX
 * preference picks which registered cell is drawn. mIsRunning records whether the service is up
 * and mTelMgr whether the listener is attached; startCellInfoWatching and stopCellInfoWatching
 * keep the two in step, and the widget is sent CELL_TYPE_M whenever watching stops or the service
 * is found not running.
 */
package com.zenneno.ktc.netchecknow;

import android.Manifest;
import android.app.ActivityManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityNr;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.beardedhen.androidbootstrap.AwesomeTextView;
import com.beardedhen.androidbootstrap.BootstrapButton;
import com.beardedhen.androidbootstrap.BootstrapLabel;
import com.beardedhen.androidbootstrap.api.defaults.DefaultBootstrapBrand;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.evvebex.gauges.gr004.GR004;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class MainActivity extends AppCompatActivity {

    /**
     * Request code passed by getPermission; onRequestPermissionsResult ignores any result that
     * carries a different code.
     */
    public static final int REQUEST_CODE = 1;

    /**
     * Built in code by loadAdBanner rather than inflated from the layout, so onCreate must call
     * loadAdBanner before it changes this view's visibility.
     */
    private AdView mAdView;

    /**
     * Stays INVALID_APPWIDGET_ID unless the launch extras carry the widget-id key; onBackPressed
     * returns it with RESULT_OK only when it holds a real id.
     */
    private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    /**
     * Mirrors whether the service is believed to be running. isServiceRunning and the two watching
     * methods write it, and updateSrvRunningLabel reads it to pick the status text.
     */
    private boolean mIsRunning = false;
    /**
     * Cell classification from the last updateCellStatus, as a NetStatNowWidget CELL_TYPE_* value.
     * The start button forwards it to the service as the CELL_TYPE extra, so it is still 0 if
     * pressed before any cell update has run.
     */
    private int mCellType = 0;
    /**
     * Count of registered cells in the last update; the SIM-switch menu item is shown only when
     * this is 2 or more.
     */
    private int mCellCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // The completion listener is empty, so the banner request below is issued without waiting
        // for initialization to finish.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        // Must run before the extras check below, which sets mAdView's visibility and would
        // otherwise dereference a null field.
        loadAdBanner();

        // Realm.init has to run before a configuration is built. allowWritesOnUiThread lets writes
        // through this default configuration run on the main thread instead of being refused.
        Realm.init(this);
        RealmConfiguration config = new RealmConfiguration.Builder().allowWritesOnUiThread(true).build();
        Realm.setDefaultConfiguration(config);

        // close button.
        BootstrapButton btnClose = findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Any non-null extras bundle puts the screen in widget mode, with the close button shown
        // and the banner hidden. mAppWidgetId stays invalid if the bundle has no widget-id key.
        Bundle intentBundle = getIntent().getExtras();
        if (intentBundle != null) {
            mAppWidgetId = intentBundle.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);

            btnClose.setVisibility(View.VISIBLE);
            mAdView.setVisibility(View.INVISIBLE);
        } else {
            btnClose.setVisibility(View.INVISIBLE);
            mAdView.setVisibility(View.VISIBLE);
        }

        // start service button.
        BootstrapButton btnStartService = findViewById(R.id.btnStartService);
        btnStartService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Log.d("nowActivity", "Start service clicked");

                // Runs before the service starts; on the very first press it only records that the
                // first press happened and shows nothing.
                showServiceEnabledInfoDialog();

                // mCellType is read at click time, so the service gets the classification from the
                // most recent cell update.
                Intent intent = new Intent(getApplication(), NetStatNowService.class);
                intent.putExtra("CELL_TYPE", mCellType);
                intent.putExtra("ENABLE_NOTIFICATION", true);
                // From API 26 a service started this way must use startForegroundService, which
                // obliges the service to enter the foreground soon after starting.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(intent);
                } else {
                    startService(intent);
                }

                // Attaching the listener here lets the screen follow cell changes right away
                // rather than waiting for the next onResume.
                startCellInfoWatching();
            }
        });

        // stop service button.
        BootstrapButton btnStopService = findViewById(R.id.btnStopService);
        btnStopService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Log.d("nowActivity", "Stop service clicked");

                Intent intent = new Intent(getApplication(), NetStatNowService.class);
                stopService(intent);

                // The no-argument form also sends CELL_TYPE_M to the widget and redraws the status
                // label.
                stopCellInfoWatching();
            }
        });

        // notification checkbox.
        final SharedPreferences preferences = getSharedPreferences("Settings", MODE_PRIVATE);

        // Defaults apply when a key has never been written: notifications on, doze opt-out off.
        // The two checkboxes start from these stored values.
        boolean enNotifyChecked = preferences.getBoolean("NOTIFICATION_ENABLED", true);
        boolean enDozeDisable = preferences.getBoolean("DOZE_DISABLED", false);

        final CheckBox chkNotifyEnabled = findViewById(R.id.chkNotifyEnabled);
        chkNotifyEnabled.setChecked(enNotifyChecked);
        chkNotifyEnabled.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean check = chkNotifyEnabled.isChecked();

                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("NOTIFICATION_ENABLED", check);
                // commit writes synchronously, so the new value is on disk before the click
                // handler returns.
                editor.commit();
            }
        });

        final CheckBox chkDozeDisabled = findViewById(R.id.chkDozeDisabled);
        chkDozeDisabled.setChecked(enDozeDisable);
        chkDozeDisabled.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean check = chkDozeDisabled.isChecked();

                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("DOZE_DISABLED", check);
                editor.commit();

                // The explanation dialog appears only when the box is turned on; unchecking just
                // stores false.
                if (check) {
                    showDozeInfoDialog();
                }
            }
        });

        // pull down to refresh.
        final SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.swiperefresh);
        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        Log.d("nowActivity", "onRefresh called from SwipeRefreshLayout");
                        // The spinner is cleared straight after this call. On the API 29+
                        // multi-SIM path the data is gathered by a background task, so the view
                        // can still change after the spinner has stopped.
                        updateAllData(getApplicationContext());
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }
        );

        Log.d("nowActivity", "Created");
    }

    /**
     * Adds a code-built banner at the bottom centre of the main container and sizes it as an
     * anchored adaptive banner for the current screen width. The swipe layout then gets bottom
     * padding equal to the banner height so its last rows are not covered.
     */
    private void loadAdBanner() {

        mAdView = new AdView(this);
        mAdView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

        RelativeLayout layout = findViewById(R.id.maincontainer);

        // Add the adView to it
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layout.addView(mAdView, params);

        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        float adWidthPixels = outMetrics.widthPixels;
        // Width in dp is pixels divided by density, truncated by the int cast. For example, 1080
        // px at density 2.75 is 392.7 dp, which becomes 392.
        int adWidth = (int) (adWidthPixels / density);

        AdSize adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(MainActivity.this, adWidth);
        mAdView.setAdSize(adSize);

        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        SwipeRefreshLayout sr = findViewById(R.id.swiperefresh);
        sr.setPadding(0, 0, 0, adSize.getHeightInPixels(this));
    }

    /**
     * When two or more cells are registered, picks the SIM icon from the saved cell index: index 0
     * and 1 get page icons, and anything else gets the neutral one. updateCellStatus calls
     * invalidateOptionsMenu after each update, which rebuilds the menu so the icon follows the
     * index.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        MenuItem menuChangeSim = menu.findItem(R.id.change_sim);
        if (mCellCount > 1) {
            switch (getCellIndex()) {
                case 0: menuChangeSim.setIcon(R.drawable.ic_page_1_w);
                    break;

                case 1: menuChangeSim.setIcon(R.drawable.ic_page_2_w);
                    break;

                default: menuChangeSim.setIcon(R.drawable.ic_page_none_w);
                    break;
            }
        }

        return true;
    }

    /**
     * Runs on every menu rebuild and hides the SIM-switch item for zero or one registered cell, so
     * its visibility always tracks mCellCount.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem menuChangeSim = menu.findItem(R.id.change_sim);
        if (mCellCount < 2) {
            menuChangeSim.setVisible(false);
        } else {
            menuChangeSim.setVisible(true);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.change_sim: {
                changeSim();
                return true;
            }

            case R.id.show_netstat_list: {
                startNetStatHistoryActivity();
                return true;
            }

            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    /**
     * Without fine location permission the method returns after showing the explanation dialog,
     * whose only button requests the permission, so no cell update happens on that resume. A
     * missing or disabled network location provider only adds a dialog, and the update at the end
     * still runs.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Check location permission.
        if (ActivityCompat.checkSelfPermission(
                this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.lbl_dialog_title)
                    .setMessage(getString(R.string.lbl_dialog_msg1) + "\n\n" + getString(R.string.lbl_dialog_msg2))
                    .setPositiveButton(R.string.lbl_dialog_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getPermission();
                        }
                    })
                    .show();

            return;
        }

        // Check network location provider.
        LocationManager locMgr = (LocationManager)getSystemService(LOCATION_SERVICE);
        // A null LocationManager is handled the same way as a disabled network provider.
        if (locMgr == null || !locMgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.lbl_dialog_title)
                    .setMessage(getString(R.string.lbl_dialog_msg3) + "\n\n" + getString(R.string.lbl_dialog_msg4))
                    .setPositiveButton(R.string.lbl_dialog_btn_location, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(intent);
                        }
                    })
                    .setNegativeButton(R.string.lbl_dialog_btn_panda, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The negative button opens another app's listing, with the intent
                            // pinned to the store app package so that no other handler takes it.
                            final String PACKAGE_PANDA = "com.zenneno.ktc.pandachecknow";

                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + PACKAGE_PANDA));
                            intent.setPackage("com.android.vending");
                            startActivity(intent);
                        }
                    })
                    .show();
        }

        updateAllData(this);
    }


    /**
     * Reads cells once, then re-attaches the listener only if the service is found running. The
     * isServiceRunning call also updates mIsRunning and, when the service is down, sends
     * CELL_TYPE_M to the widget.
     */
    private void updateAllData(Context context) {
        Log.d("nowActivity", "updateAllData >");

        updateCellInfo(context);

        if (isServiceRunning()) {
            startCellInfoWatching();
        }

        Log.d("nowActivity", "updateAllData <");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onResume attaches the listener again while the service runs.
        stopCellInfoWatching(false);
    }

    /**
     * In widget mode the widget id is handed back with RESULT_OK; otherwise the activity finishes
     * with its default canceled result. The id is cleared before finishing.
     */
    @Override
    public void onBackPressed() {
        if (mAppWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            Intent intent = new Intent();
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
            setResult(RESULT_OK, intent);
        }

        mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
        finish();
    }


    /**
     * Asks only for ACCESS_FINE_LOCATION; the answer comes back in onRequestPermissionsResult
     * under REQUEST_CODE.
     */
    public void getPermission() {
        ActivityCompat.requestPermissions(
                this,
                new String[]{ Manifest.permission.ACCESS_FINE_LOCATION },
                REQUEST_CODE);
    }

    /**
     * A grant refreshes the cell view once but does not attach the listener. A denial, or an empty
     * result array when the request was cancelled, closes the activity and removes its task.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                updateCellInfo(this);
            } else {
                finishAndRemoveTask();
            }
        }
    }


    /**
     * mTelMgr doubles as the "listener attached" flag. Registration happens only while it is null,
     * so the repeated calls from updateAllData on each resume do not register the listener twice.
     * If no TelephonyManager is available, mIsRunning goes back to false and the label shows not
     * running.
     */
    private void startCellInfoWatching() {
        mIsRunning = true;

        if (mTelMgr == null) {
            mTelMgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

            if (mTelMgr != null) {
                // Both cell-list and signal-strength changes trigger a full updateCellInfo
                // re-read.
                int events = PhoneStateListener.LISTEN_CELL_INFO |
                        PhoneStateListener.LISTEN_SIGNAL_STRENGTHS;
                mTelMgr.listen(mTelListener, events);
            } else {
                mIsRunning = false;
            }
        }

        updateSrvRunningLabel();
    }

    private void stopCellInfoWatching() {
        stopCellInfoWatching(true);
    }

    /**
     * With flag false, as from onPause, the method only detaches the listener and clears
     * mIsRunning, leaving the widget and label alone because the service itself may still run.
     * With flag true it also sends CELL_TYPE_M to the widget and redraws the label.
     */
    private void stopCellInfoWatching(boolean flag) {

        if (mTelMgr != null) {
            mTelMgr.listen(mTelListener, PhoneStateListener.LISTEN_NONE);
            // Clearing the reference lets the next startCellInfoWatching call register again.
            mTelMgr = null;
        }

        mIsRunning = false;

        if (flag) {
            sendCellType2Widget(NetStatNowWidget.CELL_TYPE_M);
            updateSrvRunningLabel();
        }
    }

    /**
     * Whether the service is running or not.
     * @return Return true if the service is running.
     */
    private boolean isServiceRunning() {
        // Scans running services for NetStatNowService by class name. From API 26
        // getRunningServices reports only the caller's own services, which is all this check
        // needs.
        boolean flag = false;

        ActivityManager manager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)){
            if (service.service.getClassName().equals(NetStatNowService.class.getName())) {
                flag = true;
                break;
            }
        }

        Log.d("nowActivity", "Service is - " + flag);

        // Side effects: mIsRunning is overwritten with the result, and a not-running result pushes
        // CELL_TYPE_M to the widget, so every updateAllData with the service stopped sends it
        // again.
        mIsRunning = flag;
        if (!flag) {
            sendCellType2Widget(NetStatNowWidget.CELL_TYPE_M);
        }

        return flag;
    }


    /**
     * Non-null only while the listener is registered; startCellInfoWatching and
     * stopCellInfoWatching set and clear it.
     */
    private TelephonyManager mTelMgr = null;
    /**
     * Filled by per-subscription callbacks on mExecutor's thread, then cleared and copied on
     * mWaitExecutor's thread; a copy-on-write list lets both threads use it without extra locking.
     */
    private List<CellInfo> mCellInfos = new CopyOnWriteArrayList<>();
    /**
     * Both callbacks ignore the values they receive and re-query through updateCellInfo, so each
     * notification costs one fresh cell read.
     */
    private PhoneStateListener mTelListener = new PhoneStateListener() {

        @Override
        public void onCellInfoChanged(List<CellInfo> cellInfo){
            Log.d("nowActivity", "onCellInfoChanged was called.");
            super.onCellInfoChanged(cellInfo);

            updateCellInfo(getApplicationContext());
        }

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            Log.d("nowActivity", "onSignalInfoChanged was called.");
            super.onSignalStrengthsChanged(signalStrength);

            updateCellInfo(getApplicationContext());
        }
    };


    /**
     * Splits at API 29, where requestCellInfoUpdate and SubscriptionManager.getSubscriptionIds,
     * both used by the modern path, first appear.
     */
    private void updateCellInfo(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            updateCellInfoModern(context);
        } else {
            updateCellInfoLegacy(context);
        }
    }

    /**
     * Update the cell information.
     */
    private void updateCellInfoModern(Context context) {
        // When the maximum subscription count is exactly 1, cells come from one asynchronous
        // request whose callback runs on the main executor. For any other count, including 0, a
        // task on mWaitExecutor gathers cells for each slot's subscriptions in turn, removes
        // duplicates and posts the result to the UI thread. With a count of 0 it posts an empty
        // list, which updateCellStatus shows as no cell.
        Log.d("nowActivity", "Update CellInfo Modern");

        TelephonyManager telMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telMgr == null) {
            return;
        }

        SubscriptionManager subMgr = SubscriptionManager.from(context);
        if (subMgr == null) {
            return;
        }

        int countMax = subMgr.getActiveSubscriptionInfoCountMax();
        if (countMax == 1) {

            final TelephonyManager.CellInfoCallback callback = new TelephonyManager.CellInfoCallback() {
                @Override
                public void onCellInfo(List<CellInfo> cellInfo) {
                    updateCellStatus(cellInfo);
                }
            };
            telMgr.requestCellInfoUpdate(context.getMainExecutor(), callback);

        } else mWaitExecutor.execute(() -> {
            // Each collection starts from empty. Tasks run one at a time on a single thread, so
            // one run cannot clear another run's results partway through.
            mCellInfos.clear();

            for (int i = 0; i < countMax; i++) {
                // Get subscription ID.
                int[] subscriptionIds = subMgr.getSubscriptionIds(i);
                // A slot with no subscription is skipped without waiting.
                if (subscriptionIds == null) {
                    continue;
                }

                for (int j = 0; j < subscriptionIds.length; j++) {
                    // For a SIM per TM.
                    TelephonyManager forSimTm = telMgr.createForSubscriptionId(subscriptionIds[j]);
                    final CountDownLatch latch = new CountDownLatch(1);

                    final TelephonyManager.CellInfoCallback callback = new TelephonyManager.CellInfoCallback() {
                        @Override
                        public void onCellInfo(List<CellInfo> cellInfo) {
                            // Runs on mExecutor, a different thread from the waiting task, so the
                            // await below can block without stalling this callback.
                            mCellInfos.addAll(cellInfo);
                            latch.countDown();

                            Log.d("nowActivity", "Get cellInfo for SIM");
                        }
                    };

                    // One latch per subscription: mWaitExecutor waits up to 5 seconds for that
                    // SIM's callback on mExecutor before asking the next one. A timeout just moves
                    // on with whatever has been collected so far.
                    forSimTm.requestCellInfoUpdate(mExecutor, callback);
                    try {
                        // Worst case per run is 5 seconds per subscription: two SIMs that never
                        // answer delay the screen update by about 10 seconds.
                        latch.await(5, TimeUnit.SECONDS);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }

                Log.d("nowActivity", String.format("SIM%d was finished.", i + 1));
            }

            // Remove duplicated items.
            List<CellInfo> listInfo = new ArrayList<>(new LinkedHashSet<>(mCellInfos));
            // LinkedHashSet drops entries equal under CellInfo.equals while keeping first-seen
            // order, so a cell reported for both subscriptions appears once and registered
            // positions stay stable. The result goes to the UI thread because updateCellStatus
            // writes to views.
            runOnUiThread(() -> updateCellStatus(listInfo));
        });
    }
    /**
     * Static single-thread executors are shared by every instance of this activity; mExecutor only
     * carries the per-subscription callbacks.
     */
    private static ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    // Collects the dual-SIM cells off the main thread, one update at a time.
    private static ExecutorService mWaitExecutor = Executors.newSingleThreadExecutor();

    /**
     * Update the cell information.
     */
    private void updateCellInfoLegacy(Context context) {
        // Below API 29 the list is read synchronously on the caller's thread; getAllCellInfo can
        // return null, and updateCellStatus shows that as no cell.
        Log.d("nowActivity", "Update CellInfo Legacy");

        TelephonyManager telMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telMgr == null) {
            return;
        }

        List<CellInfo> listCellInfo = telMgr.getAllCellInfo();
        updateCellStatus(listCellInfo);
    }

    /**
     * Update the cell information finally.
     */
    private void updateCellStatus(List<CellInfo> cellInfo) {

        // Only registered cells count, and listIndex maps display position to position in
        // cellInfo. For [unregistered, registered LTE, registered NR] it is [1, 2], mCellCount
        // becomes 2, and a saved index of 1 shows cellInfo[2].
        ArrayList<Integer> listIndex = new ArrayList<>();
        boolean flagRakutenFound = false;

        if (cellInfo != null) {
            for (int i = 0; i < cellInfo.size(); i++) {
                CellInfo elem = cellInfo.get(i);
                if (elem.isRegistered()) {
                    listIndex.add(i);

                    // If any one registered cell passes NetStatNowService's check, the whole
                    // update becomes CELL_TYPE_R, even when the cell shown is a different one;
                    // otherwise registered cells give CELL_TYPE_A.
                    if (NetStatNowService.isRakuten(elem)) {
                        flagRakutenFound = true;
                    }
                }
            }

            mCellCount = listIndex.size();

            if (listIndex.size() > 0) {
                if (flagRakutenFound) {
                    mCellType = NetStatNowWidget.CELL_TYPE_R;
                } else {
                    mCellType = NetStatNowWidget.CELL_TYPE_A;
                }

                // A saved index past the end wraps to 0. When changeSim raises it from 1 to 2 with
                // two cells, this sets it back to 0, so the menu cycles 0, 1, 0.
                if (getCellIndex() >= mCellCount) {
                    setCellIndex(0);
                }

                showCellStat(cellInfo.get(listIndex.get(getCellIndex())));

                invalidateOptionsMenu();

                return;
            }
        }

        // A null list or no registered cells gives count 0 and type N, and showCellStat(null)
        // fills every field with placeholders.
        mCellCount = 0;
        mCellType = NetStatNowWidget.CELL_TYPE_N;
        showCellStat(null);

        invalidateOptionsMenu();
    }

    /**
     * Reads the operator code, an optional short name and the technology from a single CellInfo;
     * only LTE and NR cells also supply identity and strength objects. GSM and WCDMA leave those
     * null, so the LTE helpers print dashes for such cells. A null cellInfo matches no branch and
     * is shown as unknown.
     */
    private void showCellStat(CellInfo cellInfo) {

        String operatorName = null;
        String operatorAlphaName = null;
        int networkType = NETWORK_TYPE_UNKNOWN;
        CellIdentityLte identityLTE = null;
        CellSignalStrengthLte strengthLTE = null;
        CellIdentityNr identityNR = null;
        CellSignalStrengthNr strengthNR = null;

        //-- Parse cell info.
        if (cellInfo instanceof CellInfoLte) {
            networkType = NETWORK_TYPE_LTE;

            CellInfoLte lte = (CellInfoLte) cellInfo;
            identityLTE = lte.getCellIdentity();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // From API 28 the code comes as a string from the cell; earlier releases rebuild
                // it from the integer MCC and MNC.
                operatorName = identityLTE.getMobileNetworkOperator();

                if (identityLTE.getOperatorAlphaShort() != null) {
                    String alphaShort = (String) identityLTE.getOperatorAlphaShort();
                    if (alphaShort.length() > 0) {
                        // The cell's own short name takes priority over the OPERATOR_NAME table in
                        // showCellOperator; an empty name counts as absent.
                        operatorAlphaName = "{fa_signal} " + alphaShort;
                    }
                }
            } else {
                // %02d pads a one-digit MNC: MCC 440 with MNC 5 gives "44005", and MNC 10 gives
                // "44010".
                operatorName = String.format("%d%02d",
                        identityLTE.getMcc(),
                        identityLTE.getMnc());
            }

            strengthLTE = lte.getCellSignalStrength();
        }

        else if (cellInfo instanceof CellInfoWcdma) {
            networkType = NETWORK_TYPE_WCDMA;

            CellIdentityWcdma idWcdma = ((CellInfoWcdma)cellInfo).getCellIdentity();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                operatorName = idWcdma.getMobileNetworkOperator();

                if (idWcdma.getOperatorAlphaShort() != null) {
                    String alphaShort = (String) idWcdma.getOperatorAlphaShort();
                    if (alphaShort.length() > 0) {
                        operatorAlphaName = "{fa_signal} " + alphaShort;
                    }
                }
            } else {
                operatorName = String.format("%d%02d",
                        idWcdma.getMcc(),
                        idWcdma.getMnc());
            }
        }

        else if (cellInfo instanceof CellInfoGsm) {
            networkType = NETWORK_TYPE_GSM;
            CellIdentityGsm idGsm = ((CellInfoGsm)cellInfo).getCellIdentity();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                operatorName = idGsm.getMobileNetworkOperator();

                if (idGsm.getOperatorAlphaShort() != null) {
                    String alphaShort = (String) idGsm.getOperatorAlphaShort();
                    if (alphaShort.length() > 0) {
                        operatorAlphaName = "{fa_signal} " + alphaShort;
                    }
                }
            } else {
                operatorName = String.format("%d%02d",
                        idGsm.getMcc(),
                        idGsm.getMnc());
            }
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                cellInfo instanceof CellInfoNr) {
            // Reached only on API 29+, where CellInfoNr exists. The MCC and MNC strings are joined
            // directly, so "440" and "10" give "44010".
            networkType = NETWORK_TYPE_NR;

            CellInfoNr nr = (CellInfoNr) cellInfo;
            identityNR = (CellIdentityNr) nr.getCellIdentity();
            operatorName = identityNR.getMccString() + identityNR.getMncString();

            if (identityNR.getOperatorAlphaShort() != null) {
                String alphaShort = (String) identityNR.getOperatorAlphaShort();
                if (alphaShort.length() > 0) {
                    operatorAlphaName = "{fa_signal} " + alphaShort;
                }
            }

            strengthNR = (CellSignalStrengthNr)nr.getCellSignalStrength();
        }

        else {
            networkType = NETWORK_TYPE_UNKNOWN;
        }

        //-- Show it to user interface.
        showCellOperator(operatorName, operatorAlphaName, networkType);
        // Signal helpers must run before identity helpers. showSigInfo* writes the ASU and timing
        // lines into txtSigInfoVal2, and showCellIdentify* then reads that text back and appends
        // the ARFCN as the third line.
        if (networkType == NETWORK_TYPE_NR) {
            showSigInfoNR(strengthNR);
            showCellIdentifyNR(identityNR);
        } else {
            showSigInfoLTE(strengthLTE);
            showCellIdentifyLTE(identityLTE);
        }

        // Redrawn on every cell update so the label keeps following mIsRunning.
        updateSrvRunningLabel();

        showVersionInfo();

        adjustTextSize();
    }

    /**
     * operator is the MCC+MNC string and operatorName an optional markdown short name; unknown
     * codes get a danger-styled placeholder. For known codes the area label is chosen in this
     * order: the first carrier check, then partner codes, then any prefix other than 440 or 441,
     * and otherwise "other". GSM and WCDMA then overwrite that label with a generation tag,
     * whatever the operator.
     */
    private void showCellOperator(String operator, String operatorName, int networkType) {
        TextView txtOperatorID = findViewById(R.id.txtMMCMNCVal);
        AwesomeTextView txtOperatorName = findViewById(R.id.txtOperator);
        BootstrapLabel txtOperatorState = findViewById(R.id.txtOperatorState);

        // Only null or exactly "000000" counts as no operator; any other string goes on to the
        // lookup and area checks.
        if (operator == null || operator.equals("000000")) {
            txtOperatorID.setText("?????");

            txtOperatorName.setMarkdownText("{fa_exclamation_triangle} UNKNOWN");
            txtOperatorName.setBootstrapBrand(DefaultBootstrapBrand.DANGER);

            txtOperatorState.setText(R.string.lbl_area_n);
            txtOperatorState.setBootstrapBrand(DefaultBootstrapBrand.REGULAR);

        } else {
            txtOperatorID.setText(operator);

            if (operatorName == null) {
                // The table is consulted only when the cell gave no name. A code missing from
                // OPERATOR_NAME shows UNKNOWN but keeps the primary style, since the code itself
                // was present.
                operatorName = OPERATOR_NAME.get(operator);
                if (operatorName != null) {
                    operatorName = "{fa_signal} " + operatorName;
                } else {
                    operatorName = "{fa_exclamation_triangle} UNKNOWN";
                }
            }
            txtOperatorName.setMarkdownText(operatorName);
            txtOperatorName.setBootstrapBrand(DefaultBootstrapBrand.PRIMARY);

            // Example: "44050" fails the first check but is a partner code, so the label becomes
            // lbl_area_a with warning style.
            if (isRakuten(operator)) {
                txtOperatorState.setText(R.string.lbl_area_r);
                txtOperatorState.setBootstrapBrand(DefaultBootstrapBrand.SUCCESS);

            } else if (isPartnerCarrier(operator)) {
                txtOperatorState.setText(R.string.lbl_area_a);
                txtOperatorState.setBootstrapBrand(DefaultBootstrapBrand.WARNING);

            } else if (isInternationalCarrier(operator)) {
                txtOperatorState.setText(R.string.lbl_area_i);
                txtOperatorState.setBootstrapBrand(DefaultBootstrapBrand.INFO);

            } else {
                txtOperatorState.setText(R.string.lbl_area_o);
                txtOperatorState.setBootstrapBrand(DefaultBootstrapBrand.REGULAR);

            }
        }

        switch (networkType) {
            case NETWORK_TYPE_GSM:
                txtOperatorState.setText("GSM (2G)");
                txtOperatorState.setBootstrapBrand(DefaultBootstrapBrand.DANGER);
                break;

            case NETWORK_TYPE_WCDMA:
                txtOperatorState.setText("W-CDMA (3G)");
                txtOperatorState.setBootstrapBrand(DefaultBootstrapBrand.DANGER);
                break;

            default:
                break;
        }
    }

    /**
     * Fills six detail lines: TAC, CI, PCI, the eNB-cell split, downlink MHz and uplink MHz; with
     * no identity every line is a dash. The band label needs an EARFCN, so below API 24 it stays
     * "-".
     */
    private void showCellIdentifyLTE(CellIdentityLte identityLTE) {
        TextView txtBandVal = findViewById(R.id.txtBandVal);
        TextView txtCellInfoVal = findViewById(R.id.txtCellInfoVal);
        TextView txtSigInfoVal2 = findViewById(R.id.txtSigInfoVal2);

        // Starts from the ASU and timing lines that showSigInfoLTE has just written; the EARFCN or
        // a dash is added as the third line.
        String txtSigInfoValTmp = String.valueOf(txtSigInfoVal2.getText());

        String txtBand = "-";
        String txtDetail = "-\n-\n-\n-\n-\n-";

        if (identityLTE != null) {
            txtDetail = identityLTE.getTac() + "\n";
            txtDetail += identityLTE.getCi() + "\n";
            txtDetail += identityLTE.getPci() + "\n";

            // CI is Integer.MAX_VALUE when unavailable. Otherwise the bits above the low 8 give
            // the eNB and the low 8 bits the local cell: CI 25601 gives "100-1", since 100 × 256 +
            // 1 = 25601.
            if (identityLTE.getCi() != Integer.MAX_VALUE) {
                int eNodeBId = identityLTE.getCi() >> 8;
                int cellId = identityLTE.getCi() & 0x00FF;
                txtDetail += String.format("%d-%d\n", eNodeBId, cellId);
            } else {
                txtDetail += "-\n";
            }

            int earfcn = Integer.MAX_VALUE;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Example: EARFCN 1500 falls in band 3 (1200 to 1949), so downlink is 1805.0 +
                // (1500 − 1200) × 0.1 = 1835.0 MHz and uplink is 1710.0 + 30.0 = 1740.0 MHz. An
                // EARFCN of Integer.MAX_VALUE makes both helpers return -1.
                earfcn = identityLTE.getEarfcn();
                double freqDL = getFrequencyDL(earfcn);
                double freqUL = getFrequencyUL(earfcn);
                txtDetail += freqDL + " MHz\n";
                txtDetail += freqUL + " MHz";
                txtSigInfoValTmp  += earfcn;
            } else {
                txtDetail += "- MHz\n";
                txtDetail += "- MHz";
                txtSigInfoValTmp += "-";
            }

            if (earfcn != Integer.MAX_VALUE) {
                int band = getBand(earfcn);
                // Band 0 or -1 gets no label; band 3 yields "3 (1800MHz)" from FBAND[2].
                if (band > 0) {
                    int bandFreq = getFrequencyBand(band);
                    txtBand = String.format("%d (%dMHz)", band, bandFreq);
                }
            }
        } else {
            txtSigInfoValTmp += "-";
        }

        txtBandVal.setText(txtBand);
        txtCellInfoVal.setText(txtDetail);
        txtSigInfoVal2.setText(txtSigInfoValTmp);
    }

    /**
     * Uses the same six-line layout as the LTE view, but fills only TAC, NCI and PCI. The split
     * and frequency lines are fixed placeholders and the band label is always "[5G]". The NR-ARFCN
     * is appended to the text showSigInfoNR has just left in txtSigInfoVal2.
     */
    @RequiresApi(api = Build.VERSION_CODES.Q)
    private void showCellIdentifyNR(CellIdentityNr identityNR) {
        TextView txtBandVal = findViewById(R.id.txtBandVal);
        TextView txtCellInfoVal = findViewById(R.id.txtCellInfoVal);
        TextView txtSigInfoVal2 = findViewById(R.id.txtSigInfoVal2);

        String txtSigInfoValTmp = String.valueOf(txtSigInfoVal2.getText());

        String txtDetail = "-\n-\n-\n-\n-\n-";

        if (identityNR != null) {
            txtDetail = identityNR.getTac() + "\n";
            txtDetail += identityNR.getNci() + "\n";
            txtDetail += identityNR.getPci() + "\n";
            txtDetail += "- \n";
            txtDetail += "- MHz\n";
            txtDetail += "- MHz";

            txtSigInfoValTmp += identityNR.getNrarfcn();
        } else {
            txtSigInfoValTmp += "-";
        }

        txtBandVal.setText("[5G]");
        txtCellInfoVal.setText(txtDetail);
        txtSigInfoVal2.setText(txtSigInfoValTmp);
    }

    /**
     * Writes three signal lines (SS-RSRQ, SS-SINR and a fixed dash) and two side lines (ASU and a
     * placeholder); an Integer.MAX_VALUE reading becomes a dash. With no strength object the
     * defaults stay, and the gauge gets Integer.MIN_VALUE, the no-reading value updateSigStrength
     * tests for.
     */
    @RequiresApi(api = Build.VERSION_CODES.Q)
    private void showSigInfoNR(CellSignalStrengthNr strengthNR) {
        TextView txtSigInfoVal = findViewById(R.id.txtSigInfoVal);
        TextView txtSigInfoVal2 = findViewById(R.id.txtSigInfoVal2);

        String txtSignalVal = "-  dBm\n-  dBm\n-  dBm";
        String txtSigInfoValTmp = "- \n- \n";

        if (strengthNR != null) {

            int dBm = strengthNR.getDbm();
            updateSigStrength(dBm);

            txtSignalVal = "";
            if (strengthNR.getSsRsrq() != Integer.MAX_VALUE) {
                txtSignalVal += strengthNR.getSsRsrq() + " dBm\n";
            } else {
                txtSignalVal += "-  dBm\n";
            }

            if (strengthNR.getSsSinr() != Integer.MAX_VALUE) {
                txtSignalVal += strengthNR.getSsSinr() + " dBm\n";
            } else {
                txtSignalVal += "-  dBm\n";
            }

            txtSignalVal += "-  dBm";

            if (strengthNR.getAsuLevel() != Integer.MAX_VALUE) {
                txtSigInfoValTmp = strengthNR.getAsuLevel() + "\n";
            } else {
                txtSigInfoValTmp = "- \n";
            }

            txtSigInfoValTmp += "- \n";

        } else {
            updateSigStrength(Integer.MIN_VALUE);
        }

        txtSigInfoVal.setText(txtSignalVal);
        txtSigInfoVal2.setText(txtSigInfoValTmp);
    }

    /**
     * Below API 26 the three signal lines keep their dashes, though ASU and timing advance are
     * still filled; RSSI needs API 29. Each reading of Integer.MAX_VALUE becomes a dash, so an
     * unavailable timing advance shows "- " on the second side line.
     */
    private void showSigInfoLTE(CellSignalStrengthLte strengthLTE) {
        TextView txtSigInfoVal = findViewById(R.id.txtSigInfoVal);
        TextView txtSigInfoVal2 = findViewById(R.id.txtSigInfoVal2);

        String txtSignalVal = "-  dBm\n-  dBm\n-  dBm";
        String txtSigInfoValTmp = "- \n- \n";

        if (strengthLTE != null) {

            int dBm = strengthLTE.getDbm();
            updateSigStrength(dBm);

            // from API 26.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                txtSignalVal = "";
                if (strengthLTE.getRsrq() != Integer.MAX_VALUE) {
                    txtSignalVal += strengthLTE.getRsrq() + " dBm\n";
                } else {
                    txtSignalVal += "-  dBm\n";
                }

                if (strengthLTE.getRssnr() != Integer.MAX_VALUE) {
                    txtSignalVal += strengthLTE.getRssnr() + " dBm\n";
                } else {
                    txtSignalVal += "-  dBm\n";
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (strengthLTE.getRssi() != Integer.MAX_VALUE) {
                        txtSignalVal += strengthLTE.getRssi() + " dBm";
                    } else {
                        txtSignalVal += "-  dBm";
                    }
                } else {
                    txtSignalVal += "-  dBm";
                }
            }

            if (strengthLTE.getAsuLevel() != Integer.MAX_VALUE) {
                txtSigInfoValTmp = strengthLTE.getAsuLevel() + "\n";
            } else {
                txtSigInfoValTmp = "- \n";
            }

            if (strengthLTE.getTimingAdvance() != Integer.MAX_VALUE) {
                txtSigInfoValTmp += strengthLTE.getTimingAdvance() + "\n";
            } else {
                txtSigInfoValTmp += "- \n";
            }

        } else {
            updateSigStrength(Integer.MIN_VALUE);
        }

        txtSigInfoVal.setText(txtSignalVal);
        txtSigInfoVal2.setText(txtSigInfoValTmp);
    }

    /**
     * Sends an explicit broadcast to NetStatNowWidget carrying its update action and the cell-type
     * extra. In this class it is called only with CELL_TYPE_M, when watching stops or the service
     * is not found.
     */
    private void sendCellType2Widget(int type) {
        Log.d("nowActivity", "Send cell type to NetStatWidget");

        Context context = getApplicationContext();
        Intent intent = new Intent(context, NetStatNowWidget.class);
        intent.setAction(NetStatNowWidget.NETSTAT_UPDATE_ACTION);
        intent.putExtra(NetStatNowWidget.NETSTAT_UPDATE_DATA_CELLTYPE, type);

        sendBroadcast(intent);
    }

    /**
     * Changes only the status text and colour, so mIsRunning must already hold the state to show.
     */
    private void updateSrvRunningLabel() {

        AwesomeTextView lblSrvState = findViewById(R.id.txtServiceState);
        BootstrapButton btnStart = findViewById(R.id.btnStartService);
        BootstrapButton btnStop = findViewById(R.id.btnStopService);

        if (mIsRunning) {
            lblSrvState.setMarkdownText(getResources().getString(R.string.lbl_srv_running));
            lblSrvState.setBootstrapBrand(DefaultBootstrapBrand.SUCCESS);
        } else {
            lblSrvState.setMarkdownText(getResources().getString(R.string.lbl_srv_not_running));
            lblSrvState.setBootstrapBrand(DefaultBootstrapBrand.DANGER);
        }
    }

    /**
     * Integer.MIN_VALUE means no reading: the text shows "- dBm", while the gauge receives the
     * value unchanged. Any other value, such as -95, prints as "-95 dBm".
     */
    private void updateSigStrength(int dBm) {

        TextView lblStrengthVal = findViewById(R.id.txtSigStrength);

        GR004 gr004 = findViewById(R.id.GR004);

        if (dBm > Integer.MIN_VALUE) {
            lblStrengthVal.setText(String.format("%d dBm", dBm));
        } else {
            lblStrengthVal.setText("- dBm");
        }

        gr004.setValue(dBm);
    }

    /**
     * Builds the version line from the build's version name and sets a fixed explanatory text;
     * both are rewritten on every cell update.
     */
    private void showVersionInfo() {
        AwesomeTextView txtVersion = findViewById(R.id.txtVersion);
        AwesomeTextView txtInfo = findViewById(R.id.txtInfoField);

        String txtVerInfo = "Ver." + BuildConfig.VERSION_NAME;
        txtVerInfo += "  {fa_copyright} 2020 exampledev";

        txtVersion.setMarkdownText(txtVerInfo);


        String txtInfoField = "";
        txtInfoField += "{fa_exclamation_triangle} 常に監視を有効にすると変化があれば更新します。\n";
        txtInfoField += "{fa_exclamation_triangle} OSがサボって、更新が遅れる場合がありますが、\n";
        txtInfoField += "　この画面を下にスワイプすると再度更新されます。";
        txtInfo.setMarkdownText(txtInfoField);
    }

    /**
     * Scales every text size by screen width in dp against BASE_DP_WIDTH, snapping to 1 inside the
     * threshold band. A 360 dp screen gives 0.958, which is inside the band, so sizes stay at
     * base. A 411 dp screen gives 1.094, so the large text becomes 32 × 1.094 ≈ 35 dp.
     */
    private void adjustTextSize() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float dpWidth = metrics.widthPixels / metrics.density;

        float scale = dpWidth / BASE_DP_WIDTH;
        Log.d("DEBUG", "Scale->" + scale);
        if ((1.0f - THRESHOLD) < scale && scale < (1.0f + THRESHOLD)) {
            scale = 1.0f;
        }
        Log.d("DEBUG", "Scale->" + scale);

        float sizeLarge = BASE_SIZE_LARGE * scale;
        float sizeMedium = BASE_SIZE_MEDIUM * scale;
        float sizeSmall = BASE_SIZE_SMALL * scale;
        float sizeCaption = BASE_SIZE_CAPTION * scale;

        // The version line scales from its own 12 dp base rather than a BASE_SIZE_* constant.
        float sizeVersion = 12.0f * scale;

        // DPI Scale.
        AwesomeTextView txtOperator = findViewById(R.id.txtOperator);
        BootstrapLabel txtOperatorState = findViewById(R.id.txtOperatorState);

        TextView txtMCCMNCLbl = findViewById(R.id.txtMMCMNCLbl);
        TextView txtMCCMNCVal = findViewById(R.id.txtMMCMNCVal);
        TextView txtBandLbl = findViewById(R.id.txtBandLbl);
        TextView txtBandVal = findViewById(R.id.txtBandVal);
        TextView txtSigStrength = findViewById(R.id.txtSigStrength);
        TextView txtCellInfoLbl = findViewById(R.id.txtCellInfoLbl);
        TextView txtCellInfoVal = findViewById(R.id.txtCellInfoVal);
        TextView txtSigInfoLbl = findViewById(R.id.txtSigInfoLbl);
        TextView txtSigInfoVal = findViewById(R.id.txtSigInfoVal);
        TextView txtSigInfoVal2 = findViewById(R.id.txtSigInfoVal2);

        AwesomeTextView txtServiceLbl = findViewById(R.id.txtServiceLbl);
        AwesomeTextView txtServiceState = findViewById(R.id.txtServiceState);
        CheckBox chkNotifyEnabled = findViewById(R.id.chkNotifyEnabled);
        CheckBox chkDozeDisabled = findViewById(R.id.chkDozeDisabled);

        BootstrapButton btnStartService = findViewById(R.id.btnStartService);
        BootstrapButton btnStopService = findViewById(R.id.btnStopService);
        AwesomeTextView txtInfo = findViewById(R.id.txtInfoField);
        BootstrapButton btnClose = findViewById(R.id.btnClose);

        AwesomeTextView txtVersion = findViewById(R.id.txtVersion);

        txtOperator.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeLarge);
        txtOperatorState.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeMedium);

        txtMCCMNCLbl.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeSmall);
        txtMCCMNCVal.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeSmall);
        txtBandLbl.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeSmall);
        txtBandVal.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeSmall);
        txtSigStrength.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeMedium);
        txtCellInfoLbl.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeSmall);
        txtCellInfoVal.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeSmall);
        txtSigInfoLbl.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeSmall);
        txtSigInfoVal.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeSmall);
        txtSigInfoVal2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeSmall);

        txtServiceLbl.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeSmall);
        txtServiceState.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeSmall);
        chkNotifyEnabled.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeCaption);
        chkDozeDisabled.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeCaption);

        btnStartService.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeSmall);
        btnStopService.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeSmall);
        txtInfo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeCaption);
        btnClose.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeSmall);

        txtVersion.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeVersion);
    }


    /**
     * Reference width in dp at which the BASE_SIZE_* values apply unscaled.
     */
    private static final float BASE_DP_WIDTH = 375.65216f;

    /**
     * Half-width of the no-scaling band: scales strictly between 0.95 and 1.05 become 1.0.
     */
    private static final float THRESHOLD = 0.05f;

    /**
     * Base text sizes in dp, multiplied by the width scale in adjustTextSize.
     */
    private static final float BASE_SIZE_LARGE = 32.0f;
    private static final float BASE_SIZE_MEDIUM = 24.0f;
    private static final float BASE_SIZE_SMALL = 18.0f;
    private static final float BASE_SIZE_CAPTION = 14.0f;

    /**
     * Entry i is the first downlink EARFCN of band i + 1, and a band runs from its entry up to
     * just below the next one. getBand returns the first index whose entry exceeds the EARFCN,
     * which is that band's number. Equal neighbours, such as the repeated 60140 values, give a
     * band zero width, so getBand never returns it. All four band tables have 77 entries and share
     * this indexing.
     */
    public static final int[] NoffsDL  = {
            0,    600,  1200,  1950,  2400,  2650,  2750,  3450,  3800,  4150,
            4750, 5010, 5180,  5280,  5380,  5380,  5730,  5850,  6000,  6150,
            6450, 6600, 7500,  7700,  8040,  8690,  9040,  9210,  9660,  9770,
            9870, 9920, 36000, 36200, 36350, 36950, 37550, 37750, 38250, 38650,
            39650, 41590, 43590, 45590, 46590, 46790, 54540, 55240, 56740, 58240,
            59090, 59140, 60140, 60140, 60140, 60140, 60140, 60140, 60140, 60140,
            60140, 60140, 60140, 60140, 65536, 66436, 67336, 67536, 67836, 68336,
            68586, 68936, 68986, 69036, 69466, 70316, 70366 };

    /**
     * Index band − 1 gives the MHz figure shown in the band label; for example, index 2 gives 1800
     * for band 3.
     */
    public static final int[] FBAND    = {
            2100, 1900, 1800, 1700, 850, 850, 2600, 900, 1800, 1700,
            1500, 700,  700,  700,  0,   0,   700,  800, 800,  800,
            1500, 3500, 2000, 1600, 1900, 850, 800,  700, 700,  2300,
            450, 1500, 2100, 2100, 1900, 1900, 1900, 2600, 1900, 2300,
            2500, 3500, 3700, 700,  1500, 5200, 5900, 3600, 3600, 1500,
            1500, 3300, 0,    0,    0,    0,    0,    0,    0,    0,
            0,    0,    0,    0,    2100, 1700, 700,  700,  2600, 2000,
            600,  450,  450,  1500, 1500, 1500, 700 };

    /**
     * Lowest downlink frequency in MHz per band, indexed by band − 1; getFrequencyDL adds 0.1 MHz
     * per channel above the band's NoffsDL start.
     */
    private static final double[] FDLlow = {
            2110.0, 1930.0, 1805.0, 2110.0, 869.0, 875.0, 2620.0, 925.0, 1844.9, 2110.0,
            1475.9, 729.0,  746.0,  758.0,  0.0,   0.0,   734.0,  860.0, 875.0,  791.0,
            1495.9, 3510.0, 2180.0, 1525.0, 1930.0, 859.0, 852.0,  758.0, 717.0,  2350.0,
            462.5,  1452.0, 1900.0, 2010.0, 1850.0, 1930.0, 1910.0, 2570.0, 1880.0, 2300.0,
            2496.0, 3400.0, 3600.0, 703.0,  1447.0, 5150.0, 5855.0, 3550.0, 3550.0, 1432.0,
            1427.0, 3300.0, 0.0,    0.0,    0.0,    0.0,    0.0,    0.0,    0.0,    0.0,
            0.0,    0.0,    0.0,    0.0,    2110.0, 2110.0, 738.0,  753.0, 2570.0, 1995.0,
            617.0,  461.0,  460.0,  1475.0, 1432.0, 1427.0, 728.0 };

    /**
     * Lowest uplink frequency per band, with the same indexing; getFrequencyUL applies the
     * downlink channel offset to it.
     */
    private static final double[] FULlow = {
            1920.0, 1850.0, 1710.0, 1710.0, 824.0, 830.0, 2500.0, 880.0, 1749.9, 1710.0,
            1427.9, 699.0,  777.0,  788.0,  0.0,   0.0,   704.0,  815.0, 830.0,  832.0,
            1447.9, 3410.0, 2000.0, 1626.5, 1850.0, 814.0, 807.0,  703.0, 717.0,  2305.0,
            452.5, 1452.0, 1900.0, 2010.0, 1850.0, 1930.0, 1910.0, 2570.0, 1880.0, 2300.0,
            2496.0, 3400.0, 3600.0, 703.0,  1447.0, 5150.0, 5855.0, 3550.0, 3550.0, 1432.0,
            1427.0, 3300.0, 0.0,    0.0,    0.0,    0.0,    0.0,    0.0,    0.0,    0.0,
            0.0,    0.0,    0.0,    0.0,    1920.0, 1710.0, 738.0,  698.0, 2570.0, 1695.0,
            663.0,  451.0,  450.0,  1427.0, 1432.0, 1427.0, 698.0 };


    /**
     * Display names keyed by MCC+MNC string, looked up by showCellOperator only when the cell
     * supplies no short name. Lookup is an exact string match, so five- and six-digit forms need
     * separate keys. The map is wrapped unmodifiable, so put or remove after the static block
     * throws UnsupportedOperationException.
     */
    public static final Map<String, String> OPERATOR_NAME;
    static {
        Map<String, String> map = new HashMap<>();

        // --- Japan (440-441) ---
        map.put("44011", "Rakuten");
        map.put("440011", "Rakuten");

        map.put("44000", "Y!Mobile");
        map.put("44001", "UQ");
        map.put("44002", "Hanshin");
        map.put("44003", "IIJ");
        map.put("44004", "JRC");
        map.put("44005", "WCP");
        map.put("44006", "SAKURA");
        map.put("44007", "LTE-X");

        map.put("44010", "DOCOMO");
        map.put("44020", "SoftBank");
        map.put("44021", "SoftBank");

        map.put("44050", "KDDI");
        map.put("44051", "KDDI");

        map.put("44052", "KDDI");
        map.put("44053", "KDDI");
        map.put("44054", "KDDI");
        map.put("44070", "KDDI");
        map.put("44071", "KDDI");
        map.put("44072", "KDDI");
        map.put("44073", "KDDI");
        map.put("44074", "KDDI");
        map.put("44075", "KDDI");
        map.put("44076", "KDDI");
        map.put("44078", "Okinawa Cellular");
        map.put("44100", "WCP");
        map.put("44101", "SoftBank");
        map.put("44110", "UQ");
        map.put("44191", "Tokyo Olympic");

        OPERATOR_NAME = Collections.unmodifiableMap(map);
    }

    // Network Type Constants.
    public static final int NETWORK_TYPE_UNKNOWN = 0;
    /**
     * showCellStat assigns only UNKNOWN, WCDMA, LTE, GSM or NR. NR routes display to the NR
     * helpers, and GSM and WCDMA trigger the generation tag in showCellOperator.
     */
    public static final int NETWORK_TYPE_CDMA = 4;
    public static final int NETWORK_TYPE_WCDMA = 3;
    public static final int NETWORK_TYPE_LTE = 13;
    public static final int NETWORK_TYPE_GSM = 16;
    public static final int NETWORK_TYPE_TD_SCDMA = 17;
    public static final int NETWORK_TYPE_NR = 20;

    /**
     * Exact match on two codes, the same pair that keys the first OPERATOR_NAME entries; a match
     * makes showCellOperator use lbl_area_r. A switch on a null String throws
     * NullPointerException, so callers must rule out null first, as showCellOperator does.
     */
    public static boolean isRakuten(String network) {
        boolean flag = false;

        switch (network) {
            case "44011":
            case "440011": {
                flag = true;
                break;
            }
        }

        return flag;
    }

    /**
     * Exact match against the five- and six-digit forms of codes 44050 to 44054, so "44052" and
     * "440052" both return true. "44070" returns false even though the name table maps it to the
     * same name. A null argument throws from the switch.
     */
    public static boolean isPartnerCarrier(String network) {
        boolean flag = false;

        switch (network) {
            case "44050":
            case "44051":
            case "44052":
            case "44053":
            case "44054":
            case "440050":
            case "440051":
            case "440052":
            case "440053":
            case "440054": {

                flag = true;
                break;
            }
        }

        return flag;
    }

    /**
     * True for any code of three or more characters whose first three are not 440, 441 or 000:
     * "310260" returns true and "44010" returns false. Null or shorter strings return false.
     */
    public static boolean isInternationalCarrier(String network) {
        boolean flag = false;

        if (network != null && network.length() >= 3) {
            flag = true;

            switch (network.substring(0,3)) {
                case "440":
                case "441":
                case "000": {
                    flag = false;
                    break;
                }
            }
        }

        return flag;
    }



    /**
     * Finds the band by a linear scan of NoffsDL. For EARFCN 1500, the test 1500 < NoffsDL[i]
     * first holds at index 3 (1950), so the result is band 3. EARFCNs at or above the last entry,
     * 70366, return 85, and Integer.MAX_VALUE returns -1. Because NoffsDL[0] is 0, a negative
     * EARFCN returns 0.
     */
    private int getBand(int earfcn) {
        int band = -1;

        if (earfcn == Integer.MAX_VALUE) {
            return band;
        }

        for (int i = 0; i < (NoffsDL.length); i++) {
            if (earfcn < NoffsDL[i]) {
                band = i;
                break;
            }
        }

        if (band == -1) {
            band = 85;
        }

        return band;
    }

    /**
     * Looks up FBAND at band − 1. Band 85 is redirected to the last row (index 76), so its label
     * reads 700. Negative bands return -1; showCellIdentifyLTE passes only bands above 0.
     */
    private int getFrequencyBand(int band) {
        int frequency = -1;

        if (band < 0) {
            return frequency;
        }

        if (band == 85) {
            band = NoffsDL.length;
        }

        frequency = FBAND[band - 1];

        return frequency;
    }

    /**
     * Downlink MHz = FDLlow + 0.1 × (EARFCN − band start). For band 85 the last row is used, so
     * EARFCN 70400 gives 728.0 + 34 × 0.1 = 731.4. Integer.MAX_VALUE returns -1.
     */
    private double getFrequencyDL(int earfcn) {
        double frequency = -1;

        if (earfcn == Integer.MAX_VALUE) {
            return frequency;
        }

        int band = getBand(earfcn);

        if (band == 85) {
            band = NoffsDL.length;
        }

        double lowFrequency = FDLlow[band - 1];
        frequency = lowFrequency + (earfcn - NoffsDL[band - 1]) * 0.1;

        return frequency;
    }

    /**
     * Applies the same channel offset, measured from the downlink start NoffsDL, to FULlow, so the
     * uplink figure is derived from the downlink EARFCN. For band 3 and EARFCN 1500 that is 1710.0
     * + 30.0 = 1740.0.
     */
    private double getFrequencyUL(int earfcn) {
        double frequency = -1;

        if (earfcn == Integer.MAX_VALUE) {
            return frequency;
        }

        int band = getBand(earfcn);

        if (band == 85) {
            band = NoffsDL.length;
        }

        double lowFrequency = FULlow[band - 1];
        frequency = lowFrequency + (earfcn - NoffsDL[band - 1]) * 0.1;

        return frequency;
    }


    /**
     * Switch Sim.
     */
    private void changeSim() {
        // Only increments; updateCellStatus wraps an out-of-range index back to 0 during the
        // refresh that follows. On the API 29+ multi-SIM path that refresh finishes later, so the
        // stored index can briefly exceed the cell count.
        setCellIndex(getCellIndex() + 1);
        updateAllData(getApplicationContext());
    }

    /**
     * Start NetStatHistoryActivity.
     */
    private void startNetStatHistoryActivity() {

        // Opening history is gated on a one-time opt-in stored as DATASTORE_ENABLED. The dialog's
        // positive button saves true and opens the screen. The negative button just closes the
        // dialog and leaves the flag false, so the dialog comes back on the next attempt.
        Intent intent = new Intent(this, NetStatHistoryActivity.class);

        final SharedPreferences preferences = getSharedPreferences("Settings", MODE_PRIVATE);
        boolean storeEnabled = preferences.getBoolean("DATASTORE_ENABLED", false);

        if(!storeEnabled){
            new AlertDialog.Builder(this)
                    .setTitle(R.string.lbl_dialog_store_title)
                    .setMessage(getString(R.string.lbl_dialog_store_msg1) + "\n\n" + getString(R.string.lbl_dialog_store_msg2))
                    .setPositiveButton(R.string.lbl_dialog_store_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putBoolean("DATASTORE_ENABLED", true);
                            editor.commit();

                            startActivity(intent);
                        }
                    })
                    .setNegativeButton(R.string.lbl_dialog_store_ng, null)
                    .show();
        } else {
            startActivity(intent);
        }
    }

    /**
     * Get cell index for the cell statistics.
     * @return cell index.
     */
    private int getCellIndex() {
        // Read from the "Settings" preferences on every call, so the chosen cell survives
        // restarts; defaults to 0.
        final SharedPreferences preferences = getSharedPreferences("Settings", MODE_PRIVATE);
        return preferences.getInt("CELL_INDEX", 0);
    }

    /**
     * Set cell index saved to SharedPreferences.
     * @param cellIndex cell index.
     */
    private void setCellIndex(int cellIndex) {
        // Stored with commit, which writes to disk before returning.
        final SharedPreferences preferences = getSharedPreferences("Settings", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("CELL_INDEX", cellIndex);
        editor.commit();
    }


    /**
     * Print debug message. ( cell list )
     * @param cellList Cell list
     */
    private void printDebugCellInfo(List<CellInfo> cellList) {
        // Logs each cell with its list position between separator lines; a null list logs nothing.
        if (cellList != null) {
            Log.d("CELLINFO", "----------------------------------\n");

            for (int i = 0; i < cellList.size(); i++) {
                Log.d("CELLINFO", "(" + i + ") " + cellList.get(i).toString() + "\n");
            }

            Log.d("CELLINFO", "----------------------------------\n");
        }
    }

    /**
     * Print debug message. ( info list )
     * @param ctx Context field.
     */
    private void printDebugSubscriptionInfo(Context ctx) {
        // Logs active subscriptions in the same format; when getActiveSubscriptionInfoList returns
        // null, nothing is logged.
        SubscriptionManager subMgr = SubscriptionManager.from(ctx);
        List<SubscriptionInfo> subInfoList = subMgr.getActiveSubscriptionInfoList();
        if (subInfoList != null) {
            Log.d("SUBINFO", "----------------------------------\n");

            for (int i = 0; i < subInfoList.size(); i++) {
                Log.d("SUBINFO", "(" + i + ") " + subInfoList.get(i).toString() +"\n");
            }

            Log.d("SUBINFO", "----------------------------------\n");
        }
    }


    /**
     * Informational only: the single OK button has no action, and the checkbox value was already
     * saved before this appears.
     */
    private void showDozeInfoDialog() {

        new AlertDialog.Builder(this)
                .setTitle(R.string.lbl_dialog_doze_title)
                .setMessage(getString(R.string.lbl_dialog_doze_msg1) + "\n"
                        + getString(R.string.lbl_dialog_doze_msg2) + "\n\n"
                        + getString(R.string.lbl_dialog_doze_msg3))
                .setPositiveButton("OK", null)
                .show();
    }

    /**
     * The first start press only clears the first-press flag. From the second press on, the dialog
     * appears every time until the user picks the no-display button, which stores false. Example:
     * press 1 shows nothing, press 2 shows the dialog, and after the no-display choice no later
     * press shows it.
     */
    private void showServiceEnabledInfoDialog() {

        final SharedPreferences preferences = getSharedPreferences("Settings", MODE_PRIVATE);

        boolean firstBoot = preferences.getBoolean("SERVICE_DIALOG_NO_DISPLAY_1ST", true);
        boolean noDisplay = preferences.getBoolean("SERVICE_DIALOG_NO_DISPLAY", true);

        if (firstBoot) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("SERVICE_DIALOG_NO_DISPLAY_1ST", false);
            editor.commit();
        }

        if (!firstBoot && noDisplay) {
            new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.lbl_dialog_service_msg1) + "\n" + getString(R.string.lbl_dialog_service_msg2))
                    .setPositiveButton("OK", null)
                    .setNegativeButton(getString(R.string.lbl_dialog_no_display), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putBoolean("SERVICE_DIALOG_NO_DISPLAY", false);
                            editor.commit();
                        }
                    })
                    .show();
        }
    }

}
