/*
 * Registers the Android Bootstrap default icon sets once, when the application process starts.
 */
package com.zenneno.ktc.netchecknow;

import android.app.Application;

import com.beardedhen.androidbootstrap.TypefaceProvider;

public class TestBootstrap extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        TypefaceProvider.registerDefaultIconSets();
    }
}
