/*
 * Declares suspending Retrofit calls that add, fetch and update receipts at one path, where the
 * HTTP method selects the operation. Request and response bodies are wrapped in MosaicBaseData,
 * and every call needs the same two request-identifier headers from the caller.
 */
package com.news.receipt.api

import com.news.receipt.model.AddReceiptRequest
import com.news.receipt.model.AddReceiptResponse
import com.news.receipt.model.GetReceiptResponse
import com.news.receipt.model.MosaicBaseData
import com.news.receipt.model.UpdateReceiptRequest
import com.news.receipt.model.UpdateReceiptResponse
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Query

interface MosaicApi {

    @POST("/receiptmonitor/api/receipt")
    suspend fun addReceipt(
        @Body requestBody: MosaicBaseData<AddReceiptRequest>,
        @Header("Source-Application-Request-Identifier") sourceApplicationRequestIdentifier: String,
        @Header("Origin-Application-Request-Identifier") originApplicationRequestIdentifier: String
    ): MosaicBaseData<AddReceiptResponse>

    /**
     * Unlike the add and update calls, this one has no body and finds the receipt by its original
     * transaction ID, sent as a query parameter.
     */
    @GET("/receiptmonitor/api/receipt")
    suspend fun getReceipt(
        @Query("orgTransactionId") orgTransactionId: String,
        @Header("Source-Application-Request-Identifier") sourceApplicationRequestIdentifier: String,
        @Header("Origin-Application-Request-Identifier") originApplicationRequestIdentifier: String
    ): MosaicBaseData<GetReceiptResponse>

    /**
     * Sends the changed receipt wrapped in MosaicBaseData and returns the wrapped update result.
     */
    @PUT("/receiptmonitor/api/receipt")
    suspend fun updateReceipt(
        @Body requestBody: MosaicBaseData<UpdateReceiptRequest>,
        @Header("Source-Application-Request-Identifier") sourceApplicationRequestIdentifier: String,
        @Header("Origin-Application-Request-Identifier") originApplicationRequestIdentifier: String
    ): MosaicBaseData<UpdateReceiptResponse>
}
