/*
 * Declares suspending Retrofit calls to a commerce service: one looks up a customer, the other
 * updates a customer's subscription with a publisher request body.
 */
package com.news.receipt.api

import com.news.receipt.model.AccountOrderInfo
import com.news.receipt.model.Auth0UserInfo
import com.news.receipt.model.PublisherRequest
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface CommerceApi {

    @GET("/identity/customers")
    suspend fun getUserInformation(@Query("e", encoded = true) e: String): Auth0UserInfo

    @PUT("/customersapi/customers/{userId}")
    suspend fun updateSubscriptionStatus(
        @Path("userId") userId: String,
        @Query("customerId") customerId: String,
        @Body requestBody: PublisherRequest,
    ): AccountOrderInfo

}
