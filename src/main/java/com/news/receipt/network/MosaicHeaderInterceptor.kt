/*
 * Adds a JSON content type, origin and source application names, an Authorization header and an
 * API key to every request. Each value is read fresh from preferences on every call. A missing
 * value is sent as an empty header rather than left out.
 */
package com.news.receipt.network

import android.content.Context
import com.news.receipt.utils.ReceiptServicePreference
import okhttp3.Interceptor
import okhttp3.Response

class MosaicHeaderInterceptor(private val mContext: Context) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val receiptServicePreference = ReceiptServicePreference(mContext)
        val mosaicToken = receiptServicePreference.getMosaicToken()
        // With no stored access token the Authorization value is an empty string, not "Bearer
        // null".
        val token = if (mosaicToken?.access_token != null) "Bearer ${mosaicToken.access_token}" else ""
        val originApplicationName: String = receiptServicePreference.getOriginApplicationName() ?: ""
        val sourceApplicationName: String = receiptServicePreference.getSourceApplicationName() ?: ""
        val mosaicApiKey: String = receiptServicePreference.getMosaicApiKey() ?: ""

        // addHeader appends, so a header the caller has already set is sent twice.
        val request = chain.request()
            .newBuilder()
            .addHeader("Content-Type", "application/json")
            .addHeader("Origin-Application-Name", originApplicationName)
            .addHeader("Source-Application-Name", sourceApplicationName)
            .addHeader("Authorization", token)
            .addHeader("x-api-key", mosaicApiKey)
            .build()
        return chain.proceed(request)
    }
}
