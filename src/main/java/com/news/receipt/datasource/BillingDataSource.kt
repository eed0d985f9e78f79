package com.news.receipt.datasource

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClient.ProductType
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryProductDetailsParams.Product
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.consumePurchase
import com.android.billingclient.api.queryProductDetails
import com.android.billingclient.api.queryPurchasesAsync
import com.news.receipt.TAG
import com.news.receipt.model.GetReceiptResponse
import com.news.receipt.network.ReceiptServiceEndpointException
import com.news.receipt.utils.ReceiptServicePreference
import com.news.receipt.utils.Security
import com.news.receipt.utils.SubscriptionStatus.DOUBLE_CONNECT
import com.news.receipt.utils.SubscriptionStatus.NOT_SUBSCRIBED
import com.news.receipt.utils.SubscriptionStatus.SUBSCRIBED_CONNECTED
import com.news.receipt.utils.SubscriptionStatus.SUBSCRIBED_NOT_CONNECTED
import com.news.receipt.utils.SubscriptionStatusListener
import java.util.LinkedList
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Entry point for the Android Billing Library.
 * 
 * It will create an instance of [BillingClient] which needs to have [PurchasesUpdatedListener] to
 * catch state changes at purchase.
 * 
 * [BillingFlowParams] specifies the product the user wants to purchase and, if needed, the
 * subscription to be replaced.
 */
