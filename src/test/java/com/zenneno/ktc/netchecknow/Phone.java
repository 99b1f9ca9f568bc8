/*
 * Sets up Robolectric's LocationManager, SubscriptionManager and TelephonyManager shadows to play
 * a phone. report() must run before addLateSim(), which adds a second subscription served by
 * LateSim. Every call replaces the earlier shadow state rather than adding to it. settle() polls
 * the main looper for work that arrives after setup.
 */
package com.zenneno.ktc.netchecknow;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.CellInfo;
import android.telephony.CellInfoLte;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

/** The host's side of the phone for tests and the launcher: SIM slots and the cells they report. */
final class Phone {

    private Phone() {
    }

    /** A registered LTE cell; operator is MCC followed by MNC, as the code keys it. */
    static CellInfoLte lte(String operator, int earfcn, int ci, int dBm, String shortName) {
        // The first three characters are the MCC and the rest the MNC, so "440011" gives MNC
        // "011". A code shorter than three characters throws. PCI, TAC, RSRQ, RSSNR, RSSI and
        // timing advance are fixed values that the tests assert on.
        return CellInfoLteBuilder.newBuilder()
                .setRegistered(true)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder()
                        .setMcc(operator.substring(0, 3)).setMnc(operator.substring(3))
                        .setCi(ci).setPci(123).setTac(4567).setEarfcn(earfcn)
                        .setShortOperatorName(shortName).build())
                .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder()
                        .setRsrp(dBm).setRsrq(-11).setRssnr(9).setRssi(-65).setTimingAdvance(5).build())
                .build();
    }

    /** One SIM slot whose modem reports these cells, with network location on. */
    static void report(CellInfo... cells) {
        Context context = RuntimeEnvironment.getApplication();
        // Network location is switched on at every call, so a test wanting it off must switch it
        // off afterwards.
        shadowOf(context.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Replaces any earlier subscription list with one slot, which also undoes a previous
        // addLateSim().
        shadowOf(context.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).buildSubscriptionInfo());
        TelephonyManager telephonyManager = context.getSystemService(TelephonyManager.class);
        // Both the update callback and getAllCellInfo return the same cells, so either way the app
        // reads them sees them.
        shadowOf(telephonyManager).setCallbackCellInfos(Arrays.asList(cells));
        shadowOf(telephonyManager).setAllCellInfo(Arrays.asList(cells));
    }

    /**
     * Adds a second SIM (slot 1) to the one that report() set up; its modem answers a cell request
     * only once answer() is called.
     */
    static LateSim addLateSim() {
        Context context = RuntimeEnvironment.getApplication();
        TelephonyManager telephonyManager = context.getSystemService(TelephonyManager.class);
        LateSim sim = new LateSim(context);
        shadowOf(context.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(2).setSimSlotIndex(1).buildSubscriptionInfo());
        // Subscription 1 keeps the default manager that report() filled. Subscription 2 is
        // answered by the LateSim.
        shadowOf(telephonyManager).setTelephonyManagerForSubscriptionId(1, telephonyManager);
        shadowOf(telephonyManager).setTelephonyManagerForSubscriptionId(2, sim);
        return sim;
    }

    static final class LateSim extends TelephonyManager {
        private List<CellInfo> mCells;
        private Executor mExecutor;
        private CellInfoCallback mCallback;

        LateSim(Context context) {
            super(context, 2);
        }

        @Override
        public synchronized void requestCellInfoUpdate(Executor executor, CellInfoCallback callback) {
            mExecutor = executor;
            mCallback = callback;
            deliver();
        }

        synchronized void answer(CellInfo... cells) {
            mCells = Arrays.asList(cells);
            deliver();
        }

        /**
         * Delivers only when cells and a pending request both exist. Clearing mCallback first
         * means each request gets at most one answer, and a later request is answered at once with
         * the same cells. Both callers are synchronized, so the check and the clearing happen
         * under one lock.
         */
        private void deliver() {
            if (mCells == null || mCallback == null) return;
            CellInfoCallback callback = mCallback;
            mCallback = null;
            mExecutor.execute(() -> callback.onCellInfo(mCells));
        }
    }

    /** Runs the main thread's work until done holds, for up to five seconds. */
    static boolean settle(BooleanSupplier done) throws InterruptedException {
        // 500 rounds of 10 ms give the five seconds. Each round idles the main looper so callbacks
        // posted there by the executor can run.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return done.getAsBoolean();
    }
}
