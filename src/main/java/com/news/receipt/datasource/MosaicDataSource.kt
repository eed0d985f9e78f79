/*
 * Fetches, creates and updates receipt records on a remote receipt service through Retrofit, with
 * the host chosen from the data source stored in preferences. Each public call first awaits the
 * token generator's refresh, then sends the request with the current epoch milliseconds in two
 * arguments and returns the response's data. Add and update wrap their payload in a MosaicBaseData
 * envelope. Exceptions from the request are logged and turned into a null result, but the token
 * refresh runs before and outside each try block.
 */
package com.news.receipt.datasource

import android.content.Context
import android.util.Log

import com.news.receipt.DataSource
import com.news.receipt.TAG
import com.news.receipt.api.MosaicApi
import com.news.receipt.model.AddReceiptRequest
import com.news.receipt.model.AddReceiptResponse
import com.news.receipt.model.GetReceiptResponse
import com.news.receipt.model.MosaicBaseData
import com.news.receipt.model.UpdateReceiptRequest
import com.news.receipt.model.UpdateReceiptResponse
import com.news.receipt.network.MosaicHeaderInterceptor
import com.news.receipt.network.setNewsTimeout
import com.news.receipt.utils.ReceiptServicePreference

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

class MosaicDataSource(
    context: Context,
) {
    private val preference = ReceiptServicePreference(context)
    private val api: MosaicApi
    /**
     * Each instance owns its own token generator, and every request awaits its refreshToken first.
     */
    private val mosaicTokenGeneratorDataSource = MosaicTokenGeneratorDataSource(context)

    init {
        // The environment is read once here, so changing the preference later does not move an
        // existing instance to another host.
        val baseUrl = when (preference.getDataSource()) {
            DataSource.SIT -> "https://receiptapi.sit.example"
            DataSource.UAT -> "https://receiptapi.uat.example"
            DataSource.PROD -> "https://receiptapi.example"
        }

        // OkHttp runs application interceptors in the order they are added, so the logger sees the
        // request after the header interceptor has changed it.
        val client = OkHttpClient.Builder()
            .addInterceptor(MosaicHeaderInterceptor(context))
            // Keep the bearer token out of the request logs
            .addInterceptor(HttpLoggingInterceptor().apply { redactHeader("Authorization") }
                .setLevel(HttpLoggingInterceptor.Level.BODY))
            .setNewsTimeout()
            .build()

        // Retrofit tries converters in registration order, so the scalars converter handles String
        // bodies and results before Gson does.
        api = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(MosaicApi::class.java)

    }

    suspend fun getReceipt(orgTransactionId: String): GetReceiptResponse? {
        // refreshToken catches its own request errors and returns null, so a failed refresh does
        // not stop the request below.
        mosaicTokenGeneratorDataSource.refreshToken()
        return try {
            // One reading supplies both time arguments, so the two always carry the same value.
            val now = System.currentTimeMillis().toString()
            val response = api.getReceipt(orgTransactionId, now, now)
            response.data
        } catch (e: Exception) {
            // A null exception message is logged as the text "null" rather than throwing.
            Log.e(TAG, e.message.toString())
            null
        }
    }

    suspend fun addReceipt(purchaseRecord: String, isOffer: Boolean = false): AddReceiptResponse? {
        mosaicTokenGeneratorDataSource.refreshToken()
        return try {
            // A missing app id is sent as an empty string rather than failing the call.
            val appId = preference.getAppId() ?: ""
            // The request is the envelope's first argument and the second is null; store is fixed
            // to "Google", and offerFlag follows isOffer, which defaults to false.
            val mosaicBaseData = MosaicBaseData(
                AddReceiptRequest(
                    attributes = AddReceiptRequest.Attributes(
                        payload = AddReceiptRequest.Attributes.Payload(
                            appId = appId,
                            offerFlag = isOffer,
                            receipt = purchaseRecord,
                            store = "Google"
                        )
                    ),
                    "receiptmonitorservices"
                ),
                null
            )
            val now = System.currentTimeMillis().toString()
            val response = api.addReceipt(mosaicBaseData, now, now)
            response.data
        } catch (e: Exception) {
            Log.e(TAG, e.message.toString())
            null
        }
    }

    suspend fun updateReceipt(receiptId: String, receiptString: String): UpdateReceiptResponse? {
        mosaicTokenGeneratorDataSource.refreshToken()
        return try {
            // Only the new receipt text goes in the payload, and the record to change is named by
            // receiptId in the id field.
            val mosaicBaseData = MosaicBaseData(
                UpdateReceiptRequest(
                    attributes = UpdateReceiptRequest.Attributes(
                        payload = UpdateReceiptRequest.Attributes.Payload(
                            receipt = receiptString
                        )
                    ),
                    id = receiptId,
                    "receiptmonitorservices"
                ),
                null
            )
            val now = System.currentTimeMillis().toString()
            val response = api.updateReceipt(mosaicBaseData, now, now)
            response.data
        } catch (e: Exception) {
            Log.e(TAG, e.message.toString())
            null
        }
    }
}