class BillingDataSource private constructor(
  private val base64Key: String,

  private val application: Context,

  /**
   * [CoroutineScope] used to handle the lifecycle of coroutine jobs. The scope is tied to the singleton class.
   */
  private val defaultScope: CoroutineScope,
  knownInappSKUs: Array<String>?,
  knownSubscriptionSKUs: Array<String>?,
  autoConsumeSKUs: Array<String>?
                         ) : LifecycleObserver, PurchasesUpdatedListener, BillingClientStateListener {

  /**
   * The purchase that is currently valid for the user, if any.
   */
  internal var currentValidPurchase: Purchase? = null

  /**
   * E-mail of the account the subscription is connected to.
   */
  internal var email: String? = null

  /**
   * Formatted price of the subscription
   */
  private var formattedPrice: String? = null

  /**
   * Whether the user account is connected to the subscription
   */
  internal var isConnected: Boolean? = null

  /**
   * Set when the user starts a billing flow
   */
  internal var isSubscriptionButtonClicked: Boolean = false

  /**
   * Price of the subscription in micro-units
   */
  private var priceAmountMicros: String? = null

  /**
   * Currency code of the subscription price
   */
  private var priceCurrencyCode: String? = null

  /**
   * Reconnect milliseconds need in start connection to google play.
   */
  private var reconnectMilliseconds: Long = RECONNECT_TIMER_START_MILLISECONDS

  /**
   * Time of the last successful product details response, used to decide when to re-query.
   */
  private var skuDetailsResponseTime: Long = -1 * RE_QUERY_SKU_DETAILS_TIME

  /**
   * A map of products/SKUs we know about to their [SkuState]. SkuStates are updated when purchases are made, or the
   * state is changed (consumed, etc).
   */
  private val skuStateMap: MutableMap<String, MutableStateFlow<SkuState>> = HashMap()

  /**
   * A map of products/SKUs we know about to their [ProductDetails], which hold the display information for a
   * given SKU.
   */
  private val skuDetailsMap: MutableMap<String, MutableStateFlow<ProductDetails?>> = HashMap()

  /**
   * Purchases that are currently being consumed.
   */
  private val purchaseConsumptionInProcess: MutableSet<Purchase> = HashSet()

  /**
   * SharedFlows that we use to send purchase events to collectors. The first sends the products of new
   * purchases, the second the products of purchases that have been consumed.
   */
  internal val newPurchaseFlow: MutableSharedFlow<List<String>> = MutableSharedFlow(
                                                                                  replay = 0,
                                                                                  extraBufferCapacity = 1
                                                                                  )
  /**
   * With no buffer, emit waits for current collectors; with no collectors, the value is dropped
   * because replay is 0. newPurchaseFlow above has one buffer slot instead.
   */
  private val purchaseConsumedFlow: MutableSharedFlow<List<String>> = MutableSharedFlow()

  /**
   * Whether a billing flow is currently in process.
   */
  private val billingFlowInProcess: MutableStateFlow<Boolean> = MutableStateFlow(false)

  private val mosaicDataSource: MosaicDataSource = MosaicDataSource(application)
  private val commerceDataSource: CommerceDataSource = CommerceDataSource(application)

  /**
   * To hold the list of [SubscriptionStatusListener] to get the subscription status from repository when any
   * events triggered from [BillingClient] interface
   */
  internal var subscriptionStatusListeners: MutableList<SubscriptionStatusListener> = mutableListOf()

  private val preference = ReceiptServicePreference(application)

  private val productDetailsResponseListener: ProductDetailsResponseListener = ProductDetailsResponseListenerImpl()

  private val purchasedUpdatedListener: PurchasesUpdatedListener = PurchasesUpdatedListenerImpl()

  /**
   * The client used to communicate with the Google Play Billing Library.
   */
  internal val billingClient: BillingClient = BillingClient.newBuilder(application)
    .setListener(purchasedUpdatedListener)
    .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
    .build()

  private val _productWithProductDetails =
    MutableStateFlow<Map<String, ProductDetails>>(emptyMap())
  val productWithProductDetails: StateFlow<Map<String, ProductDetails>> = _productWithProductDetails.asStateFlow()

  private val knownInappSKUs: List<String> =
    if (knownInappSKUs == null) ArrayList() else listOf(*knownInappSKUs)
  private val knownSubscriptionSKUs: List<String> =
    if (knownSubscriptionSKUs == null) ArrayList() else listOf(*knownSubscriptionSKUs)
  internal val knownAutoConsumeSKUs: MutableSet<String> = HashSet()

  /**
   * Registers the known SKUs and connects the BillingClient.
   */
  init {
    // Kotlin runs property initializers and init blocks in source order, so this block must stay
    // below the SKU lists, the maps and billingClient. The flows are registered before
    // startConnection, so billing callbacks find an entry for every known SKU.
    if (autoConsumeSKUs != null) {
      knownAutoConsumeSKUs.addAll(listOf(*autoConsumeSKUs))
    }
    /**
     * Initializing skuStateMap and skuDetailsMap for the known SKUs.
     * This reduces null checking later, but does mean we need to be disciplined about when we're "complete".
     */
    initializeFlows()

    /**
     * Connect the client to the Google Play Billing Library.
     */
      billingClient.startConnection(this)
  }

  /**
   * SharedFlows that we use to send purchase events to collectors. The first emits the products of new
   * purchases, the second the products of consumed purchases.
   */
  fun getNewPurchases(): SharedFlow<List<String>> {
    return newPurchaseFlow.asSharedFlow()
  }

  fun getConsumedPurchases(): SharedFlow<List<String>> {
    return purchaseConsumedFlow.asSharedFlow()
  }

  /**
   * Reports the result of a purchase to the subscription listeners.
   */
  override fun onPurchasesUpdated(
    billingResult: BillingResult,
    purchases: MutableList<Purchase>?
                                 ) {
    // Every outcome other than OK with a non-null list reports NOT_SUBSCRIBED to all listeners.
    when (val responseCode = billingResult.responseCode) {
      BillingResponseCode.OK -> {
        if (purchases == null) {
          Log.d(
               TAG,
               "Null Purchase List Returned from OK response!"
               )
          subscriptionStatusListeners.forEach { it.onSubscriptionResult(NOT_SUBSCRIBED) }
        }
        else {
          processPurchaseList(purchases, null)
          return
        }
      }
      BillingResponseCode.USER_CANCELED -> {
        Log.i(
             TAG,
             "onPurchasesUpdated: User canceled the purchase"
             )
        subscriptionStatusListeners.forEach { it.onSubscriptionResult(NOT_SUBSCRIBED) }
      }
      BillingResponseCode.DEVELOPER_ERROR -> {
        Log.e(
             TAG,
             "onPurchasesUpdated: Developer error means that Google Play " +
             "does not recognize the configuration. If you are just getting started, " +
             "make sure you have configured the application correctly in the " +
             "Google Play Console. The SKU product ID must match and the APK you " +
             "are using must be signed with release keys."
             )
        subscriptionStatusListeners.forEach { it.onSubscriptionResult(NOT_SUBSCRIBED) }
      }
      BillingResponseCode.ITEM_ALREADY_OWNED -> {
        Log.i(
             TAG,
             "onPurchasesUpdated: The user already owns this item"
             )
        subscriptionStatusListeners.forEach { it.onSubscriptionResult(NOT_SUBSCRIBED) }
      }
      else -> {
        Log.d(
             TAG,
             "BillingResult [" + billingResult.responseCode +  "]: " +  billingResult.debugMessage
             )
        subscriptionStatusListeners.forEach { it.onSubscriptionResult(NOT_SUBSCRIBED) }
      }
    }

    defaultScope.launch {
      billingFlowInProcess.emit(false)
    }
  }

  /**
   * Inits flows that live as long as the class itself.
   */
  private fun initializeFlows() {
    addSkuFlows(knownInappSKUs)
    addSkuFlows(knownSubscriptionSKUs)
  }

  /**
   * Add subscription listener to [subscriptionStatusListeners]
   *
   * @param [subscriptionStatusListener] subscription observer to be added.
   *
   */

  fun addSubscriptionListener(subscriptionStatusListener: SubscriptionStatusListener) {
    // The new listener is added before the status is sent, and the status goes to every registered
    // listener, not only the new one. checkIsConnected caches its first result, so the repeated
    // checks in the when branches agree.
    defaultScope.launch {
      isConnected = checkIsConnected()
      subscriptionStatusListeners.add(subscriptionStatusListener)
      when {
        currentValidPurchase != null && checkIsConnected() -> {
          subscriptionStatusListeners.forEach {
            it.onSubscriptionResult(SUBSCRIBED_CONNECTED)
          }
        }
        currentValidPurchase != null && !checkIsConnected() -> {
          subscriptionStatusListeners.forEach {
            it.onSubscriptionResult(SUBSCRIBED_NOT_CONNECTED)
          }
        }
        else -> {
          subscriptionStatusListeners.forEach {
            it.onSubscriptionResult(NOT_SUBSCRIBED)
          }
        }
      }
    }
  }

  /**
   * Remove a subscription listener from [subscriptionStatusListeners]
   *
   * @param [subscriptionStatusListener] subscription observer to be removed.
   *
   */

  fun removeSubscriptionListener(subscriptionStatusListener: SubscriptionStatusListener) {
    subscriptionStatusListeners.remove(subscriptionStatusListener)
  }
  /**
   * onBillingServiceDisconnected called when we've become disconnected from the Play Store.
   * We try to connect again using exponential backoff.
   */
  override fun onBillingServiceDisconnected() {
    retryBillingServiceConnectionWithExponentialBackoff()
  }

  /**
   * On success, queries the product details and purchases; otherwise retries the connection.
   */
  override fun onBillingSetupFinished(billingResult: BillingResult) {
    val responseCode = billingResult.responseCode
    val debugMessage = billingResult.debugMessage
    Log.d(TAG, "onBillingSetupFinished: $responseCode $debugMessage")
    if (responseCode == BillingResponseCode.OK) {
      // The billing client is ready. You can query product details here.
      // Reset the reconnect milliseconds
      reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS
      defaultScope.launch {
        // Retrieve a value for "productDetails" by calling querySkuDetailsAsync().
        querySkuDetailsAsync()
        // Refresh the purchases the user already owns.
        refreshPurchases()
      }
    } else {
      retryBillingServiceConnectionWithExponentialBackoff()
    }
  }

  /**
   * Retries the billing service connection with exponential backoff, maxing out at the time
   * specified by RECONNECT_TIMER_MAX_TIME_MILLISECONDS.
   */
  private fun retryBillingServiceConnectionWithExponentialBackoff() {
    // The retry is posted with the current delay, and only then is the delay doubled. The waits
    // are 1 s, 2 s, 4 s, and so on up to the 900,000 ms cap. onBillingSetupFinished resets the
    // delay to 1 s on success.
    handler.postDelayed(
      { billingClient.startConnection(this@BillingDataSource) },
      reconnectMilliseconds
                       )
    reconnectMilliseconds = min(
      reconnectMilliseconds * 2,
      RECONNECT_TIMER_MAX_TIME_MILLISECONDS
                               )
  }

  /**
   * Called by initializeFlows to create the various Skus wrappers around our MutableStateFlows. We pass Skus around
   * as strings, and so will use a map to associate string and the various levels of data surrounding the Sku.
   * @param skuList List<String> the list of skus that we want to create [MutableStateFlow]s for.
   */
  private fun addSkuFlows(skuList: List<String>?) {
    // A SKU listed twice, for example in both the in-app and subscription lists, gets new flows
    // that replace the earlier map entries. The collector started for the replaced details flow
    // keeps running.
    for (sku in skuList!!) {
      val state = MutableStateFlow(SkuState.SKU_STATE_UNPURCHASED)
      val details = MutableStateFlow<ProductDetails?>(null)
      // Re-queries product details when the first collector of a SKU's details appears, but only
      // if the last query is older than RE_QUERY_SKU_DETAILS_TIME. The timestamp starts at
      // -14,400,000 ms, so the first activation always queries: elapsedRealtime() minus
      // -14,400,000 exceeds 14,400,000 once the clock is above 0.
      details.subscriptionCount
             .map { count -> count > 0 } // map count into active/inactive flag
             .distinctUntilChanged() // only react to true<->false changes
             .onEach { isActive -> // configure an action
                      if (isActive && (SystemClock.elapsedRealtime() - skuDetailsResponseTime > RE_QUERY_SKU_DETAILS_TIME)) {
                        // The time is stamped before the query is sent. Another SKU becoming
                        // active within the next four hours therefore does not query again,
                        // whatever this query returns.
                        skuDetailsResponseTime = SystemClock.elapsedRealtime()
                        Log.v(TAG, "Skus not fresh, requerying")
                        querySkuDetailsAsync()
                      }
                     }
             .launchIn(defaultScope) // listen in the default scope
      skuStateMap[sku] = state
      skuDetailsMap[sku] = details
    }
  }

  /**
   * Returns a Flow that tells whether the SKU sent in as the first parameter is purchased.
   * @param sku String product ID.
   * @return Flow<Boolean> that holds if the item is purchased or not
   */

  fun isPurchased(sku: String): Flow<Boolean> {
    // Throws NullPointerException for a SKU that was not passed to getInstance.
    val skuStateFlow = skuStateMap[sku]
    return skuStateFlow!!.map { skuState ->
      skuState == SkuState.SKU_STATE_PURCHASED_AND_ACKNOWLEDGED
    }
   }

  /**
   * True as soon as any known SKU is purchased and acknowledged. With no known SKUs, it is false.
   */
  fun isPurchased(): Boolean {
      skuStateMap.forEach{
      val skuState = it.value
       if (skuState.value == SkuState.SKU_STATE_PURCHASED_AND_ACKNOWLEDGED)
         return true
      }
    return false
  }
  /**
   * Returns whether or not the user can purchase the SKU.
   * @param sku String product ID.
   * @return Flow<Boolean> that notifies purchase possible
   */
  fun canPurchase(sku: String): Flow<Boolean> {
    // True only while the SKU is unpurchased and its details have arrived. Both lookups throw for
    // an unknown SKU.
    val skuDetailsFlow = skuDetailsMap[sku]!!
    val skuStateFlow = skuStateMap[sku]!!
    return skuStateFlow.combine(skuDetailsFlow) { skuState, skuDetails ->
      skuState == SkuState.SKU_STATE_UNPURCHASED && skuDetails != null
    }
  }

  /**
   * Returns the title of the product for the given product ID.
   * @param sku String product ID.
   * @return Flow<String> that has the title of the product.
   */
  fun getSkuTitle(sku: String): Flow<String> {
    val skuDetailsFlow = skuDetailsMap[sku]
    return skuDetailsFlow!!.mapNotNull { skuDetails -> skuDetails?.title }
  }

  /**
   * Returns the price the device would be charged.
   * @param sku String product ID.
   * @return Flow<String> that has the price of the product.
   */
  fun getSkuPrice(sku: String): Flow<String> {
    val skuDetailsFlow = skuDetailsMap[sku]
    // Uses the one-time offer price only. Products without one, such as subscriptions, emit
    // nothing.
    return skuDetailsFlow!!.mapNotNull { skuDetails -> skuDetails?.oneTimePurchaseOfferDetails?.formattedPrice }
  }

  /**
   * Returns the description of the product for the given product ID.
   * @param sku String product ID.
   * @return Flow<String> that has the description of the product.
   */
  fun getSkuDescription(sku: String): Flow<String> {
    val skuDetailsFlow = skuDetailsMap[sku]
    return skuDetailsFlow!!.mapNotNull { skuDetails -> skuDetails?.description }
  }

  /**
   * Handles a product details response.
   * If there are products returned in the skuDetailsList variable we'll update the skuDetailsMap.
   * If not, we'll just print a warning and move on.
   *
   * @param billingResult Result of the call to the Google Play Billing.
   * @param skuDetailsList List of [ProductDetails].
   */
  private fun onSkuDetailsResponse(
    billingResult: BillingResult,
    skuDetailsList: List<ProductDetails>?
  ) {
    val responseCode = billingResult.responseCode
    val debugMessage = billingResult.debugMessage
    when (responseCode) {
      BillingResponseCode.OK -> {
        Log.i(TAG, "onSkuDetailsResponse: $responseCode $debugMessage")
        if (skuDetailsList.isNullOrEmpty()) {
          Log.e(
            TAG,
            "onSkuDetailsResponse: " +
              "Found null or empty SkuDetails. " +
              "Check to see if the SKUs you requested are correctly published " +
              "in the Google Play Console."
               )
        } else {
          for (skuDetails in skuDetailsList) {
            val sku = skuDetails.productId
            val skuDetailsMutableStateFlow = skuDetailsMap[sku]
            if (skuDetailsMutableStateFlow != null) {
              skuDetailsMutableStateFlow.tryEmit(skuDetails)
            } else {
              Log.e(
                TAG,
                "Unknown sku: $sku"
                   )
            }
          }
        }
      }
      BillingResponseCode.BILLING_UNAVAILABLE -> {
        Log.e(TAG, "onSkuDetailsResponse: $responseCode $debugMessage")
      }
      BillingResponseCode.ITEM_UNAVAILABLE -> {
        Log.e(TAG, "onSkuDetailsResponse: $responseCode $debugMessage")
      }
      BillingResponseCode.DEVELOPER_ERROR -> Log.e(
        TAG,
        "onSkuDetailsResponse: $responseCode $debugMessage"
                                                  )
      BillingResponseCode.ERROR -> Log.e(
        TAG,
        "onSkuDetailsResponse: $responseCode $debugMessage"
                                          )
      BillingResponseCode.USER_CANCELED -> Log.i(
        TAG,
        "onSkuDetailsResponse: $responseCode $debugMessage"
                                                )
      BillingResponseCode.FEATURE_NOT_SUPPORTED -> Log.wtf(
        TAG,
        "onSkuDetailsResponse: $responseCode $debugMessage"
                                                        )
      BillingResponseCode.ITEM_ALREADY_OWNED -> Log.wtf(
        TAG,
        "onSkuDetailsResponse: $responseCode $debugMessage"
                                                     )
      BillingResponseCode.ITEM_NOT_OWNED -> Log.wtf(
        TAG,
        "onSkuDetailsResponse: $responseCode $debugMessage"
                                                 )
      BillingResponseCode.SERVICE_DISCONNECTED -> Log.e(
        TAG,
        "onSkuDetailsResponse: $responseCode $debugMessage"
                                                       )
      BillingResponseCode.SERVICE_UNAVAILABLE -> Log.e(
        TAG,
        "onSkuDetailsResponse: $responseCode $debugMessage"
                                                      )
      else -> Log.wtf(
        TAG,
        "onSkuDetailsResponse: $responseCode $debugMessage"
                     )
    }
    // A successful response starts a new four-hour window. A failure moves the time back by one
    // window, so the next active collector queries again.
    if (responseCode == BillingResponseCode.OK) {
      skuDetailsResponseTime = SystemClock.elapsedRealtime()
    } else {
      skuDetailsResponseTime = -1 * RE_QUERY_SKU_DETAILS_TIME
    }
  }

  /**
   * Queries the product details of the known in-app and subscription SKUs.
   */
  private fun querySkuDetailsAsync() {
    if (knownInappSKUs.isNotEmpty()) {
      this.queryProductDetails(knownInappSKUs,ProductType.INAPP)
    }
    if (knownSubscriptionSKUs.isNotEmpty()) {
      this.queryProductDetails(knownSubscriptionSKUs,ProductType.SUBS)
    }
  }

  private fun queryProductDetails( productList : List<String>, productType :String)
  {
    val params = QueryProductDetailsParams.newBuilder()
    val products = mutableListOf<Product>()
    for (product in productList) {
      val newProduct = QueryProductDetailsParams.Product.newBuilder()
                                                        .setProductId(product)
                                                        .setProductType(productType)
                                                        .build()
      products.add(newProduct)
    }
    val queryProductDetailsParams =
      params.setProductList(products)
    Log.i(TAG, "queryProductDetailsAsync")
    billingClient.queryProductDetailsAsync(
      queryProductDetailsParams.build(),
      productDetailsResponseListener
    )
  }

  /**
   * In order to make purchases, you need the [ProductDetails] for the item you intend to purchase.
   * When the purchase flow has finished, onPurchasesUpdated() will be called and the result of the
   * purchase will be processed.
   */
  fun launchBillingFlow(
    localEmail: String?,
    activity: Activity?,
    sku: String,
    vararg upgradeSkusVarargs: String
  ) {
    this.email = localEmail
    val skuDetails = skuDetailsMap[sku]?.value
    if (skuDetails != null) {
      isSubscriptionButtonClicked = true
     val offerDetails = skuDetails.subscriptionOfferDetails

         val eligibleOffers =  offerDetails?.let { retrieveEligibleOffers(offerDetails = it) }
         val leastPricedOfferToken =  eligibleOffers?.let { leastPricedOfferToken(offerDetails = it) }

     // Only products with subscription offers get a builder. In-app products have no
     // subscriptionOfferDetails, so no billing flow is launched for them.
     val builder = if( leastPricedOfferToken != null)
     {
       billingFlowParamsBuilder(skuDetails,leastPricedOfferToken)
     } else {
       null
     }

      val upgradeSkus = arrayOf(*upgradeSkusVarargs)
      defaultScope.launch {
        val skuType = BillingClient.ProductType.SUBS
        val oldPurchaseList = getPurchases(upgradeSkus,skuType)
        // The replaced purchase is set only when exactly one owned subscription matches the
        // upgrade SKUs. With more than one, the flow is still launched, but without update
        // parameters.
        when (oldPurchaseList.size) {
          0 -> {
            // An existing purchase does not exist.
          }
          1 -> {
            // An existing purchase exists, so its token is used to replace that subscription.
            val oldSkuPurchase = oldPurchaseList[0]
            if (builder != null) {
              builder.setSubscriptionUpdateParams(
                BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                  .setOldPurchaseToken(oldSkuPurchase.purchaseToken)
                  .build()
              )
            }
          }
          else -> {
            Log.e(
              TAG ,
              oldPurchaseList.size.toString() +  " subscriptions subscribed to. Upgrade not possible."
                 )
          }
        }
        if ( builder != null ) {
          // The activity is required once a builder exists; a null activity throws here.
          val billingResult = billingClient.launchBillingFlow( activity!! , builder.build() )
          if ( billingResult.responseCode == BillingResponseCode.OK) {
            // Set only when the flow actually starts. resume() skips refreshing while it is true.
            billingFlowInProcess.emit(true)
          } else {
            Log.e(TAG, "Billing failed: + " + billingResult.debugMessage )
          }
        }
      }
    }
    else {
      Log.e(
        TAG,
        "SkuDetails not found for: $sku"
           )
    }
  }

  /**
   * Every offer is kept; the result is a new mutable list.
   */
  private fun retrieveEligibleOffers(offerDetails :List<ProductDetails.SubscriptionOfferDetails>): List<ProductDetails.SubscriptionOfferDetails> {
    val eligibleOffers = emptyList<ProductDetails.SubscriptionOfferDetails>().toMutableList()
     offerDetails.forEach {
      offerDetails -> eligibleOffers.add(offerDetails)
    }

  return eligibleOffers
  }

  private fun billingFlowParamsBuilder(skuDetails:ProductDetails, leastPricedOfferToken:String): BillingFlowParams.Builder
  {
    val productDetailsParamsList = listOf(
                                           BillingFlowParams.ProductDetailsParams.newBuilder()
                                                                                 .setProductDetails(skuDetails)
                                                                                 .setOfferToken(leastPricedOfferToken)
                                                                                 .build()
                                         )
    val billingFlowParamsBuilder =   BillingFlowParams.newBuilder()
      .setProductDetailsParamsList(productDetailsParamsList)
      return billingFlowParamsBuilder
  }
  /**
   * Picks the offer that contains the single cheapest pricing phase. For example, an offer with a
   * 0-micro trial phase beats a base plan whose only phase is 4,990,000 micros.
   */
  private fun leastPricedOfferToken(offerDetails :List<ProductDetails.SubscriptionOfferDetails>):String {
    var leastPricedOfferToken = ""
    var minPriceMicros = Integer.MAX_VALUE
    if (offerDetails.isNotEmpty()) {
      for (offer in offerDetails) {
        val pricingPhaseList = offer.pricingPhases.pricingPhaseList
        pricingPhaseList.forEach { phase ->
            val currentPriceMicros = phase.priceAmountMicros.toInt()
            if (currentPriceMicros < minPriceMicros) {
              minPriceMicros = currentPriceMicros
              leastPricedOfferToken = offer.offerToken
            }
        }
      }
    }
    return leastPricedOfferToken
  }

  private suspend fun getPurchases( skus: Array<out String>, skuType: String )
  : List<Purchase> {
    val purchases = LinkedList<Purchase>()
        billingClient.queryPurchasesAsync(
                                         QueryPurchasesParams.newBuilder()
                                                             .setProductType(skuType)
                                                             .build()
                                         ) { billingResult, purchasesList ->
                 if (billingResult.responseCode != BillingResponseCode.OK) {
                   Log.e(
                        TAG,
                        "Problem getting purchases: " + billingResult.debugMessage
                        )
                 } else {
                   // A purchase is added once for every pair of matching upgrade SKU and product
                   // it contains.
                   for (purchase in purchasesList) {
                     for (sku in skus) {
                       for (product in purchase.products)
                       if (product == sku) {
                         purchases.add(purchase)
                       }
                     }
                   }
                 }
         }
    return purchases
  }

  fun getBillingFlowInProcess(): Flow<Boolean> {
    return billingFlowInProcess.asStateFlow()
  }

  /**
   * REFRESH ACTUAL PURCHASES
   * Queries the in-app and subscription purchases from the Billing Library and feeds them to
   * [processPurchaseList], which updates the state of the known SKUs in [skuStateMap].
   */
  suspend fun refreshPurchases() {
    Log.d(
      TAG,
      "Refreshing purchases."
         )
        billingClient.queryPurchasesAsync(
                                         QueryPurchasesParams.newBuilder()
                                                             .setProductType(BillingClient.ProductType.INAPP)
                                                             .build()
                                         ) { billingResult, purchaseList ->
          if (billingResult.responseCode != BillingResponseCode.OK) {
            Log.e(
              TAG,
              "Problem getting purchases: " + billingResult.debugMessage
                 )
          } else {
            // The in-app and subscription queries are processed separately, each against its own
            // known list.
            processPurchaseList(purchaseList, knownInappSKUs)
          }
        }
        billingClient.queryPurchasesAsync(
                                         QueryPurchasesParams.newBuilder()
                                                             .setProductType(BillingClient.ProductType.SUBS)
                                                             .build()
                                         ) { billingResult, purchaseList ->
          if (billingResult.responseCode != BillingResponseCode.OK) {
            Log.e(
              TAG,
              "Problem getting purchases: " + billingResult.debugMessage
                 )
          } else {
            processPurchaseList(purchaseList, knownSubscriptionSKUs)
          }
      }
    Log.d(
      TAG,
      "Refreshing purchases finished."
         )
  }

  /**
   * Used to consume in-app purchases. Consumes the first purchase that contains the given SKU.
   */
  suspend fun consumeInappPurchase(sku: String) {
    val result = billingClient.queryPurchasesAsync(ProductType.INAPP)
    
    val purchases = result.purchasesList
    val billingResult = result.billingResult
    if (billingResult.responseCode == BillingResponseCode.OK) {
      for (purchase in purchases) {
        // Only the first purchase containing the SKU is consumed.
        if ( purchase.skus.any{it==sku}) {
          consumePurchase(purchase)
          return
        }
      }
    } else {
      Log.e(
        TAG,
        "Problem getting purchases: " + billingResult.debugMessage
        )
    }
    Log.e(TAG, "Unable to consume SKU: $sku Sku not found.")
  }

  /**
   * We receive a [Purchase] and need to convert the purchase state
   * to [SkuState.SKU_STATE_PURCHASED_AND_ACKNOWLEDGED] or [SkuState.SKU_STATE_PURCHASED]
   * @param purchase Purchase
   */
  private fun setSkuStateFromPurchase(purchase: Purchase) {
    for ( purchaseProduct in purchase.products) {
      val skuStateFlow = skuStateMap[purchaseProduct]
      if (skuStateFlow == null) {
        Log.e(
          TAG,
          "Unknown SKU " + purchaseProduct + ". Check to make sure SKU matches SKUS in the Play developer console."
             )
        continue
      }
      when (purchase.purchaseState) {
        Purchase.PurchaseState.PENDING -> skuStateFlow.tryEmit(SkuState.SKU_STATE_PENDING)
        Purchase.PurchaseState.UNSPECIFIED_STATE -> skuStateFlow.tryEmit(SkuState.SKU_STATE_UNPURCHASED)
        Purchase.PurchaseState.PURCHASED -> if (purchase.isAcknowledged) {
          skuStateFlow.tryEmit(SkuState.SKU_STATE_PURCHASED_AND_ACKNOWLEDGED)
        } else {
          skuStateFlow.tryEmit(SkuState.SKU_STATE_PURCHASED)
        }
        else -> Log.e(
          TAG,
          "Purchase in unknown state: " + purchase.purchaseState
                     )
      }
    }
  }

  /**
   * Sets the state of the given SKU.
   * @param sku String
   * @param newSkuState SkuState
   */
  internal fun setSkuState(sku: String, newSkuState: SkuState) {
    val skuStateFlow = skuStateMap[sku]
    skuStateFlow?.tryEmit(newSkuState) ?: Log.e(
      TAG,
      "Unknown SKU " + sku + ". Check to make sure SKU matches SKUS in the Play developer console."
                                                )
  }

  /**
   * Processes the purchases received from the Billing Library.
   *
   * Purchased items only update their state after their signature has been checked with
   * [Security.verifyPurchase]; purchases with an invalid signature are skipped.
   *
   * @param purchaseList List<[Purchase]> or null
   * @param skusToUpdate List of SKUs we know about and want an update for. If this is null, no updates needed.
   */
  private fun processPurchaseList(
    purchaseList: List<Purchase>?,
    skusToUpdate: List<String>?
  ) {
    // Holds every known product id that appears in the list, whatever its purchase state or
    // signature result. Only SKUs absent from this set are reset to unpurchased afterwards.
    val validPurchases = HashSet<String>()
    if (purchaseList != null) {
      for (purchase in purchaseList) {
        /**
         *  Collect the known product ids so that the remaining SKUs can be reset afterwards.
         */
        for (product in purchase.products) {
          // Each unknown product reports NOT_SUBSCRIBED to every listener. It skips only that
          // product, not the rest of the purchase.
          if (skuStateMap[product] == null) {
            Log.e(
              TAG,
              "Unknown SKU " + product + ". Check to make sure SKU matches SKUS in the Play developer console."
                 )
            subscriptionStatusListeners.forEach { it.onSubscriptionResult(NOT_SUBSCRIBED)}
            continue
          }
          validPurchases.add(product)
        }
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
          // A PURCHASED purchase with a bad signature leaves its SKU states untouched and is not
          // acknowledged.
          if (!isSignatureValid(purchase)) {
            Log.e(TAG, "Invalid signature. Check to make sure your public key is correct.")
            continue
          }
          // only set the purchased state after we've validated the signature.
          setSkuStateFromPurchase(purchase)
          // Acknowledgement and the listener callbacks run in a coroutine. The callbacks are
          // switched to Dispatchers.Main, while the SKU state above is already set synchronously.
          defaultScope.launch {
            when {
              (!purchase.isAcknowledged) ->
              {
                // Since we've already checked the purchase + signature let's acknowledge it.
                val params = AcknowledgePurchaseParams.newBuilder()
                  .setPurchaseToken(purchase.purchaseToken)
                // The acknowledgement result is not examined. The listeners are told
                // SUBSCRIBED_NOT_CONNECTED right after the request is sent.
                billingClient.acknowledgePurchase(params.build()) { }

                preference.setIsUserAccountConnected(false)

                subscriptionStatusListeners.forEach {
                  withContext(Dispatchers.Main) {
                    it.onSubscriptionResult(SUBSCRIBED_NOT_CONNECTED)
                  }
                }

                if ( email != null || email != "" )
                {
                  if ( isSubscriptionButtonClicked )
                  {
                    connectAccount(email)
                  }
                }

              }
              else ->
              {
                // An already acknowledged purchase becomes currentValidPurchase here, or in the
                // branch below after a button click. Without a click and without a connection, it
                // is not stored.
                if ( isConnected == true) {
                  preference.setIsUserAccountConnected(false)

                  currentValidPurchase = purchase
                  subscriptionStatusListeners.forEach {
                    withContext(Dispatchers.Main) {
                      it.onSubscriptionResult(SUBSCRIBED_CONNECTED)
                    }
                  }
                }

                /**If user have already subscribed and the account is not connected then
                 * the app shows the [SUBSCRIBED_NOT_CONNECTED] message,
                  */

                else {
                  // Without a preceding launchBillingFlow, the purchase is only reported as not
                  // connected. With one, the flag is consumed so the next refresh does not connect
                  // again.
                  if (!isSubscriptionButtonClicked ) {
                      preference.setIsUserAccountConnected(false)
                      subscriptionStatusListeners.forEach {
                        withContext(Dispatchers.Main) {
                          it.onSubscriptionResult(SUBSCRIBED_NOT_CONNECTED)
                        }
                      }
                    }
                    else
                    {
                      isSubscriptionButtonClicked = false
                      currentValidPurchase = purchase
                      connectAccount(email)
                    }
                    }
                }
                  /**
                   * If a user click on subscription button and account is already subscribed
                   * then the account connect function is called.
                   */
              }
          }
        } else {
          // Purchase state is Pending/Unknown.
          setSkuStateFromPurchase(purchase)
        }
      }
    } else {
      subscriptionStatusListeners.forEach { it.onSubscriptionResult(NOT_SUBSCRIBED) }
      Log.d(TAG, "Empty purchase list.")
    }
    // skusToUpdate is null for purchase updates, so states are reset only on a full refresh. Each
    // refresh passes only the list of its own product type, so an in-app result never resets
    // subscription SKUs.
    if (skusToUpdate != null) {
      for (sku in skusToUpdate) {
        if (!validPurchases.contains(sku)) {
          setSkuState(sku, SkuState.SKU_STATE_UNPURCHASED)
        }
      }
    }
  }

  private fun isSignatureValid(purchase: Purchase): Boolean {
    return Security.verifyPurchase(
            base64Key,
            purchase.originalJson,
            purchase.signature
                                  )
  }

  /**
   * Adds the current purchase as a receipt and connects it to the account of the given e-mail
   * through [commerceDataSource], then reports the result to the subscription listeners.
   */
    suspend fun connectAccount(email: String?) {
        when {
            currentValidPurchase == null -> {
                preference.setIsUserAccountConnected(false)
                subscriptionStatusListeners.forEach { it.onSubscriptionResult(NOT_SUBSCRIBED) }
            }
            email == null -> {
                preference.setIsUserAccountConnected(false)
                subscriptionStatusListeners.forEach { it.onSubscriptionResult(SUBSCRIBED_NOT_CONNECTED) }
            }
            else -> {
                try {
                    this.setEmail(email)
                    // The prefix is removed from the purchase's string form, and the rest is sent
                    // as the receipt payload.
                    val payload = currentValidPurchase.toString()
                        .replace("Purchase. Json: ", "")
                    mosaicDataSource.addReceipt(payload)
                    val auth0UserInfo = commerceDataSource.getUserInfo(email)

                    val auth0UserId = auth0UserInfo?.userId
                    val auth0UserToken = auth0UserInfo?.thinkId
                    when {
                        // Without both a user id and a token from getUserInfo, the account is
                        // reported as not connected and publisherAccount is not called.
                        auth0UserId == null || auth0UserToken == null -> {
                            preference.setIsUserAccountConnected(false)
                            subscriptionStatusListeners.forEach { it.onSubscriptionResult(SUBSCRIBED_NOT_CONNECTED) }
                        }
                        else -> {
                            addSubscriptionPriceDetails()
                            isConnected = commerceDataSource.publisherAccount(
                                auth0UserId,
                                auth0UserToken,
                                currentValidPurchase,
                                this.formattedPrice,
                                this.priceAmountMicros,
                                this.priceCurrencyCode
                            )
                            // isConnected was just set by publisherAccount, and email and
                            // currentValidPurchase are non-null here, so this returns that value
                            // without another lookup.
                            when (checkIsConnected()) {
                                true -> {
                                    preference.setIsUserAccountConnected(true)
                                    subscriptionStatusListeners.forEach {
                                        it.onSubscriptionResult(SUBSCRIBED_CONNECTED)
                                    }
                                }
                                else -> {
                                    preference.setIsUserAccountConnected(false)
                                    subscriptionStatusListeners.forEach {
                                        it.onSubscriptionResult(SUBSCRIBED_NOT_CONNECTED)
                                    }
                                }
                            }
                        }
                    }
                } catch (ex: ReceiptServiceEndpointException) {
                    // The exception message carries a code. One code marks the account connected,
                    // the other reports DOUBLE_CONNECT, and both store true in the preference. Any
                    // other message reports SUBSCRIBED_NOT_CONNECTED.
                    when (ex.message) {
                        "16045" -> {
                            preference.setIsUserAccountConnected(true)
                            isConnected = true
                            subscriptionStatusListeners.forEach {
                                it.onSubscriptionResult(SUBSCRIBED_CONNECTED)
                            }
                        }
                        "16044" -> {
                            preference.setIsUserAccountConnected(true)
                            subscriptionStatusListeners.forEach {
                                it.onSubscriptionResult(DOUBLE_CONNECT)
                            }
                        }
                        else -> {
                            preference.setIsUserAccountConnected(false)
                            subscriptionStatusListeners.forEach {
                                it.onSubscriptionResult(SUBSCRIBED_NOT_CONNECTED)
                            }
                        }
                    }
                }
            }
        }
    }

  /**
   * Returns this so calls can be chained.
   */
  fun setEmail(email: String?): BillingDataSource {
    this.email = email
    return this
  }

  /**
   * Checks the connection status: queries the [MosaicDataSource] for the receipt of the current
   * purchase and then tries to connect the account using the [connectAccount] function.
   *
   */
  suspend fun  checkIsConnected(): Boolean {

      if ( email == null )
        return false
      if(currentValidPurchase == null)
        return false
      // Once isConnected is set, it is returned as is. Later calls do no network work until
      // something assigns isConnected again.
      if(isConnected != null) {
        return isConnected!!
      }
      var receiptResponse: GetReceiptResponse?
      try {
        val orderId = currentValidPurchase?.orderId ?: ""
        receiptResponse = mosaicDataSource.getReceipt(orderId)

        if (receiptResponse?.attributes?.payload?.receipts.isNullOrEmpty()) {
          isConnected = false
        }

        // connectAccount calls this function again through when(checkIsConnected()). By then it
        // has set isConnected from publisherAccount, so the inner call returns the cached value
        // instead of recursing further.
        connectAccount(email)
      } catch (ex: ReceiptServiceEndpointException) {
        // An endpoint error counts as connected only for the one code that connectAccount also
        // treats as connected. Every other code, and any other exception, yields false.
        isConnected = ex.message == "16045"
      } catch ( e: Exception) {
        isConnected = false
        Log.e(TAG, e.message.toString() )
      }

      return isConnected ?: false
    }


  @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
  fun resume() {
    Log.d(TAG, "ON_RESUME")
    // Refreshing during an open billing flow is skipped, and so is refreshing before the client
    // has connected.
    if (!billingFlowInProcess.value && billingClient.isReady) {
      defaultScope.launch {
        refreshPurchases()
      }
    }
  }

  inner class PurchasesUpdatedListenerImpl : PurchasesUpdatedListener {
    override fun onPurchasesUpdated(
      billingResult: BillingResult,
      purchases: List<Purchase>?
    ) {
      val responseCode = billingResult.responseCode
      when (responseCode) {
        BillingResponseCode.OK -> {
          if (purchases == null) {
            Log.d(
              TAG,
              "Null Purchase List Returned from OK response!"
                 )
            subscriptionStatusListeners.forEach { it.onSubscriptionResult(NOT_SUBSCRIBED) }
          }
          else {
            processPurchaseList(purchases, null)
            // A delivered purchase list returns here, before the reset of billingFlowInProcess
            // below. Only the other outcomes reach that reset.
            return
          }
        }
        BillingResponseCode.USER_CANCELED -> {
          Log.i(
            TAG,
            "onPurchasesUpdated: User canceled the purchase"
               )
          subscriptionStatusListeners.forEach { it.onSubscriptionResult(NOT_SUBSCRIBED) }
        }
        BillingResponseCode.DEVELOPER_ERROR -> {
          Log.e(
            TAG,
            "onPurchasesUpdated: Developer error means that Google Play " +
              "does not recognize the configuration. If you are just getting started, " +
              "make sure you have configured the application correctly in the " +
              "Google Play Console. The SKU product ID must match and the APK you " +
              "are using must be signed with release keys."
               )
          subscriptionStatusListeners.forEach { it.onSubscriptionResult(NOT_SUBSCRIBED) }
        }
        BillingResponseCode.ITEM_ALREADY_OWNED -> {
          Log.i(
            TAG,
            "onPurchasesUpdated: The user already owns this item"
               )
          subscriptionStatusListeners.forEach { it.onSubscriptionResult(NOT_SUBSCRIBED) }
        }
        else -> {
          Log.d(
            TAG,
            "BillingResult [" + billingResult.responseCode +  "]: " +  billingResult.debugMessage
               )
          subscriptionStatusListeners.forEach { it.onSubscriptionResult(NOT_SUBSCRIBED) }
        }
      }

      defaultScope.launch {
        billingFlowInProcess.emit(false)
      }
    }
  }
  inner class ProductDetailsResponseListenerImpl : ProductDetailsResponseListener {
    override fun onProductDetailsResponse(
      billingResult: BillingResult,
      productDetailsList: MutableList<ProductDetails>
    ) {
      val responseCode = billingResult.responseCode
      val debugMessage = billingResult.debugMessage
      if (responseCode == BillingResponseCode.OK ) {
        // An empty list replaces the previously published map with an empty one. A non-OK response
        // keeps the previous map.
        val details = if (productDetailsList.isEmpty()) {
          Log.e(
            TAG,
            "onSkuDetailsResponse: Found null or empty SkuDetails. " +
              "Check to see if the SKUs you requested are correctly published " +
              "in the Google Play Console."
               )
          emptyMap<String, ProductDetails>()
        } else {
            for (details in productDetailsList) {
              val productId = details.productId
              val skuDetailsMutableStateFlow = skuDetailsMap[productId]
              if (skuDetailsMutableStateFlow != null) {
                skuDetailsMutableStateFlow.tryEmit(details)
              } else {
                Log.e(
                  TAG,
                  "Unknown sku: $productId"
                     )
              }
            }
          // The map contains every returned product, including those not in skuDetailsMap.
          productDetailsList.associateBy { it.productId }
        }
        // Unlike onSkuDetailsResponse, this listener does not update skuDetailsResponseTime.
        _productWithProductDetails.value = details

      } else {
        Log.i(
          TAG,
          "onProductDetailsResponse:, $responseCode, $debugMessage"
             )
      }
    }
  }

  /**
   * Queries the stored subscription product and keeps its price details for connecting the account.
   */
  private fun addSubscriptionPriceDetails() {

    val productId = preference.getProductId()
    val productList = listOf(
      productId?.let {
        Product.newBuilder()
               .setProductId(it)
               .setProductType(BillingClient.ProductType.SUBS)
               .build()
      }
    )
    val params = QueryProductDetailsParams.newBuilder()
      .setProductList(productList)
    val queryProductDetailsParams = params.build()
    billingClient.queryProductDetailsAsync(queryProductDetailsParams) { billingResult, productDetailsList: MutableList<ProductDetails> ->

      formattedPrice =  productDetailsList.getOrNull(0)?.oneTimePurchaseOfferDetails?.formattedPrice
      priceAmountMicros = productDetailsList.getOrNull(0)?.oneTimePurchaseOfferDetails?.priceAmountMicros?.toString()
      priceCurrencyCode = productDetailsList.getOrNull(0)?.oneTimePurchaseOfferDetails?.priceCurrencyCode
    }
  }

  internal suspend fun consumePurchase(purchase: Purchase) {
    // weak check to make sure we're not already in the process of consuming this one
    if (purchaseConsumptionInProcess.contains(purchase)) {
      return
    }
    // The purchase stays in the set only while the consume call is pending, and it is removed
    // whatever the result.
    purchaseConsumptionInProcess.add(purchase)
    val params = ConsumeParams.newBuilder()
      .setPurchaseToken(purchase.purchaseToken)
      .build()
    val (consumeBillingResult, _) = billingClient.consumePurchase(params)
    purchaseConsumptionInProcess.remove(purchase)
    if (consumeBillingResult.responseCode == BillingResponseCode.OK) {
      Log.d(
        TAG,
        "Consumption successful. Emitting sku."
           )
      // Emitted in a separate coroutine, because purchaseConsumedFlow has no buffer and emit would
      // suspend this call until every collector has taken the value.
      defaultScope.launch {
        purchaseConsumedFlow.emit(purchase.products)
      }
      // Since we've consumed the purchase
      for (sku in purchase.products) {
        // Consumed SKUs can be bought again, so their state goes back to unpurchased.
        setSkuState(sku, SkuState.SKU_STATE_UNPURCHASED)
      }
    } else {
      Log.e(
        TAG,
        "Error while consuming: " + consumeBillingResult.debugMessage
           )
    }
  }

  suspend fun getSubscriptionPriceDetails(productIds: List<String>): List<SubscriptionPriceDetails> {

    val products = productIds.map {
        Product.newBuilder()
          .setProductId(it)
          .setProductType(BillingClient.ProductType.SUBS)
          .build()
    }
    val params = QueryProductDetailsParams.newBuilder()
      .setProductList(products)

    val priceDetailsList: List<ProductDetails>? =
      billingClient.queryProductDetails(params.build()).productDetailsList
    return priceDetailsList?.map {
      // Only the first offer of each product is used. A null product list gives an empty result.
      val subscriptionPlanOffer = it.subscriptionOfferDetails?.firstOrNull()
      SubscriptionPriceDetails(
                              it.productId,
                              subscriptionPlanOffer?.pricingPhases?.pricingPhaseList
                               )
    } ?: listOf()
  }
  data class SubscriptionPriceDetails(
    val productId: String?,
    val pricingPhases: List<ProductDetails.PricingPhase>?
                                   )

  /**
   * SkuState: {
   *     SKU_STATE_UNPURCHASED -> Neither purchased, nor purchased and acknowledged
   *     SKU_STATE_PENDING -> Purchased but pending user action
   *     SKU_STATE_PURCHASED -> Purchased, but not acknowledged
   *     SKU_STATE_PURCHASED_AND_ACKNOWLEDGED -> Purchased and acknowledged
   * }
   *
   * This enum holds the state of any SKU we are concerned about.
   */
  enum class SkuState {
    SKU_STATE_UNPURCHASED,
    SKU_STATE_PENDING,
    SKU_STATE_PURCHASED,
    SKU_STATE_PURCHASED_AND_ACKNOWLEDGED

  }

  companion object {
   /**
    * Written inside the lock and read without it in getInstance.
    */
   @Volatile
      private var sInstance: BillingDataSource? = null
   /**
    * Runs on the main looper, so reconnection attempts call startConnection on the main thread.
    */
   private val handler = Handler(Looper.getMainLooper())

   /**
    * The base delay in milliseconds for the capped-exponential-backoff algorithm.
    */
   private const val RECONNECT_TIMER_START_MILLISECONDS = 1L * 1000L

   /**
    * The maximum delay (upper-bound) between two retries.
    */
   private const val RECONNECT_TIMER_MAX_TIME_MILLISECONDS = 1000L * 60L * 15L // 15 minutes


  /**
   * The time after which re-querying the [ProductDetails] is permitted (in milliseconds): 4 hours.
   */
  private const val RE_QUERY_SKU_DETAILS_TIME = 1L * 60L * 60L * 4L * 1000L


  /**
   * Standard boilerplate to create a singleton Repository.
   */
  @JvmStatic
  fun getInstance(
                 base64Key : String,
                 application: Context,
                 defaultScope: CoroutineScope,
                 knownInappSKUs: Array<String>?,
                 knownSubscriptionSKUs: Array<String>?,
                 autoConsumeSKUs: Array<String>?
                 ): BillingDataSource {
    // Double-checked locking. @Volatile on sInstance makes a fully built instance visible to other
    // threads before the lock is taken. Once an instance exists, the arguments of later calls are
    // ignored.
    return sInstance ?: synchronized(this) {
      sInstance ?: BillingDataSource(
                                    base64Key,
                                    application,
                                    defaultScope,
                                    knownInappSKUs,
                                    knownSubscriptionSKUs,
                                    autoConsumeSKUs
                                    ).also { sInstance = it }
    }
  }
  }
}
