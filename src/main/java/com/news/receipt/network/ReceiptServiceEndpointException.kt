package com.news.receipt.network

/**
 * A failed endpoint call; the message carries the server's error code, such as "16045".
 */
class ReceiptServiceEndpointException(message: String) : Exception(message)
