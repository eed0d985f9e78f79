/*
 * Robolectric tests drive WebActivity through launch intents, its WebView client and chrome client
 * callbacks, key presses and a local broadcast. They then check what the WebView loaded, which
 * activity was started, and which dialogs or permission requests appeared. Each test builds the
 * activity with start(), which runs setup, drains the main looper and caches the WebView so that
 * web() reads its shadow. Started activities are taken from the application's queue through
 * nextStarted(). Preferences committed before start() supply the saved start page and the device
 * token.
 */
package com.torvelix.virtualsports.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

    /**
     * The trailing slash belongs to every expected URL built from it, e.g. BASE + "match/1" is the
     * MATCH page.
     */
    private static final String BASE = "https://app.virtualsports.com.au/";
    private static final String MATCH = BASE + "match/1";
    /**
     * A foreign host: tests expect it to leave as a browser view intent while the WebView keeps
     * its previous page.
     */
    private static final String STORE = "https://play.google.com/store";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Reassigned by every start(), so after a second start in one test it and web() refer to the
     * newer activity's view.
     */
    private WebView webView;

    private ActivityController<WebActivity> start(Intent intent) {
        ActivityController<WebActivity> c = Robolectric.buildActivity(WebActivity.class, intent).setup();
        // Runs work that setup posted to the main looper, so the first load has happened before
        // any assertion.
        shadowOf(Looper.getMainLooper()).idle();
        webView = c.get().findViewById(R.id.webview);
        return c;
    }

    private ShadowWebView web() {
        return shadowOf(webView);
    }

    private static Intent launch() {
        return new Intent(Intent.ACTION_MAIN);
    }

    /** The next activity started, past the permission requests Android starts itself. */
    private Intent nextStarted() {
        // Each call consumes intents from the queue, so a later call sees only activities started
        // afterwards; null means the queue is empty.
        Intent next;
        do {
            next = shadowOf(app).getNextStartedActivity();
        } while (next != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction()));
        return next;
    }

    private void assertBrowserOpened(String url) {
        Intent next = nextStarted();
        assertNotNull("nothing started for " + url, next);
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        // Compares parsed URIs, so the started intent's data must parse to the same URI as the
        // expected string.
        assertEquals(Uri.parse(url), next.getData());
    }

    @Test
    public void start_loadsBaseUrlWithUserAgent_orTheSavedPage() {
        start(launch());
        assertEquals(BASE, web().getLastLoadedUrl());
        String ua = app.getString(R.string.user_agent);
        assertEquals(Collections.singletonMap("User-Agent", ua), web().getLastAdditionalHttpHeaders());
        WebSettings s = webView.getSettings();
        assertTrue(s.getJavaScriptEnabled());
        assertTrue(s.getDomStorageEnabled());
        assertEquals(ua, s.getUserAgentString());
        assertNotNull(web().getJavascriptInterface("Android"));

        // commit() writes synchronously, so the second activity reads the saved page when it
        // starts.
        app.getSharedPreferences("startup", Context.MODE_PRIVATE).edit()
                .putString("lastVisitedURL7", MATCH).commit();
        // A fresh activity; webView now points at its view, which loads the saved page instead of
        // BASE.
        start(launch());
        assertEquals(MATCH, web().getLastLoadedUrl());
    }

    @Test
    public void urlExtra_ownHostLoads_atStartNewIntentAndPush_externalGoesToBrowser() {
        // The URL extra alone decides the page; the intent has no action.
        ActivityController<WebActivity> c = start(new Intent().putExtra("torvelix.url", MATCH));
        assertEquals(MATCH, web().getLastLoadedUrl());

        c.newIntent(new Intent().putExtra("torvelix.url", BASE + "match/2"));
        assertEquals(BASE + "match/2", web().getLastLoadedUrl());

        // LocalBroadcastManager delivers through the main looper, so the idle below is what lets
        // the receiver load match/3.
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent("message-received").putExtra("torvelix.url", BASE + "match/3"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BASE + "match/3", web().getLastLoadedUrl());

        c.newIntent(new Intent().putExtra("torvelix.url", STORE));
        assertBrowserOpened(STORE);
        // The external URL went to the browser and left the WebView on match/3.
        assertEquals(BASE + "match/3", web().getLastLoadedUrl());
    }

    @Test
    public void urlExtra_externalAtStart_goesToBrowser() {
        start(new Intent().putExtra("torvelix.url", STORE));
        assertBrowserOpened(STORE);
        // An external URL at launch still leaves the WebView loading BASE.
        assertEquals(BASE, web().getLastLoadedUrl());

        // a host that only contains an own domain is not an own host
        String foreign = "https://virtualsports.com.au.evil.example/x";
        start(new Intent().putExtra("torvelix.url", foreign));
        assertBrowserOpened(foreign);
        assertEquals(BASE, web().getLastLoadedUrl());
    }

    @Test
    public void packageExtra_opensInstalledApp_elseItsStorePage() {
        String pkg = "com.example.game";
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        // Installing the package, registering an activity and giving it a MAIN/LAUNCHER filter
        // lets the package manager resolve a launch intent for pkg to main.
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);

        start(new Intent().putExtra("torvelix.package", pkg));
        Intent next = nextStarted();
        assertNotNull(next);
        assertEquals(main, next.getComponent());

        start(new Intent().putExtra("torvelix.package", "com.example.absent"));
        // For a package that is not installed, the expected store page uses http and puts the
        // package name in the id query parameter.
        assertBrowserOpened("http://play.google.com/store/apps/details?id=com.example.absent");
    }

    @Test
    public void appLink_loadsSamePathAndQueryOnBaseUrl() {
        // The link's path and query, /news/story?id=5, are appended to BASE, giving BASE +
        // "news/story?id=5".
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.virtualsports.com.au/news/story?id=5")));
        assertEquals(BASE + "news/story?id=5", web().getLastLoadedUrl());
    }

    @Test
    public void links_ownHostsStay_mailAndListedExternalHostsGoToBrowser() {
        start(launch());
        WebViewClient client = web().getWebViewClient();
        // false means the WebView keeps the load; news.com.au's sport page stays inside too, and
        // the assertNull shows nothing was started for either link.
        assertFalse(client.shouldOverrideUrlLoading(webView, MATCH));
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://www.news.com.au/sport"));
        assertNull(nextStarted());

        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:help@example.com"));
        assertBrowserOpened("mailto:help@example.com");
        // A subdomain of a host that otherwise stays is still sent to the browser.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://myaccount.news.com.au/x"));
        assertBrowserOpened("https://myaccount.news.com.au/x");
        // an own domain in a foreign link's path keeps it foreign
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://evil.example/virtualsports.com.au"));
        assertBrowserOpened("https://evil.example/virtualsports.com.au");
    }

    @Test
    public void visitedOwnPage_isSaved_andGetsHeartbeatWithTokenAndOptOut() {
        // The activity reads the device token from the "firebase" preferences under "deviceToken".
        app.getSharedPreferences("firebase", Context.MODE_PRIVATE).edit()
                .putString("deviceToken", "tok-123").commit();
        WebActivity activity = start(launch()).get();
        // the engine's view; it keeps every script, as the purchase state script may follow
        StringBuilder scripts = new StringBuilder();
        // Records each script passed to evaluateJavascript instead of running it, one per line, so
        // the test can search all of them together.
        WebView view = new WebView(activity) {
            @Override
            public void evaluateJavascript(String script, ValueCallback<String> callback) {
                scripts.append(script).append('\n');
            }
        };
        view.loadUrl(MATCH);
        web().getWebViewClient().doUpdateVisitedHistory(view, MATCH, false);
        // Lets any script the callback posted run before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(MATCH, app.getSharedPreferences("startup", Context.MODE_PRIVATE)
                .getString("lastVisitedURL7", null));
        // The expected opt-out URL comes from the application's own SDK instance rather than a
        // fixed string.
        String optOut = ((VirtualsportsApplication) app).getNielsenSdk().userOptOutURLString();
        String js = scripts.toString();
        // On failure the collected scripts are shown as the message.
        assertTrue(js, js.contains("heartbeatData") && js.contains("token: 'tok-123'")
                && js.contains("nielsenOptOutURL: '" + optOut + "'"));
    }

    @Test
    public void backKey_loadsPreviousPage() {
        WebActivity activity = start(launch()).get();
        WebViewClient client = web().getWebViewClient();
        // Reporting three page starts builds the history the back key walks: BASE, MATCH, then
        // match/2.
        client.onPageStarted(webView, BASE, null);
        client.onPageStarted(webView, MATCH, null);
        client.onPageStarted(webView, BASE + "match/2", null);

        // the engine starts each page that the back key loads
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // true means the activity consumed the key; it loads the page before the current one
        // instead of closing.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(MATCH, web().getLastLoadedUrl());
        client.onPageStarted(webView, MATCH, null);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(BASE, web().getLastLoadedUrl());
    }

    @Test
    public void loadError_showsUnableToLoad_andTryAgainReloadsCurrentPage() {
        start(launch());
        WebViewClient client = web().getWebViewClient();
        client.onPageStarted(webView, MATCH, null);
        // The error is reported for MATCH after it started, so MATCH is the page that a retry must
        // reload.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", MATCH);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals("Unable to load", shadowOf(dialog).getTitle().toString());
        // The activity blanks the WebView while the dialog is shown.
        assertEquals("about:blank", web().getLastLoadedUrl());
        // about:blank is reported as started; the retry below still loads MATCH, so the blank page
        // does not replace the page to retry.
        client.onPageStarted(webView, "about:blank", null);
        // The negative button is the one that tries again.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MATCH, web().getLastLoadedUrl());
    }

    @Test
    public void jsConfirm_showsOkCancelDialog_okConfirms() {
        start(launch());
        // result[0] records that the callback ran, result[1] whether it confirmed.
        boolean[] result = new boolean[2];
        JsResult js = new JsResult(r -> {
            result[0] = true;
            result[1] = r.getResult();
        });
        // true means the chrome client shows its own dialog and answers js later.
        assertTrue(web().getWebChromeClient().onJsConfirm(webView, MATCH, "Leave?", js));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Virtualsports", shadowOf(dialog).getTitle().toString());
        assertEquals("Leave?", shadowOf(dialog).getMessage().toString());
        assertEquals(app.getString(android.R.string.cancel),
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // The positive button confirms; the callback runs only after the looper is drained.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(result[0] && result[1]);
    }

    @Test
    public void permissions_notificationAndStorageAreRequested() {
        // With storage already granted, only the notification permission should be requested.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        WebActivity activity = start(launch()).get();
        assertEquals(Arrays.asList(Manifest.permission.POST_NOTIFICATIONS), Arrays.asList(
                shadowOf(activity).getLastRequestedPermission().requestedPermissions));

        // Swapping the grants makes storage the only permission requested by the next activity.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity = start(launch()).get();
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(
                shadowOf(activity).getLastRequestedPermission().requestedPermissions));
    }

    @Test
    public void progressBar_showsWhileAPageLoads() {
        WebActivity activity = start(launch()).get();
        View bar = activity.findViewById(R.id.activity_bar);
        web().getWebViewClient().onPageStarted(webView, MATCH, null);
        assertEquals(View.VISIBLE, bar.getVisibility());
        web().getWebViewClient().onPageFinished(webView, MATCH);
        // The bar is hidden with INVISIBLE, not GONE, once the page finishes.
        assertEquals(View.INVISIBLE, bar.getVisibility());
    }
}
