package com.zenneno.ktc.netchecknow;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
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

/** The host's side of the phone for tests and the launcher: SIM slots and the cells they report. */
final class Phone {

    private Phone() {
    }

    /** A registered LTE cell; operator is MCC followed by MNC, as the code keys it. */
    static CellInfoLte lte(String operator, int earfcn, int ci, int dBm, String shortName) {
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
        shadowOf(context.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(context.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).buildSubscriptionInfo());
        TelephonyManager telephonyManager = context.getSystemService(TelephonyManager.class);
        shadowOf(telephonyManager).setCallbackCellInfos(Arrays.asList(cells));
        shadowOf(telephonyManager).setAllCellInfo(Arrays.asList(cells));
    }
}
