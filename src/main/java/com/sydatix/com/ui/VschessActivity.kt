/*
 * Hosts a chess page bundled in the app's assets inside a WebView and connects the page's file
 * inputs to the system file picker. onCreate sets up the WebView and a chrome client that stores
 * the page's pending ValueCallback and launches the picker intent. onActivityResult passes the
 * parsed Uris back to that callback and clears it, so at most one picker request is pending at a
 * time.
 */
package com.sydatix.com.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import com.sydatix.com.R

/**
 * 内嵌 vschess 象棋页面（WebView）
 */
class VschessActivity : Activity() {

    private lateinit var webView: WebView
    /**
     * Pending picker callback from the page; it is non-null only between launching a picker and
     * receiving its result, and it is answered with null when the request is cancelled or
     * replaced.
     */
    private var fileCallback: ValueCallback<Array<Uri>>? = null

    private companion object {
        /**
         * Request code that routes the picker result to fileCallback in onActivityResult; other
         * codes fall through to the default handling.
         */
        const val FILE_CHOOSER_REQUEST = 7001
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vschess)

        findViewById<View>(R.id.vschess_back).setOnClickListener { finish() }

        webView = findViewById(R.id.vschess_webview)
        // Scripts and DOM storage let the page run, file and content access allow local and picked
        // content Uris, and pinch zoom is enabled with the on-screen zoom buttons hidden.
        with(webView.settings) {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = true
            allowContentAccess = true
            builtInZoomControls = true
            displayZoomControls = false
        }

        // A plain WebViewClient keeps link navigation inside this WebView instead of handing URLs
        // to another app.
        webView.webViewClient = WebViewClient()
        webView.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                webView: WebView,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams
            ): Boolean {
                // A newer request replaces an unanswered one, so the old callback is first
                // cancelled with null.
                fileCallback?.onReceiveValue(null)
                fileCallback = filePathCallback
                return try {
                    startActivityForResult(fileChooserParams.createIntent(), FILE_CHOOSER_REQUEST)
                    true
                } catch (e: Exception) {
                    // If no activity can handle the picker intent, the callback is dropped and
                    // false tells WebView that no picker was shown.
                    fileCallback = null
                    false
                }
            }
        }

        webView.loadUrl("file:///android_asset/vschess/index.html")
    }

    @Deprecated("WebView file chooser still reports through the Activity result API")
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == FILE_CHOOSER_REQUEST) {
            // parseResult yields null on cancel or missing data, which the page sees as no file
            // picked.
            fileCallback?.onReceiveValue(
                WebChromeClient.FileChooserParams.parseResult(resultCode, data)
            )
            fileCallback = null
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        // Loading is stopped before destroy, and super is called last, so the WebView is released
        // while the Activity is still alive.
        webView.stopLoading()
        webView.destroy()
        super.onDestroy()
    }
}
