/*
 * Exercises Store through the JavaScript interface that WebActivity installs as "Android".
 * Purchase calls record the chosen sku, connect calls and saved visits hand the page a
 * NOT_SUBSCRIBED status, and params without an email do nothing. Under Robolectric, NOT_SUBSCRIBED
 * is the only status the tests expect.
 */
package com.torvelix.virtualsports.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.news.receipt.utils.ReceiptServicePreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    private static final String FAN = "{\"email\":\"fan@virtualsports.example\"}";
    /**
     * The fragment that Store's purchase script contains for that status.
     */
    private static final String NOT_SUBSCRIBED = "purchaseData = {status: 'NOT_SUBSCRIBED'}";

    private WebActivity activity;
    private WebView webView;
    private WebAppInterface android;

    @Before
    public void start() throws Exception {
        activity = Robolectric.buildActivity(WebActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        webView = activity.findViewById(R.id.webview);
        android = (WebAppInterface) shadowOf(webView).getJavascriptInterface("Android");
        idle();
        // Drops activities started during setup, so later getNextStartedActivity checks see only
        // the test's own.
        shadowOf(activity).clearNextStartedActivities();
    }

    private void idle() throws InterruptedException {
        // Several idle-and-sleep rounds let work that finishes on other threads post back to the
        // main looper and run.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** What the page is handed while the action runs ("none" if nothing). */
    private String handedTo(Runnable action) throws InterruptedException {
        // A marker script: if the action hands the page nothing, the last evaluated script is
        // still "none".
        webView.evaluateJavascript("none", null);
        action.run();
        idle();
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    private String productId() {
        // The product id stored by the most recent purchase call, or null if none has been made.
        return new ReceiptServicePreference(activity).getProductId();
    }

    @Test
    public void purchase_subscribesToItsSku_launchesNoBillingFlow_pageIsNotSubscribed() throws Exception {
        android.purchaseCode(FAN);
        idle();
        // purchaseCode leads to code.yearly and purchaseSuperCoachPlus to supercoachplus.29, the
        // two skus Store's service knows.
        assertEquals("code.yearly", productId());
        android.purchaseSuperCoachPlus(FAN);
        idle();
        assertEquals("supercoachplus.29", productId());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains(NOT_SUBSCRIBED));
    }

    @Test
    public void connect_handsThePageNotSubscribed_paramsWithoutEmailDoNothing() throws Exception {
        assertTrue(handedTo(() -> android.connect(FAN)).contains(NOT_SUBSCRIBED));
        assertEquals("none", handedTo(() -> {
            android.connect("{}");
            android.connect("not json");
            android.purchaseCode("{\"name\":\"fan\"}");
            android.purchaseSuperCoachPlus(null);
        }));
        assertNull(productId());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void savedVisit_handsThePageTheStatus() throws Exception {
        String match = "https://app.virtualsports.com.au/match";
        webView.loadUrl(match);
        // A visit recorded in history makes the page receive the current status again.
        assertTrue(handedTo(() -> shadowOf(webView).getWebViewClient()
                .doUpdateVisitedHistory(webView, match, false)).contains(NOT_SUBSCRIBED));
    }
}
