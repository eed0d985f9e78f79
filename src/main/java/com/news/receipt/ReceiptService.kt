/*
 * ReceiptService is configured through its Builder. On construction it stores each non-null
 * setting in ReceiptServicePreference, creates the billing, commerce and Mosaic data sources, and
 * starts coroutines on a main-thread scope. The billing source is created only when a public key
 * is supplied, so every billing-backed call falls back to false, null or a no-op without one. One
 * coroutine watches new purchases and refreshes them when the configured subscription SKU appears,
 * while another refreshes a Mosaic token. The public methods delegate account checks to the
 * commerce or billing source and launch the billing flow for the single configured SKU.
 */
package com.news.receipt

import android.app.Activity
import android.content.Context

import com.news.receipt.datasource.BillingDataSource
import com.news.receipt.datasource.CommerceDataSource
import com.news.receipt.datasource.MosaicDataSource
import com.news.receipt.datasource.MosaicTokenGeneratorDataSource
import com.news.receipt.utils.ReceiptServicePreference
import com.news.receipt.utils.SubscriptionStatusListener

import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus

/**
 * The constructor is private, so instances come only from Builder.build, which passes the Builder
 * fields in this parameter order.
 */
class ReceiptService  private constructor(
    context: Context,
    private val originApplicationName: String?,
    private val sourceApplicationName: String?,
    private val appId: String?,
    private val skuSubscription: String?,
    private val allSubscriptionSkus:Array<String>?,
    private val base64EncodedPublicKey: String?,
    private val mosaicClientId: String?,
    private val mosaicClientSecret: String?,
    private val mosaicApiKey: String?,
    private val auth0ClientId: String?,
    private val auth0ClientSecret: String?,
    private val commerceApiKey:String?,
    private val siteId:String?,
    private val dataSource: DataSource?,
    ) {

    /**
     * For example, with allSubscriptionSkus null or empty and skuSubscription "a", this gives
     * ["a"]; with both absent it gives an empty array. A non-empty allSubscriptionSkus is used as
     * given, whether or not it contains skuSubscription.
     */
    private val skuList: Array<String> = if (allSubscriptionSkus.isNullOrEmpty()) {
        skuSubscription?.let { arrayOf(it) } ?: arrayOf()
    } else {
        allSubscriptionSkus
    }

    /**
     * MainScope runs on Dispatchers.Main, and adding Job() replaces its SupervisorJob with a plain
     * Job, so an uncaught failure in one child cancels the scope and its other children.
     */
    private val lifecycleScope = MainScope() + Job()

    private var billingDataSource: BillingDataSource? = null
    private var commerceDataSource: CommerceDataSource? = null
    private var mosaicDataSource: MosaicDataSource? = null
    /**
     * Property initializers and init blocks run in declaration order, so preference must be
     * declared above the init block that writes to it.
     */
    private var preference = ReceiptServicePreference(context)

    /**
     * Only non-null arguments are written. A null argument leaves any value already stored in
     * preferences unchanged rather than clearing it.
     */
    init {
        originApplicationName?.let {
            preference.setOriginApplicationName(it)
        }

        sourceApplicationName?.let {
            preference.setSourceApplicationName(it)
        }

        appId?.let {
            preference.setAppId(it)
        }

        mosaicClientId?.let {
            preference.setMosaicClientId(it)
        }

        mosaicClientSecret?.let {
            preference.setMosaicClientSecret(it)
        }

        mosaicApiKey?.let {
            preference.setMosaicApiKey(it)
        }

        auth0ClientId?.let {
            preference.setAuth0ClientId(it)
        }

        auth0ClientSecret?.let {
            preference.setAuth0ClientSecret(it)
        }

        skuSubscription?.let {
            preference.setProductId(it)
        }

        commerceApiKey?.let {
            preference.setCommerceApiKey(it)
        }

        siteId?.let{
            preference.setSiteId(it)
        }

        dataSource?.let{
            preference.setDataSource(it)
        }


        // initializeDataSources must come first because postMessagesFromBillingFlow reads
        // billingDataSource. Both run after every preference write above.
        initializeDataSources(context)
        postMessagesFromBillingFlow()
    }

    /**
     * Ends silently when there is no billing source or getNewPurchases returns null. Each emission
     * is a collection of product IDs, and only entries equal to skuSubscription trigger a refresh,
     * so other SKUs in skuList are ignored here.
     */
    private fun postMessagesFromBillingFlow() {
        lifecycleScope.launch {
            try {
                billingDataSource?.let {
                    val purchases = it.getNewPurchases() ?: return@launch
                    purchases.collect() { purchases ->
                        purchases.forEach { productId ->
                            if (productId == skuSubscription) {
                                // The refresh runs once per matching entry, so an emission that
                                // lists the SKU twice refreshes twice.
                                billingDataSource?.refreshPurchases()
                            }
                        }
                    }
                }
            } catch (err: Throwable) {
                // The exception is caught and printed, not rethrown, so it does not cancel
                // lifecycleScope. Purchase collection still stops for the life of this instance.
                err.printStackTrace()
            }
        }
    }

    private fun initializeDataSources(context: Context) {
        base64EncodedPublicKey?.let{
            // The application context is passed, so the billing source holds no reference to an
            // Activity context.
            billingDataSource = BillingDataSource.getInstance(it, context.applicationContext,
                lifecycleScope, null, skuList, null)
        }

        // The commerce and Mosaic sources are always created, so they are non-null after
        // construction regardless of configuration.
        commerceDataSource = CommerceDataSource(context)
        mosaicDataSource = MosaicDataSource(context)


        // The token refresh runs asynchronously and its result is not awaited. Construction
        // returns before it finishes, and it uses the original context, not applicationContext.
        lifecycleScope.launch {
            val mosaicTokenDataSource = MosaicTokenGeneratorDataSource(context)
            mosaicTokenDataSource.refreshToken(true)
        }
    }


    /**
     * @param subscriptionStatusListener SubscriptionStatusListener
     * register subscription status listener with the billing data source
     */
    fun addSubscriptionListener(subscriptionStatusListener: SubscriptionStatusListener) = apply {
        // apply returns this ReceiptService for chaining. Without a billing source the listener is
        // silently not registered.
        billingDataSource?.addSubscriptionListener(subscriptionStatusListener)
    }

    fun removeSubscriptionListener(subscriptionStatusListener: SubscriptionStatusListener) = apply {
        billingDataSource?.removeSubscriptionListener(subscriptionStatusListener)
    }

    /**
     * ReceiptService function
     * @check if user already active PlayStore subscription
     * @return Boolean
     */
    fun isPlayStoreSubscribed(): Boolean = billingDataSource?.isPurchased() ?: false

    /**
     * ReceiptService function
     * @param String
     * @check whether email default appId registered or not
     * @return Boolean
     */
    suspend fun checkEmailExist(email: String?): Boolean {
        // Returns false when email is null or when validateEmail yields null; no request is made
        // for a null email.
        return email?.let { commerceDataSource?.validateEmail(it) } ?: false
    }

    /**
     * ReceiptService function
     * @check if user already connect Playstore Subscription with default appId credential
     * @return Boolean
     */
    suspend fun isConnected() : Boolean {
        // Returns false when no billing source exists, even if an account was connected in an
        // earlier session.
        return billingDataSource?.checkIsConnected() ?: false
    }

    /**
     * ReceiptService function
     * @param String
     * @check connect PlayStore subscription with default appId credential
     * @return Unit
     */
    suspend fun connectAccount(email: String?) {
        // The connected flag is cleared before delegating, so it reads false while the connection
        // is in progress or if connectAccount throws.
        preference.setIsUserAccountConnected(false)
        billingDataSource?.connectAccount(email)
    }

    /**
     * ReceiptService function
     * @param String
     * @check process to PlayStore Subscription with appId default credential
     * @return Unit?
     */
    fun subscribe(email: String?, activity: Activity): Unit? {
        // Returns null when skuSubscription or the billing source is absent. Only skuSubscription
        // can be bought this way, never the other entries of skuList.
        return skuSubscription?.let {
            billingDataSource?.launchBillingFlow(email, activity, it)
        }
    }

    /**
     * ReceiptService function
     * @param String
     * @set User Email into billingDataSource
     * @return BillingDataSource?
     */
    fun setEmail(email: String?) : BillingDataSource? {
        // Passes through whatever the billing source returns, or null when it does not exist.
        return billingDataSource?.setEmail(email)
    }

    /**
     * ReceiptService function
     * @param Boolean
     * @set Force to Update Token
     * @return Unit
     */
     fun setForceRefreshToken(forceToRefresh: Boolean) {
        // Only stores the flag; no token refresh is started from this call.
        preference.setForceToRefreshToken(forceToRefresh)
    }

    /**
     * ReceiptService function
     * @param List<String>
     * @return a List of the PlayStore product price response modal
     * @return List<BillingDataSource.SubscriptionPriceDetails>?
     */
    suspend fun getPriceDetails(
        productIds: List<String>?
    ): List<BillingDataSource.SubscriptionPriceDetails>? {
        // Returns null when productIds is null or there is no billing source.
        return productIds?.let { billingDataSource?.getSubscriptionPriceDetails(it) }
    }

    /**
     * Builder for configure receipt service
     */
    data class Builder(
        var context: Context,
        var originApplicationName: String? = null,
        var sourceApplicationName: String? = null,
        var appId: String? = null,
        var skuSubscription: String? = null,
        var allSubscriptionSkus: Array<String>? = null,
        var base64EncodedPublicKey: String? = null,
        var mosaicClientId: String? = null,
        var mosaicClientSecret: String? = null,
        var mosaicApiKey: String? = null,
        var auth0ClientId: String? = null,
        var auth0ClientSecret: String? = null,
        var commerceApiKey: String? = null,
        var siteId: String? = null,
        var dataSource: DataSource? = DataSource.PROD,
    ) {

        fun setOriginApplicationName(originApplicationName: String) = apply { this.originApplicationName = originApplicationName }
        fun setSourceApplicationName(sourceApplicationName: String) = apply { this.sourceApplicationName = sourceApplicationName }
        fun setAppId(appId: String) = apply { this.appId = appId }
        fun setSkuSubscription(skuSubscription: String?) = apply { this.skuSubscription = skuSubscription }
        fun setAllSubscriptionSkus(allSubscriptionSkus: Array<String>?) = apply { this.allSubscriptionSkus = allSubscriptionSkus }
        fun setBase64EncodedPublicKey(base64EncodedPublicKey: String?) = apply { this.base64EncodedPublicKey = base64EncodedPublicKey }
        fun setMosaicClientId(mosaicClientId: String?) = apply { this.mosaicClientId = mosaicClientId }
        fun setMosaicClientSecret(mosaicClientSecret: String?) = apply { this.mosaicClientSecret = mosaicClientSecret }
        fun setMosaicApiKey(mosaicApiKey: String?) = apply { this.mosaicApiKey = mosaicApiKey }
        fun setAuth0ClientId(auth0ClientId: String?) = apply { this.auth0ClientId = auth0ClientId }
        fun setAuth0ClientSecret(auth0ClientSecret: String?) = apply { this.auth0ClientSecret = auth0ClientSecret }
        fun setCommerceApiKey(commerceApiKey: String?) = apply { this.commerceApiKey = commerceApiKey }
        fun setSiteId(siteId: String?) = apply { this.siteId = siteId }
        /**
         * Setting null here skips the preference write in init, so a previously stored data source
         * stays in effect.
         */
        fun setDatasource(dataSource: DataSource?) = apply { this.dataSource = dataSource }

        /**
         * Each call builds a new ReceiptService, repeating the preference writes, data source
         * creation and both coroutines. As a data class, Builder compares its Array field by
         * reference in equals.
         */
        fun build() = ReceiptService(this.context, this.originApplicationName,
            this.sourceApplicationName, this.appId, this.skuSubscription, this.allSubscriptionSkus,
            this.base64EncodedPublicKey, this.mosaicClientId, this.mosaicClientSecret, this.mosaicApiKey,
            this.auth0ClientId, this.auth0ClientSecret, this.commerceApiKey, this.siteId, this.dataSource)
    }

}
