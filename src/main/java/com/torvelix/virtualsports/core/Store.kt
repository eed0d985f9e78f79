/*
 * Connects a page in a WebView to the receipt service's Play subscription flow. One service is
 * built from string resources at construction, and this object listens for its status and hands
 * each status to the page as a JavaScript call. Page calls to purchase or connect carry JSON
 * params; without an email in them they do nothing. The WebView is a var, and while it is null
 * statuses are kept but not sent.
 */
package com.torvelix.virtualsports.core

import android.util.Log
import android.webkit.WebView

import androidx.fragment.app.FragmentActivity

import com.news.receipt.ReceiptService
import com.news.receipt.utils.SubscriptionStatus
import com.news.receipt.utils.SubscriptionStatusListener

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

import org.json.JSONObject

private const val LOG_TAG = "VIRTUALSPORTS"

class Store(private val activity: FragmentActivity, var webView: WebView?) : SubscriptionStatusListener {

    /**
     * The builder itself is kept, not just what it builds, so purchase can build a further service
     * that differs by the sku it subscribes to.
     */
    private val builder = ReceiptService.Builder(activity)
        .setOriginApplicationName(activity.getString(R.string.receipt_origin_application_name))
        .setSourceApplicationName(activity.getString(R.string.receipt_source_application_name))
        .setAppId(activity.getString(R.string.receipt_app_id))
        .setSiteId(activity.getString(R.string.receipt_site_id))
        .setMosaicClientId(activity.getString(R.string.receipt_client_id))
        .setMosaicClientSecret(activity.getString(R.string.receipt_client_secret))
        .setMosaicApiKey(activity.getString(R.string.receipt_api_key))
        .setAuth0ClientId(activity.getString(R.string.identity_client_id))
        .setAuth0ClientSecret(activity.getString(R.string.identity_client_secret))
        .setCommerceApiKey(activity.getString(R.string.commerce_api_key))
        .setBase64EncodedPublicKey(activity.getString(R.string.play_public_key))
        .setAllSubscriptionSkus(arrayOf("supercoachplus.29", "code.yearly"))

    private val receiptService = builder.build()
    private var status: SubscriptionStatus? = null

    init {

        receiptService.addSubscriptionListener(this)
        // setEmail(null) may return an observer; when it does, the observer is tied to the
        // activity's lifecycle.
        receiptService.setEmail(null)?.let { activity.lifecycle.addObserver(it) }
    }

    override fun onSubscriptionResult(status: SubscriptionStatus) {

        Log.v(LOG_TAG, "onSubscriptionResult: $status")

        this.status = status
        // The listener may be called off the main thread, and WebView calls must run on the UI
        // thread, hence the hop.
        activity.runOnUiThread { executeJavascriptForPurchase() }
    }

    fun purchase(params: String?, sku: String) {

        val email = email(params) ?: return

        // The service subscribes to, and publishes, the sku it was built with
        builder.setSkuSubscription(sku).build().subscribe(email, activity)
    }

    fun connect(params: String?) {

        val email = email(params) ?: return

        // connectAccount is a suspend function, so MainScope runs it on the main dispatcher
        // without blocking the caller.
        MainScope().launch { receiptService.connectAccount(email) }
    }

    fun executeJavascriptForPurchase() {

        val view = webView ?: return
        val current = status ?: return

        // For NOT_SUBSCRIBED this yields "purchaseData = {status: 'NOT_SUBSCRIBED'}", the fragment
        // StoreTest looks for. The VM namespace is created if absent, and purchase() is called
        // only if the page defined it.
        val js = "var VM = VM || {};VM.wrapperApp = VM.wrapperApp || {};VM.wrapperApp.purchaseData = {status: '" +
                current + "'};if (VM.wrapperApp.purchase) {VM.wrapperApp.purchase();}"

        Log.d(LOG_TAG, js)
        view.evaluateJavascript(js, null)
    }

    private fun email(params: String?): String? {

        return try {
            // optString gives an empty string for an absent email, which ifEmpty turns into null.
            // Malformed params throw and are caught below.
            JSONObject(params).optString("email").ifEmpty { null }
        } catch (e: Exception) {
            Log.d(LOG_TAG, "No email in params: $params")
            null
        }
    }
}
