/*
 * Creates one AppSdk per process in onCreate, after the base class has run. The getter hands it
 * out and returns null before then.
 */
package com.torvelix.virtualsports.core;

import android.app.Application;

import com.nielsen.app.sdk.AppSdk;

public class VirtualsportsApplication extends Application {

    private AppSdk mNielsenSdk;

    @Override
    public void onCreate() {

        super.onCreate();

        mNielsenSdk = new AppSdk(this);
    }

    public AppSdk getNielsenSdk() {

        return mNielsenSdk;
    }
}
