/*
 * Keeps the receipt module's configuration and tokens in one private SharedPreferences file, with
 * typed getters and setters over fixed string keys. Tokens are stored as Gson JSON strings and
 * parsed again on every read, while plain strings come back as null when never set. Every setter
 * writes with commit, so the value is saved before the call returns. The interceptors build a new
 * instance on each request, so a value set here applies from the next call.
 */
package com.news.receipt.utils

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.google.gson.Gson
import com.news.receipt.DataSource
import com.news.receipt.model.Auth0Token
import com.news.receipt.model.MosaicToken

class ReceiptServicePreference(context: Context) {

  /**
   * MODE_PRIVATE limits the file to this app, and every instance opens the same file name, so each
   * instance sees the others' writes.
   */
  private val sharedPreferences: SharedPreferences =
      context.getSharedPreferences(RECEIPT_SERVICE_SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE)

  private val gson = Gson()

  /**
   * Each setter takes a new editor and commits it at once, so writes are never batched.
   */
  private fun getEditor(): SharedPreferences.Editor {
    return sharedPreferences.edit()
  }

  fun getMosaicToken(): MosaicToken? {
    val mosaicTokenJSONString = sharedPreferences.getString(KEY_MOSAIC_TOKEN, null)
    // Null and empty stored text both return null without calling Gson, but malformed JSON still
    // makes fromJson throw.
    return if (mosaicTokenJSONString.isNullOrEmpty()) null else {
      gson.fromJson(mosaicTokenJSONString, MosaicToken::class.java)
    }
  }

  fun setMosaicToken(mosaicToken: MosaicToken) {
    // commit writes to disk synchronously on the calling thread.
    getEditor().putString(KEY_MOSAIC_TOKEN, gson.toJson(mosaicToken)).commit()
  }

  fun getAuth0Token(): Auth0Token? {
    val auth0TokenJSONString = sharedPreferences.getString(KEY_AUTH0_TOKEN, null)
    // Same null-or-empty rule as getMosaicToken; the result feeds the commerce interceptor's
    // bearer header.
    return if (auth0TokenJSONString.isNullOrEmpty()) null else {
      gson.fromJson(auth0TokenJSONString, Auth0Token::class.java)
    }
  }

  fun setAuth0Token(auth0Token: Auth0Token) {
    getEditor().putString(KEY_AUTH0_TOKEN, gson.toJson(auth0Token)).commit()
  }

  /**
   * Plain string getters return null for a key that was never set, and the interceptors turn that
   * null into an empty string.
   */
  fun getMosaicClientId(): String? {
    return sharedPreferences.getString(KEY_MOSAIC_CLIENT_ID, null)
  }

  fun setMosaicClientId(mosaicClientId: String) {
    getEditor().putString(KEY_MOSAIC_CLIENT_ID, mosaicClientId).commit()
  }

  fun getMosaicClientSecret(): String? {
    return sharedPreferences.getString(KEY_MOSAIC_CLIENT_SECRET, null)
  }

  fun setMosaicClientSecret(mosaicClientSecret: String) {
    getEditor().putString(KEY_MOSAIC_CLIENT_SECRET, mosaicClientSecret).commit()
  }

  fun getMosaicApiKey(): String? {
    return sharedPreferences.getString(KEY_MOSAIC_API_KEY, null)
  }

  fun setMosaicApiKey(mosaicApiKey: String) {
    getEditor().putString(KEY_MOSAIC_API_KEY, mosaicApiKey).commit()
  }

  fun getAuth0ClientId(): String? {
    return sharedPreferences.getString(KEY_AUTH0_CLIENT_ID, null)
  }

  fun setAuth0ClientId(auth0ClientId: String) {
    getEditor().putString(KEY_AUTH0_CLIENT_ID, auth0ClientId).commit()
  }

  fun getAuth0ClientSecret(): String? {
    return sharedPreferences.getString(KEY_AUTH0_CLIENT_SECRET, null)
  }

  fun setAuth0ClientSecret(auth0ClientSecret: String) {
    getEditor().putString(KEY_AUTH0_CLIENT_SECRET, auth0ClientSecret).commit()
  }

  fun getOriginApplicationName(): String? {
    return sharedPreferences.getString(KEY_ORIGIN_APPLICATION_NAME, null)
  }

  fun setOriginApplicationName(originApplicationName: String) {
    getEditor().putString(KEY_ORIGIN_APPLICATION_NAME, originApplicationName).commit()
  }

  fun getSourceApplicationName(): String? {
    return sharedPreferences.getString(KEY_SOURCE_APPLICATION_NAME, null)
  }

