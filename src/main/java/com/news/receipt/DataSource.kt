/*
 * Selects which of three host sets the data sources call.
 */
package com.news.receipt

enum class DataSource {
    SIT, UAT, PROD
}
