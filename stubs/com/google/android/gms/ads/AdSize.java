// Stand-in for the Google Mobile Ads banner size (see MobileAds.java): an anchored banner is 50 dp high.
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {

    private final int mWidthDp;
    private final int mHeightDp;

    private AdSize(int widthDp, int heightDp) {
        mWidthDp = widthDp;
        mHeightDp = heightDp;
    }

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        // Always 50 dp here; the real SDK derives the height per device.
        return new AdSize(width, 50);
    }

    public int getWidthInPixels(Context context) {
        return Math.round(mWidthDp * context.getResources().getDisplayMetrics().density);
    }

    public int getHeightInPixels(Context context) {
        return Math.round(mHeightDp * context.getResources().getDisplayMetrics().density);
    }
}
