/*
 * Checks PushMessagingService together with the app's WebActivity. A new token is stored in
 * preferences and later appears in the heartbeat script the page gets after a saved visit. A
 * message carrying a URL makes the open WebView load it, while a message without one leaves the
 * WebView as it was.
 */
package com.torvelix.virtualsports.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PushMessagingServiceTest {

    private static final String NEWS = "https://app.virtualsports.com.au/news";

    private PushMessagingService service;
    private WebView webView;

    @Before
    public void start() {
        // create() runs the service's onCreate, so it has a Context for preferences and the
        // broadcast manager.
        service = Robolectric.buildService(PushMessagingService.class).create().get();
    }

    private void startActivity() {
        WebActivity activity = Robolectric.buildActivity(WebActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        webView = activity.findViewById(R.id.webview);
        // Lets main-thread work queued during activity setup run before the test acts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void newToken_isKept_andTheHeartbeatAfterASavedVisitCarriesIt() {
        service.onNewToken("token-42");
        assertEquals("token-42", RuntimeEnvironment.getApplication()
                .getSharedPreferences("firebase", Context.MODE_PRIVATE).getString("deviceToken", null));

        startActivity();
        String match = "https://app.virtualsports.com.au/match";
        webView.loadUrl(match);
        // The log is cleared right before the visit, so only scripts logged for this visit are
        // searched.
        ShadowLog.clear();
        shadowOf(webView).getWebViewClient().doUpdateVisitedHistory(webView, match, false);
        // WebFragment logs each script it evaluates; the purchase script is evaluated after the heartbeat
        assertTrue(ShadowLog.getLogsForTag("VIRTUALSPORTS").stream()
                .anyMatch(log -> log.msg.contains("heartbeatData") && log.msg.contains("token: 'token-42'")));
    }

    @Test
    public void message_withUrl_loadsItInTheOpenApp_withoutUrl_changesNothing() {
        startActivity();
        // LocalBroadcastManager delivers through the main looper, so the test idles it before
        // checking the loaded URL.
        service.onMessageReceived(new RemoteMessage.Builder("x").addData("torvelix.url", NEWS).build());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(NEWS, shadowOf(webView).getLastLoadedUrl());

        webView.loadUrl("https://app.virtualsports.com.au/match");
        service.onMessageReceived(new RemoteMessage.Builder("x").addData("other", "y").build());
        shadowOf(Looper.getMainLooper()).idle();
        // The URL loaded by hand is still the last one, so the message without the key triggered
        // no load.
        assertEquals("https://app.virtualsports.com.au/match", shadowOf(webView).getLastLoadedUrl());
    }
}
