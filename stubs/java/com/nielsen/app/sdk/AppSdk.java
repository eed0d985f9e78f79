// Stand-in for the Nielsen measurement SDK, which no registry here serves: only what the app
// calls. It measures nothing; it hands out the opt-out page for this app.
package com.nielsen.app.sdk;

import android.content.Context;

public class AppSdk {

    private final String packageName;

    public AppSdk(Context context) {

        packageName = context.getPackageName();
    }

    public String userOptOutURLString() {

        return "https://optout.measurement.example/?app=" + packageName;
    }
}
