/*
 * Gives an OkHttp builder one 30-second limit for the whole call and for each of connect, read and
 * write.
 */
package com.news.receipt.network

import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

fun OkHttpClient.Builder.setNewsTimeout(): OkHttpClient.Builder {
    return this
        .callTimeout(TIMEOUT, TimeUnit.SECONDS)
        .connectTimeout(TIMEOUT, TimeUnit.SECONDS)
        .readTimeout(TIMEOUT, TimeUnit.SECONDS)
        .writeTimeout(TIMEOUT, TimeUnit.SECONDS)
}

const val TIMEOUT = 30L
