package com.torvelix.virtualsports.core

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebView
import com.news.receipt.ReceiptService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start (not a test: the normal run skips it). Robolectric stands in for Android: this does the
 * host's part, launching WebActivity with an Intent from the command line, and prints what the app
 * did. Properties: start.url, start.package, start.view (an app link), start.call with start.params
 * (a call the page makes on `Android`), start.email (asks the receipt service checkEmailExist).
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val intent = System.getProperty("start.view")?.let { Intent(Intent.ACTION_VIEW, Uri.parse(it)) }
            ?: Intent(Intent.ACTION_MAIN)
        System.getProperty("start.url")?.let { intent.putExtra("torvelix.url", it) }
        System.getProperty("start.package")?.let { intent.putExtra("torvelix.package", it) }

        val activity = Robolectric.buildActivity(WebActivity::class.java, intent).setup().get()
        val web = shadowOf(activity.findViewById<WebView>(R.id.webview))
        println("WebView loaded: ${web.lastLoadedUrl} with headers ${web.lastAdditionalHttpHeaders}")
        val android = web.getJavascriptInterface("Android")
        println("JavaScript interface: Android -> ${android?.javaClass?.name}")
        generateSequence { shadowOf(activity).nextStartedActivity }.forEach { println("Activity started: $it") }

        System.getProperty("start.call")?.let { call ->
            android.javaClass.getMethod(call, String::class.java).invoke(android, System.getProperty("start.params", "{}"))
            repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100) }
            println("Page was handed: ${web.lastEvaluatedJavascript}")
        }
        System.getProperty("start.email")?.let { email ->
            // The settings the app's Store stored stay: a Builder with none set keeps them
            val exists = runBlocking(Dispatchers.IO) { ReceiptService.Builder(activity).build().checkEmailExist(email) }
            println("checkEmailExist($email): $exists")
        }
    }
}
