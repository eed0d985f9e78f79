/*
 * Checks the receipt library's rules without the network. Signature verification must reject each
 * malformed or unsigned input. Pricing phases built from JSON are sorted into free-trial, monthly,
 * one-month-offer and annual slots. The purchased flow maps billing states to booleans.
 */
package com.news.receipt

import com.android.billingclient.api.ProductDetails.PricingPhase
import com.android.billingclient.api.ProductDetails.RecurrenceMode.FINITE_RECURRING
import com.android.billingclient.api.ProductDetails.RecurrenceMode.INFINITE_RECURRING
import com.news.receipt.datasource.BillingDataSource.SkuState
import com.news.receipt.datasource.IsPurchasedMappedFlow
import com.news.receipt.utils.Security
import com.news.receipt.utils.getAnnualPrice
import com.news.receipt.utils.getMonthlyPrice
import com.news.receipt.utils.getOneMonthOfferPrice
import com.news.receipt.utils.isFreeTrialAvailable
import java.io.File
import java.security.KeyStore
import java.util.Base64
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReceiptRulesTest {
    /**
     * Standard Base64 from the JVM, the text form these tests pass as keys and signatures.
     */
    private fun b64(bytes: ByteArray) = Base64.getEncoder().encodeToString(bytes)

    @Test fun verifyPurchaseRejects() {
        // A real RSA public key whose private half nobody here holds: a CA's, from the JDK's trust store
        val cacerts = KeyStore.getInstance(File(System.getProperty("java.home"), "lib/security/cacerts"), null as CharArray?)
        // Takes the first RSA entry's X.509-encoded public key: a well-formed key the test cannot
        // sign for, so the signature check must fail on the signature itself, not on parsing.
        val key = b64(cacerts.aliases().asSequence().map { cacerts.getCertificate(it).publicKey }.first { it.algorithm == "RSA" }.encoded)
        val data = """{"orderId":"GPA.1","productId":"code.yearly","purchaseState":0}"""
        val sig = b64(ByteArray(256))
        assertFalse(Security.verifyPurchase("", data, sig))
        assertFalse(Security.verifyPurchase(key, "", sig))
        assertFalse(Security.verifyPurchase(key, data, null))
        assertFalse("Base64 that is no key", Security.verifyPurchase(b64("not a key".toByteArray()), data, sig))
        assertFalse("wrong signature", Security.verifyPurchase(key, data, sig))
        // Text that is not Base64 still yields false rather than an exception.
        assertFalse("unreadable signature", Security.verifyPurchase(key, data, "%%%"))
    }

    /**
     * PricingPhase is built through its declared JSONObject constructor, made accessible by
     * reflection. Only period, formatted price, recurrence mode and cycle count vary, and cycles
     * defaults to 0 for infinite phases.
     */
    private fun phase(period: String, price: String, mode: Int, cycles: Int = 0): PricingPhase =
        PricingPhase::class.java.getDeclaredConstructor(JSONObject::class.java).apply { isAccessible = true }
            .newInstance(JSONObject().put("billingPeriod", period).put("formattedPrice", price)
                .put("priceAmountMicros", 0L).put("priceCurrencyCode", "AUD")
                .put("recurrenceMode", mode).put("billingCycleCount", cycles))

    @Test fun freeTrialNeedsFourWeeksTwoDaysPricedFree() {
        // Only this counts as a free trial: period P4W2D, one finite cycle, formatted price
        // exactly "FREE". A localized zero price, or "Free" over P1M, does not.
        assertTrue(listOf(phase("P4W2D", "FREE", FINITE_RECURRING, 1)).isFreeTrialAvailable())
        assertFalse(listOf(phase("P4W2D", "A$0.00", FINITE_RECURRING, 1)).isFreeTrialAvailable())
        assertFalse(listOf(phase("P1M", "Free", FINITE_RECURRING, 1)).isFreeTrialAvailable())
    }

    @Test fun pricePhasesPickedByPeriodRecurrenceAndCycles() {
        val twoMonthIntro = phase("P1M", "A$1.99", FINITE_RECURRING, 2)
        val oneMonthOffer = phase("P1M", "A$0.99", FINITE_RECURRING, 1)
        val monthly = phase("P1M", "A$4.99", INFINITE_RECURRING)
        val annual = phase("P1Y", "A$49.99", INFINITE_RECURRING)
        val phases = listOf(twoMonthIntro, oneMonthOffer, monthly, annual)
        // Each getter picks a phase by period, recurrence and cycles: P1M infinite is monthly, P1M
        // finite with one cycle is the offer, P1Y infinite is annual. The two-cycle intro fits
        // none of them, so lists lacking a match give null.
        assertSame(monthly, phases.getMonthlyPrice())
        assertSame(oneMonthOffer, phases.getOneMonthOfferPrice())
        assertSame(annual, phases.getAnnualPrice())
        assertNull(listOf(twoMonthIntro).getMonthlyPrice())
        assertNull(listOf(twoMonthIntro, monthly).getOneMonthOfferPrice())
        assertNull(listOf(monthly).getAnnualPrice())
    }

    @Test fun onlyPurchasedAndAcknowledgedMapsToTrue() = runBlocking {
        // Of the four SkuState values, taken in declaration order, only the last maps to true.
        assertEquals(listOf(false, false, false, true), IsPurchasedMappedFlow(SkuState.values().asList().asFlow()).toList())
    }
}
