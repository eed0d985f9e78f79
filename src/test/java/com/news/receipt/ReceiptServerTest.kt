/*
 * Runs ReceiptService and its data sources against a live HTTP server whose state lasts the whole
 * run, so order ids and purchase tokens carry a random run id. It checks token fetching and
 * caching, the error codes for a purchase published twice, receipt add, find and update, and that
 * wrong client secrets store no token.
 */
package com.news.receipt

import android.app.Application
import android.os.Looper
import com.android.billingclient.api.Purchase
import com.news.receipt.datasource.CommerceDataSource
import com.news.receipt.datasource.MosaicDataSource
import com.news.receipt.datasource.MosaicTokenGeneratorDataSource
import com.news.receipt.network.ReceiptServiceEndpointException
import com.news.receipt.utils.ReceiptServicePreference
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Against the stand-in server (bash stubs/server/start.sh); its state lasts the run, so ids are unique. */
@RunWith(RobolectricTestRunner::class)
class ReceiptServerTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Reads the same preferences the service writes, so tests see stored tokens and flags
     * directly.
     */
    private val pref = ReceiptServicePreference(app)
    private val run = UUID.randomUUID().toString()
    private val fan = "fan@virtualsports.example"

    /**
     * Credentials default to values the server accepts; wrongClientSecretsLeaveNoToken passes
     * others.
     */
    private fun build(receiptSecret: String = "receipt-client-secret", identitySecret: String = "identity-client-secret") =
        ReceiptService.Builder(app)
            .setOriginApplicationName("virtualsports").setSourceApplicationName("virtualsports-android")
            .setAppId("virtualsports").setSiteId("virtualsports")
            .setMosaicClientId("virtualsports-receipt-client").setMosaicClientSecret(receiptSecret)
            .setMosaicApiKey("receipt-api-key")
            .setAuth0ClientId("virtualsports-identity-client").setAuth0ClientSecret(identitySecret)
            .setCommerceApiKey("commerce-api-key")
            .setSkuSubscription("code.yearly").build()

    /**
     * A minimal Play purchase JSON. The order id and purchaseTime vary per call, while the
     * purchase token stays fixed for the run.
     */
    private fun purchaseJson(order: String, time: Long = 1) =
        """{"orderId":"$order","packageName":"com.torvelix.virtualsports.core","productId":"code.yearly",""" +
            """"purchaseTime":$time,"purchaseState":0,"purchaseToken":"tok-$run","autoRenewing":true,"acknowledged":false}"""

    @Test fun buildingFetchesAndStoresReceiptApiToken() {
        build()
        val end = System.currentTimeMillis() + 15_000
        // The token arrives in the background after build(), so the loop idles the main looper and
        // polls for up to 15 seconds.
        while (pref.getMosaicToken() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertNotNull(pref.getMosaicToken()?.access_token)
        assertNotNull(pref.getMosaicToken()?.generate_time)
    }

    @Test fun checkEmailExistKeepsIdentityTokenUntilForced() = runBlocking {
        val service = build()
        assertTrue(service.checkEmailExist(fan))
        val first = pref.getAuth0Token()?.access_token
        assertNotNull(first)
        assertFalse(service.checkEmailExist("nobody-$run@virtualsports.example"))
        // An unknown email still uses the cached identity token, so the stored access token is
        // unchanged.
        assertEquals(first, pref.getAuth0Token()?.access_token)

        // Forcing makes the next call fetch a new token, and the flag is cleared once it has been
        // used.
        service.setForceRefreshToken(true)
        assertTrue(service.checkEmailExist(fan))
        assertNotEquals(first, pref.getAuth0Token()?.access_token)
        assertFalse(pref.shouldForceRefreshToken())
    }

    @Test fun samePurchasePublishedTwiceReportsAlreadyOrDoubleConnected() {
        build()
        val commerce = CommerceDataSource(app)
        val purchase = Purchase(purchaseJson("GPA.$run"), "sig")
        // Returns "true" on success, or the server's error code carried in the exception message.
        fun publish(userId: String, customerId: String) = runBlocking {
            try {
                commerce.publisherAccount(userId, customerId, purchase, null, null, null).toString()
            } catch (e: ReceiptServiceEndpointException) {
                e.message
            }
        }
        assertEquals("true", publish("auth0|5f1a", "think-1001"))
        // The same purchase with the same user and customer gives one code; the same purchase for
        // another user gives a different one.
        assertEquals("16045", publish("auth0|5f1a", "think-1001"))
        assertEquals("16044", publish("auth0|5f1b", "think-1002"))
    }

    @Test fun receiptAddGetUpdate() = runBlocking {
        build()
        val mosaic = MosaicDataSource(app)
        val added = mosaic.addReceipt(purchaseJson("GPA.$run"))
        assertEquals("CREATED", added?.attributes?.payload?.status)
        // The added id is a String while found receipts carry an Int receiptId, hence toInt() in
        // the comparisons.
        val id = added!!.id
        val found = mosaic.getReceipt("GPA.$run")?.attributes?.payload?.receipts
        assertEquals(listOf(id.toInt() to "virtualsports"), found?.map { it.receiptId to it.appId })

        assertEquals("UPDATED", mosaic.updateReceipt(id, purchaseJson("GPA.$run-renewed", 2))?.attributes?.payload?.status)
        assertEquals(listOf(id.toInt()), mosaic.getReceipt("GPA.$run-renewed")?.attributes?.payload?.receipts?.map { it.receiptId })
        // Updating an id the server does not hold yields null rather than throwing.
        assertNull(mosaic.updateReceipt("999999999", purchaseJson("GPA.$run")))
    }

    @Test fun wrongClientSecretsLeaveNoToken() = runBlocking {
        val service = build(receiptSecret = "wrong", identitySecret = "wrong")
        // With a rejected secret, the forced refresh returns null and nothing is stored.
        assertNull(MosaicTokenGeneratorDataSource(app).refreshToken(true))
        assertNull(pref.getMosaicToken())
        assertFalse(service.checkEmailExist(fan))
        assertNull(pref.getAuth0Token())
    }
}
