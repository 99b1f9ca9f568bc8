// Stand-in for the Google Mobile Ads initialization status (see ../MobileAds.java).
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
