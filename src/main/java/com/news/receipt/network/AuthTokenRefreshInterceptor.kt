/*
 * Before each outgoing request, waits for the token data source's refreshToken to finish on the IO
 * dispatcher, then forwards an unchanged copy of the request.
 */
package com.news.receipt.network

import com.news.receipt.datasource.Auth0TokenGeneratorDataSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException

class AuthTokenRefreshInterceptor(private val auth0TokenGeneratorDataSource: Auth0TokenGeneratorDataSource) : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        // runBlocking holds the OkHttp thread until the refresh finishes, and any exception it
        // throws leaves intercept.
        runBlocking(Dispatchers.IO) {
            auth0TokenGeneratorDataSource.refreshToken()
        }

        val request = chain.request()
            .newBuilder()
            .build()
        return chain.proceed(request)
    }
}
