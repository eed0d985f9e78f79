/*
 * Gets an access token with a client-credentials request and caches it in preferences, with the
 * auth host chosen from the stored data source. refreshToken calls the token endpoint only when
 * the cached token is judged expired or forceUpdate is true. Otherwise it returns the cached
 * token. A new token is stamped with the local time before it is stored, and a failed request is
 * logged and gives null while the stored token stays as it was.
 */
package com.news.receipt.datasource

import android.content.Context
import android.util.Log

import com.news.receipt.DataSource
import com.news.receipt.TAG
import com.news.receipt.api.MosaicTokenGeneratorApi
import com.news.receipt.model.MosaicToken
import com.news.receipt.network.setNewsTimeout
import com.news.receipt.utils.ReceiptServicePreference

import okhttp3.Credentials
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

class MosaicTokenGeneratorDataSource(
    private val context: Context,
) {
    private val api: MosaicTokenGeneratorApi

    init {
        // The host is fixed for the life of the instance.
        val baseUrl = when (ReceiptServicePreference(context).getDataSource()) {
            DataSource.SIT -> "https://receipt-monitor-sit.auth.example"
            DataSource.UAT -> "https://receipt-monitor-uat.auth.example"
            DataSource.PROD -> "https://receipt-monitor-prod.auth.example"
        }

        // No header interceptor is added here, and the Basic credentials are passed with each
        // token call instead.
        val client = OkHttpClient.Builder()
            // Client credentials and issued tokens must not reach the logs
            .addInterceptor(HttpLoggingInterceptor().apply { redactHeader("Authorization") }
                .setLevel(HttpLoggingInterceptor.Level.HEADERS))
            .setNewsTimeout()
            .build()

        api = Retrofit.Builder()
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .client(client)
            .baseUrl(baseUrl)
            .build()
            .create(MosaicTokenGeneratorApi::class.java)
    }

    /**
     * forceUpdate is nullable, and only an explicit true forces a fetch; null and false both fall
     * back to the expiry check.
     */
    suspend fun refreshToken(forceUpdate: Boolean? = false): MosaicToken? {
        val preference = ReceiptServicePreference(context)
        var refreshedMosaicToken: MosaicToken? = null
        val mosaicToken = preference.getMosaicToken()
        if (isTokenExpired(mosaicToken) || forceUpdate == true) {
            try {
                // A missing id or secret becomes an empty string, so Credentials.basic still
                // builds a header.
                val clientId = preference.getMosaicClientId().orEmpty()
                val clientSecret = preference.getMosaicClientSecret().orEmpty()
                val basic = Credentials.basic(clientId, clientSecret)
                val newMosaicToken = api.generateToken("grant_type=client_credentials", basic)
                // Expiry is measured from when this device received the token, using the local
                // clock.
                newMosaicToken.generate_time = System.currentTimeMillis()
                preference.setMosaicToken(newMosaicToken)
                refreshedMosaicToken = newMosaicToken
            } catch (e: Exception) {
                Log.e(TAG, e.message.toString())
            }
        } else {
            // Cached token is still valid
            return preference.getMosaicToken()
        }
        // This stays null when the fetch threw.
        return refreshedMosaicToken
    }

    private fun isTokenExpired(mosaicToken: MosaicToken?): Boolean {
        // A null token or a null time field counts as expired. For example, with expires_in 3600
        // the limit is 3,600,000 ms, so a token stamped at time T expires once now − T reaches
        // that value.
        return mosaicToken == null ||
                mosaicToken.generate_time == null ||
                mosaicToken.expires_in == null ||
                System.currentTimeMillis() - mosaicToken.generate_time!! >=
                (mosaicToken.expires_in?.toInt() ?: 0) * 1000
    }
}
