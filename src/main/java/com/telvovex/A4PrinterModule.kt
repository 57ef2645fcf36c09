/*
 * Prints caller-supplied HTML on an A4 page through the system print dialog, exposed to JavaScript
 * as the native module "A4Printer". printHtml moves to the UI thread and renders the HTML in an
 * off-screen WebView. When the page finishes loading, it hands that WebView's print adapter to
 * PrintManager with monochrome, margin-free A4 attributes. The promise settles once: it resolves
 * when the job is handed to the system, and it rejects if there is no activity or if any step
 * throws.
 */
package com.telvovex

import android.app.Activity
import android.content.Context
import android.print.PrintAttributes
import android.print.PrintManager
import android.webkit.WebView
import android.webkit.WebViewClient
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class A4PrinterModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    /**
     * Holds the most recent WebView built by printHtml, so a reference to it outlives the
     * UI-thread lambda while its print adapter is in use. Each call replaces it.
     */
    private var printWebView: WebView? = null

    override fun getName() = "A4Printer"

    @ReactMethod
    fun printHtml(html: String, jobName: String, promise: Promise) {
        // The WebView and print dialog are built from an Activity, so when no activity is current
        // the call rejects at once.
        val activity = currentActivity
        if (activity == null) {
            promise.reject("NO_ACTIVITY", "No active screen to show the print dialog")
            return
        }

        // The WebView is created and loaded on the UI thread, and the promise is settled later
        // from inside this block, not when printHtml returns.
        activity.runOnUiThread {
            try {
                val webView = WebView(activity)
                var started = false

                webView.webViewClient = object : WebViewClient() {
                    override fun onPageFinished(view: WebView, url: String?) {
                        // onPageFinished can fire more than once for one load; the flag keeps
                        // print from starting twice and the promise from being settled twice.
                        if (started) return
                        started = true
                        try {
                            val printManager = activity.getSystemService(Context.PRINT_SERVICE) as PrintManager
                            val printAdapter = view.createPrintDocumentAdapter(jobName)

                            val attributes = PrintAttributes.Builder()
                                .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                                .setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME)
                                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                                .build()

                            printManager.print(jobName, printAdapter, attributes)
                            // Resolves as soon as the job is handed to PrintManager, not when
                            // printing completes.
                            promise.resolve(true)
                        } catch (e: Exception) {
                            promise.reject("PRINT_ERROR", e.message, e)
                        }
                    }
                }

                printWebView = webView
                // The load is asynchronous with a null base URL; printing continues in
                // onPageFinished above.
                webView.loadDataWithBaseURL(
                    null,
                    html,
                    "text/html",
                    "UTF-8",
                    null
                )
            } catch (e: Exception) {
                promise.reject("PRINT_ERROR", e.message, e)
            }
        }
    }
}
