/*
 * Builds a Retrofit client for the commerce service and uses it to look up users by email and to
 * report a Play subscription purchase to a publisher account. The host is picked from the stored
 * data source setting. Requests pass through a token-refresh interceptor, an API interceptor and a
 * body-level logger that redacts the Authorization header. publisherAccount makes no network call
 * and returns false unless the app id, site id and product id preferences and the purchase are all
 * present.
 */
package com.news.receipt.datasource

import android.content.Context
import android.util.Base64
import android.util.Log
import com.android.billingclient.api.Purchase
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.news.receipt.DataSource
import com.news.receipt.TAG
import com.news.receipt.api.CommerceApi
import com.news.receipt.model.AccountOrderInfo
import com.news.receipt.model.Auth0UserInfo
import com.news.receipt.model.PublisherRequest
import com.news.receipt.network.AuthTokenRefreshInterceptor
import com.news.receipt.network.CommerceApiInterceptor
import com.news.receipt.network.ReceiptServiceEndpointException
import com.news.receipt.network.setNewsTimeout
import com.news.receipt.utils.ReceiptServicePreference
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

/**
 * A source of user accounts and commerce APIs.
 */
class CommerceDataSource(context: Context) {

    private val auth0TokenGeneratorDataSource = Auth0TokenGeneratorDataSource(context)
    private var api: CommerceApi
    private val preference = ReceiptServicePreference(context = context)

    /**
     * The base URL is read once here, so a changed data source setting only affects instances
     * created afterwards.
     */
    init {
        val baseUrl = when (preference.getDataSource()) {
            DataSource.SIT -> "https://sit.commerce.example"
            DataSource.UAT -> "https://uat.commerce.example"
            DataSource.PROD -> "https://commerce.example"
        }
        // Interceptors run in the order added, so the logger, added last, records requests after
        // the earlier interceptors have changed them.
        val client = OkHttpClient.Builder()
            .addInterceptor(AuthTokenRefreshInterceptor(auth0TokenGeneratorDataSource))
            .addInterceptor(CommerceApiInterceptor(context))
            .addInterceptor(HttpLoggingInterceptor().apply { redactHeader("Authorization") }
                .setLevel(HttpLoggingInterceptor.Level.BODY))
            .setNewsTimeout()
            .build()
        // The scalars converter is registered first, so plain String bodies are handled as text
        // and other types fall through to Gson.
        val retrofit = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
        api = retrofit.create(CommerceApi::class.java)
    }

    /**
     * Returns true only when the lookup gives a user with a non-null username. A null result, a
     * null username or any thrown exception gives false.
     */
    suspend fun validateEmail(email: String): Boolean {
        try {
            val userInfo = getUserInfo(email)
            return userInfo?.username != null
        } catch (e: Exception) {
            Log.e(TAG, e.message.toString())
        }
        return false
    }

    suspend fun getUserInfo(email: String): Auth0UserInfo? {
        val byteArray: ByteArray = email.toByteArray()
        val encodedEmail : String = Base64.encodeToString(byteArray, Base64.NO_WRAP)
        return api.getUserInformation(encodedEmail)
    }

    /**
     * Returns true after a successful update call and false when a preference value or the
     * purchase is null. A failed call is rethrown as ReceiptServiceEndpointException.
     */
    @Throws(ReceiptServiceEndpointException::class)
    suspend fun publisherAccount(
        userId: String,
        customerId: String,
        purchase: Purchase?,
        formattedPrice: String?,
        priceAmountMicros: String?,
        priceCurrencyCode: String?
    ): Boolean {
        val signatureKey = preference.getAppId()
        val siteId = preference.getSiteId()
        val productId = preference.getProductId()
        if (signatureKey != null && productId != null && siteId != null && purchase != null) {
            // Asks the service to create one subscription for the stored site id.
            val intended = listOf(PublisherRequest.IntendedOrder(createSubscription = true, siteId))
            // productId is the purchase's first SKU, while products holds the product id stored in
            // preferences.
            val googleSubscription = PublisherRequest.GoogleSubscription(
                autoRenewing = purchase.isAutoRenewing,
                orderId = purchase.orderId,
                priceAmountMicros = priceAmountMicros,
                priceCurrencyCode = priceCurrencyCode,
                productId = purchase.skus[0],
                products = listOf(productId),
                purchaseState = purchase.purchaseState,
                purchaseToken = purchase.purchaseToken,
                startTimeMillis = purchase.purchaseTime
            )
            val publisherRequest = PublisherRequest(
                googleSubscription = googleSubscription,
                intendedOrders = intended
            )
            try {
                api.updateSubscriptionStatus(
                    userId = userId,
                    customerId = customerId,
                    requestBody = publisherRequest
                )
            } catch (e: Exception) {
                // For an HTTP error, the error body is parsed as AccountOrderInfo and its code
                // becomes the message. When the body or the code is absent, the message is the
                // text "null". Other exceptions use their own message.
                val error = if (e is HttpException) {
                    fun getType() = object : TypeToken<AccountOrderInfo>() {}.type
                    val errorResponse = Gson().fromJson(
                        e.response()?.errorBody()?.charStream(),
                        getType()
                    ) as AccountOrderInfo?
                    errorResponse?.code.toString()
                } else {
                    e.message.toString()
                }
                Log.e(TAG, error)
                // Wrapping the failure gives callers a single exception type to handle.
                throw ReceiptServiceEndpointException(error)
            }
            return true
        }
        return false
    }

}
