/*
 * Adds credentials to two kinds of request, picked by a substring of the URL, using the Auth0
 * token and commerce API key read from preferences on every call. Identity-customer URLs get a
 * rebuilt request carrying only a bearer header. Customers-API URLs keep their headers and also
 * get the API key. All other requests pass through untouched.
 */
package com.news.receipt.network

import android.content.Context
import com.news.receipt.utils.ReceiptServicePreference
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

class CommerceApiInterceptor(private val mContext: Context) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val receiptServicePreference = ReceiptServicePreference(mContext)
        val auth0Token = receiptServicePreference.getAuth0Token()
        val commerceApiKey = receiptServicePreference.getCommerceApiKey() ?: ""
        val request: Request = chain.request()
        return if (request.url.toString().contains("/identity/customer")) {
            // Unescapes %26, %3D, %2F and %2B before the URL is parsed again, so a%3Db becomes
            // a=b.
            val urlString: String = request.url.toString()
                .replace("%26", "&")
                .replace("%3D", "=")
                .replace("%2F", "/")
                .replace("%2B", "+")

            // A new builder starts as GET with no body, so the original method, body and headers
            // are dropped.
            val newRequest: Request = Request.Builder()
                .url(urlString)
                .header("Authorization", "Bearer ${auth0Token?.access_token}")
                .build()
            chain.proceed(newRequest)
        } else if (request.url.toString().contains("/customersapi/customers")) {
            val newRequest: Request = request.newBuilder()
                .addHeader("x-api-key", commerceApiKey)
                .header("Authorization", "Bearer ${auth0Token?.access_token}")
                .build()
            chain.proceed(newRequest)
        } else {
            chain.proceed(request)
        }
    }
}
