/*
 * Returns an Auth0Token, reusing the one held in ReceiptServicePreference when allowed, and
 * otherwise fetching a new one through the client-credentials grant and storing it. The login host
 * is chosen once from the selected DataSource at construction, and isTokenExpired checks the
 * locally recorded generation time against the token's lifetime.
 */
package com.news.receipt.datasource

import android.content.Context
import android.util.Log
import com.news.receipt.DataSource
import com.news.receipt.TAG
import com.news.receipt.api.Auth0TokenGeneratorApi
import com.news.receipt.model.Auth0Token
import com.news.receipt.network.setNewsTimeout
import com.news.receipt.utils.ReceiptServicePreference
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

class Auth0TokenGeneratorDataSource(context: Context) {

    private val preference = ReceiptServicePreference(context)

    private val api: Auth0TokenGeneratorApi

    init {
        val baseUrl = when (preference.getDataSource()) {
            DataSource.SIT -> "https://sit.login.example"
            DataSource.UAT -> "https://uat.login.example"
            DataSource.PROD -> "https://login.example"
        }

        val client = OkHttpClient.Builder()
            .addInterceptor(
                HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.HEADERS)
            ).setNewsTimeout()
            .build()

        val retrofit = Retrofit.Builder()
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .client(client)
            .baseUrl(baseUrl)
            .build()

        api = retrofit.create(Auth0TokenGeneratorApi::class.java)
    }

    suspend fun refreshToken(): Auth0Token? {
        // The stored token is reused when an account is connected, or when it is unexpired and no
        // forced refresh is pending; a connected account skips both checks.
        return if (preference.isUserAccountConnected() || !isTokenExpired(preference.getAuth0Token()) && !preference.shouldForceRefreshToken()) {
            preference.getAuth0Token()
        } else {
            try {
                val audienceUrl = when (preference.getDataSource()) {
                    DataSource.SIT -> "https://sit.commerceapi.example/identity/"
                    DataSource.UAT -> "https://uat.commerceapi.example/identity/"
                    DataSource.PROD -> "https://commerceapi.example/identity/"
                }

                val requestBody =
                    "audience=$audienceUrl" +
                            "&grant_type=client_credentials" +
                            "&client_id=${preference.getAuth0ClientId()}" +
                            "&client_secret=${preference.getAuth0ClientSecret()}"

                val response = api.generateToken(requestBody).apply {
                    // Stamps the token with local time so isTokenExpired has a starting point.
                    generate_time = System.currentTimeMillis()
                }
                preference.setAuth0Token(response)
                // The flag is cleared only after saving, so a failed request leaves the forced
                // refresh pending.
                preference.setForceToRefreshToken(false)
                response
            } catch (e: Exception) {
                // Any failure falls back to the stored token, which may be expired or null.
                Log.e(preference.TAG, e.message.toString())
                preference.getAuth0Token()
            }
        }
    }

    // A token without a generation time or lifetime counts as expired.
    private fun isTokenExpired(auth0Token: Auth0Token?): Boolean {
        val generateTime = auth0Token?.generate_time
        val expiresIn = auth0Token?.expires_in
        if (generateTime == null || expiresIn == null) return true
        // expires_in is in seconds: a token stamped at 1,000,000 ms with expires_in 3600 counts as
        // expired from 4,600,000 ms.
        return System.currentTimeMillis() - generateTime >= expiresIn * 1000
    }

}