  fun setSourceApplicationName(sourceApplicationName: String) {
    getEditor().putString(KEY_SOURCE_APPLICATION_NAME, sourceApplicationName).commit()
  }

  fun getProductId(): String? {
    return sharedPreferences.getString(KEY_PRODUCT_ID, null)
  }

  fun setProductId(productId: String) {
    getEditor().putString(KEY_PRODUCT_ID, productId).commit()
  }

  fun getCommerceApiKey(): String? {
    return sharedPreferences.getString(KEY_COMMERCE_API_KEY, null)
  }

  fun setCommerceApiKey(commerceApiKey: String) {
    getEditor().putString(KEY_COMMERCE_API_KEY, commerceApiKey).commit()
  }

  fun getAppId(): String? {
    return sharedPreferences.getString(KEY_APP_ID, null)
  }

  fun setAppId(appId: String) {
    getEditor().putString(KEY_APP_ID, appId).commit()
  }

  fun getSiteId(): String? {
    return sharedPreferences.getString(KEY_SITE_ID, null)
  }

  fun setSiteId(siteId: String) {
    getEditor().putString(KEY_SITE_ID, siteId).commit()
  }

  fun getDataSource(): DataSource {
    // Falls back to PROD's name when nothing is stored, which makes the non-null assertion hold.
    val dataSourceString =
        sharedPreferences.getString(KEY_DATA_SOURCE, DataSource.PROD.toString())!!
    // enumValueOf throws IllegalArgumentException when the stored text names no DataSource
    // constant, for example after an entry is renamed.
    return enumValueOf<DataSource>(dataSourceString)
  }

  fun setDataSource(dataSource: DataSource) {
    // Stores the enum's toString, which must match its constant name for getDataSource to read it
    // back.
    getEditor().putString(KEY_DATA_SOURCE, dataSource.toString()).commit()
  }

  /**
   * The flag reads as false in shouldForceRefreshToken until it is set, and nothing here clears
   * it.
   */
  fun setForceToRefreshToken(isForceToUpdate: Boolean){
    getEditor().putBoolean(KEY_FORCE_UPDATE_TOKEN,isForceToUpdate).commit()
  }

  fun shouldForceRefreshToken(): Boolean{
    return sharedPreferences.getBoolean(KEY_FORCE_UPDATE_TOKEN,false)
  }

  fun setIsUserAccountConnected(isUserAccountConnected: Boolean){
    getEditor().putBoolean(KEY_IS_USER_ACCOUNT_CONNECTED,isUserAccountConnected).commit()
  }

  fun isUserAccountConnected(): Boolean{
    val isUserAccountConnectedStatus = sharedPreferences.getBoolean(KEY_IS_USER_ACCOUNT_CONNECTED, false)
    // Logs the flag at error level on every read, and it defaults to false when unset.
    Log.e("TAG", "isUserAccountConnected : $isUserAccountConnectedStatus")
    return isUserAccountConnectedStatus
  }

  /**
   * These key strings identify stored values on disk, so renaming one leaves data saved under the
   * old key unreadable.
   */
  companion object {

    private const val RECEIPT_SERVICE_SHARED_PREFERENCE_NAME = "receipt_service_shared_preference"
    private const val KEY_MOSAIC_TOKEN = "key_mosaic_token"
    private const val KEY_AUTH0_TOKEN = "key_auth0_token"
    private const val KEY_MOSAIC_CLIENT_ID = "key_mosaic_client_id"
    private const val KEY_MOSAIC_CLIENT_SECRET = "key_mosaic_client_secret"
    private const val KEY_MOSAIC_API_KEY = "key_mosaic_api_key"
    private const val KEY_AUTH0_CLIENT_ID = "key_auth0_client_id"
    private const val KEY_AUTH0_CLIENT_SECRET = "key_auth0_client_secret"
    private const val KEY_ORIGIN_APPLICATION_NAME = "key_origin_application_name"
    private const val KEY_SOURCE_APPLICATION_NAME = "key_source_application_name"
    private const val KEY_PRODUCT_ID = "key_product_id"
    private const val KEY_COMMERCE_API_KEY = "key_commerce_api_key"
    private const val KEY_APP_ID = "key_app_id"
    private const val KEY_SITE_ID = "key_site_id"
    private const val KEY_DATA_SOURCE = "key_data_source"
    private const val KEY_FORCE_UPDATE_TOKEN = "key_force_update_token"
    private const val KEY_IS_USER_ACCOUNT_CONNECTED = "key_is_user_account_connected"

  }
}
