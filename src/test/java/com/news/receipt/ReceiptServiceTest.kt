/*
 * Drives ReceiptService's Play billing side under Robolectric, with no network settings and the
 * app's own Play key. A listener records every status reported, and the billing singleton is
 * cleared before each test. The billing client's purchase listener is pulled out by reflection, so
 * purchase updates can be injected the way Play would send them.
 */
package com.news.receipt

import android.app.Activity
import android.app.Application
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.news.receipt.datasource.BillingDataSource
import com.news.receipt.utils.SubscriptionStatus
import com.news.receipt.utils.SubscriptionStatus.NOT_SUBSCRIBED
import com.news.receipt.utils.SubscriptionStatusListener
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Play billing answers "unavailable" under Robolectric: the unpaid case. */
@RunWith(RobolectricTestRunner::class)
class ReceiptServiceTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Every status reported, in order; tests compare it against exact lists.
     */
    private val heard = mutableListOf<SubscriptionStatus>()
    private val listener = object : SubscriptionStatusListener {
        override fun onSubscriptionResult(status: SubscriptionStatus) { heard += status }
    }
    // The app's placeholder Play key: no purchase passes the check against it.
    private val key = app.getString(com.torvelix.virtualsports.core.R.string.play_public_key)

    /** BillingDataSource keeps its first instance for the process; each test starts without one. */
    @Before fun noBillingSingleton() {
        // sInstance is a static field, so set(null, null) clears it. Without this, later tests
        // would reuse an earlier test's instance and its state.
        BillingDataSource::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
    }

    /**
     * Only billing settings are given: origin, source, Play key, both skus, and the one this
     * service subscribes to.
     */
    private fun build() = ReceiptService.Builder(app)
        .setOriginApplicationName("virtualsports").setSourceApplicationName("virtualsports-android")
        .setBase64EncodedPublicKey(key)
        .setAllSubscriptionSkus(arrayOf("supercoachplus.29", "code.yearly"))
        .setSkuSubscription("code.yearly").build()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test fun unpaidServiceReportsNotSubscribedAndLaunchesNoBillingFlow() {
        val service = build().addSubscriptionListener(listener)
        idle()
        // Exactly one NOT_SUBSCRIBED arrives once pending main-thread work has run.
        assertEquals(listOf(NOT_SUBSCRIBED), heard)
        assertFalse(service.isPlayStoreSubscribed())

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        service.subscribe("fan@virtualsports.example", activity)
        idle()
        // subscribe started no activity, and the billing-flow flag below stays false.
        assertNull(shadowOf(activity).nextStartedActivity)
        // The singleton was already made by build(), so this returns that same instance.
        assertFalse(runBlocking { BillingDataSource.getInstance(key, app, MainScope(), null, null, null)
            .getBillingFlowInProcess().first() })
    }

    @Test fun purchaseUpdatesFromPlay() {
        val service = build().addSubscriptionListener(listener)
        idle()
        // Drops the status heard at setup, so only statuses caused by the updates below are
        // counted.
        heard.clear()
        val billing = BillingDataSource.getInstance(key, app, MainScope(), null, null, null)
        val play = listenerOf(billing.billingClient)

        // Purchased and acknowledged, but signed by nobody: must not count.
        val json = """{"orderId":"GPA.1","packageName":"com.torvelix.virtualsports.core","productId":"code.yearly",""" +
            """"purchaseTime":1,"purchaseState":0,"purchaseToken":"tok-forged","autoRenewing":true,"acknowledged":true}"""
        // An OK update whose purchase fails the signature check changes nothing: not purchased,
        // not subscribed, no status reported.
        play.onPurchasesUpdated(result(BillingResponseCode.OK), mutableListOf(Purchase(json, "c2lnbmF0dXJl")))
        idle()
        assertFalse(runBlocking { billing.isPurchased("code.yearly").first() })
        assertFalse(service.isPlayStoreSubscribed())
        assertEquals(emptyList<SubscriptionStatus>(), heard)

        // Each failed response, cancelled or error, reports NOT_SUBSCRIBED once, giving two
        // entries.
        play.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null)
        play.onPurchasesUpdated(result(BillingResponseCode.ERROR), null)
        idle()
        assertEquals(listOf(NOT_SUBSCRIBED, NOT_SUBSCRIBED), heard)
    }

    private fun result(code: Int) = BillingResult.newBuilder().setResponseCode(code).build()

    /** The PurchasesUpdatedListener the billing client calls when Play reports purchases. */
    private fun listenerOf(client: Any): PurchasesUpdatedListener {
        // Walks the client's own fields, then each held object's fields, and returns the first
        // PurchasesUpdatedListener found one level down. error() throws if there is none.
        for (f in client.javaClass.declaredFields) {
            f.isAccessible = true
            val holder = f.get(client) ?: continue
            holder.javaClass.declaredFields.firstOrNull { it.type == PurchasesUpdatedListener::class.java }
                ?.let { it.isAccessible = true; return it.get(holder) as PurchasesUpdatedListener }
        }
        error("no PurchasesUpdatedListener in ${client.javaClass}")
    }
}
