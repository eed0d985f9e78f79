/*
 * Hosts one web fragment and routes incoming URLs to it. At launch and on each new intent, a
 * package extra opens that app or its store listing; otherwise a notification URL extra, or else a
 * view-link URI, becomes the page to show. At launch that URL is kept for the fragment to fetch
 * through getInitialUrl, while later URLs are passed to the fragment at once. While resumed, a
 * local broadcast carrying a URL also loads it, and the back key goes to the fragment's own
 * history before default handling.
 */
package com.torvelix.virtualsports.core;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Observable;
import java.util.Observer;

public class WebActivity extends AppCompatActivity implements Observer {

    private static final String LOG_TAG = "VIRTUALSPORTS";
    /**
     * Tag the fragment is added under; handleLoadingUrl and onKeyDown find the fragment only
     * through this exact tag.
     */
    private static final String WEB_FRAGMENT_TAG = "kWebFragmentTag";

    private static final int NOTIFICATION_PERMISSION_CODE = 100;

    /**
     * Set only in onCreate. It is null when a package extra was found or when neither URL source
     * is present, and the fragment reads it while building its view.
     */
    private String initialUrl;

    /**
     * A missing extra gives null, which handleLoadingUrl ignores.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(@NonNull Context context, @NonNull Intent intent) {
            String url = intent.getStringExtra("torvelix.url");

            handleLoadingUrl(url);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        Log.v(LOG_TAG, "onCreate");

        // On recreation the fragment manager restores the fragment under the same tag, so adding
        // it again would stack a second copy.
        if (savedInstanceState == null) {

            getSupportFragmentManager().beginTransaction().add(R.id.container, new WebFragment(), WEB_FRAGMENT_TAG).commit();
        }

        Intent intent = getIntent();
        String packageName = getIntentNotificationPackage(intent);
        if (packageName != null) {

            this.handleNotificationPackage(packageName);

        } else {

            // commit() above is carried out after onCreate returns, so the fragment's view, which
            // reads this field, is built only after it is set here.
            this.initialUrl = getIntentNotificationUrl(intent);
            if (this.initialUrl == null) {
                this.initialUrl = getIntentAppLinkUrl(intent);
            }
        }

        // Notification posting is a runtime permission only from API 33, so older devices skip
        // this request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.POST_NOTIFICATIONS}, NOTIFICATION_PERMISSION_CODE);
            }
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == NOTIFICATION_PERMISSION_CODE && grantResults.length > 0) {

            int result = grantResults[0];
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);

        Log.v(LOG_TAG, "onNewIntent");

        String packageName = getIntentNotificationPackage(intent);
        if (packageName != null) {

            this.handleNotificationPackage(packageName);

        } else {

            String url = getIntentNotificationUrl(intent);

            if (url != null) {
                handleLoadingUrl(url);
            } else {
                url = getIntentAppLinkUrl(intent);

                if (url != null) {
                    handleLoadingUrl(url);
                }
            }
        }
    }

    @Override
    public  void onResume() {

        super.onResume();

        // Registered only between onResume and onPause, so broadcasts sent while the activity is
        // not in front never reach this receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, new IntentFilter("message-received"));
    }

    @Override
    public void onPause() {

        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);

        super.onPause();
    }

    /**
     * Starts the package's launcher activity if one exists; otherwise sends an ACTION_VIEW intent
     * for that package id's store listing.
     */
    private void handleNotificationPackage(String packageName) {

        Log.v(LOG_TAG, "opening " + packageName);

        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);
        if (launchIntent != null) {

            startActivity(launchIntent);

        } else {

            Log.v(LOG_TAG, packageName + " not installed. Going to Play Store");
            Uri uri = Uri.parse("http://play.google.com/store/apps/details?id=" + packageName);
            Intent playStoreIntent = new Intent(Intent.ACTION_VIEW);
            playStoreIntent.setData(uri);
            startActivity(playStoreIntent);
        }
    }

    /**
     * Does nothing for a null URL or before the fragment is registered; otherwise the fragment
     * decides whether to load the URL, open it elsewhere or refuse it.
     */
    private void handleLoadingUrl(String url) {

        if (url != null) {

            WebFragment webFragment = (WebFragment) getSupportFragmentManager().findFragmentByTag(WEB_FRAGMENT_TAG);

            if (webFragment != null) {

                webFragment.loadUrl(url);
            }
        }
    }

    public String getInitialUrl() {

        return this.initialUrl;
    }

    /**
     * Returns null when the intent or its extras are absent, or when the extras lack this key.
     */
    private String getIntentNotificationPackage(Intent intent) {

        if (intent != null) {

            Log.v(LOG_TAG, "got intent");

            Bundle extras = intent.getExtras();
            if (extras != null) {

                Log.v(LOG_TAG, "got extras");

                return extras.getString("torvelix.package");
            }
        }

        return null;
    }

    /**
     * Same lookup as getIntentNotificationPackage, but for the URL key that the broadcast receiver
     * also reads.
     */
    private String getIntentNotificationUrl(Intent intent) {

        if (intent != null) {

            Log.v(LOG_TAG, "got intent");

            Bundle extras = intent.getExtras();
            if (extras != null) {

                Log.v(LOG_TAG, "got extras");

                return extras.getString("torvelix.url");
            }
        }

        return null;
    }

    /**
     * Rebuilds a view-link URI on the configured base URL, keeping the link's path and raw query
     * but not its scheme or host. For base B/, path /a/b and query q=1, the trailing slash is cut
     * and the result is B/a/b?q=1; with no path, the base keeps its slash.
     */
    private String getIntentAppLinkUrl(Intent intent) {

        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction())) {

            Uri uri = intent.getData();
            if (uri != null) {
                String url = getResources().getString(R.string.base_url);
                if (uri.getPath() != null) {
                    if (url.charAt(url.length() - 1) == '/') {
                        url = url.substring(0, url.length() - 1);
                    }
                    url = url + uri.getPath();
                }
                if (uri.getEncodedQuery() != null) {
                    url = url + '?' + uri.getEncodedQuery();
                }
                return url;
            }
        }

        return null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {

            WebFragment webFragment = (WebFragment) getSupportFragmentManager().findFragmentByTag(WEB_FRAGMENT_TAG);
            // True only when the fragment stepped back in its own history; otherwise the key gets
            // the default handling.
            boolean handled = webFragment != null ? webFragment.onBackButtonPressed(event) : false;
            if (handled) {
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void update(Observable obj, Object arg) {

        // Observer callback that only logs, whatever object or argument is passed.
        Log.v(LOG_TAG, "Updated...");
    }
}
