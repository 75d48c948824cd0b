/*
 * Shows a checkout page in a WebView and decides where each navigation may go. The intent's URL
 * must pass trustedWebUrl, or the activity finishes at once. Later URLs that pass it load in
 * place, main-frame links mapped by checkoutWalletPackage open that app, and everything else is
 * cancelled. Main-frame load, TLS and HTTP errors, and downloads, reveal a failure message above
 * the page.
 */
package com.pelrobex.app.account

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.http.SslError
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import com.pelrobex.app.R
import java.net.URI
import java.util.Locale

class CheckoutActivity : AppCompatActivity() {
    private lateinit var webView: WebView
    private lateinit var message: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Finishing here returns before webView is assigned, which is why the lifecycle overrides
        // check isInitialized.
        val checkoutUrl = intent.getStringExtra(EXTRA_URL)?.let(::trustedWebUrl)
        if (checkoutUrl == null) { finish(); return }
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(Button(this).apply { setText(R.string.checkout_return); setOnClickListener { finish() } })
        message = TextView(this).apply { visibility = View.GONE }
        root.addView(message)
        webView = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.allowFileAccess = false
            settings.allowContentAccess = false
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            settings.setSafeBrowsingEnabled(true)
            settings.setSupportMultipleWindows(false)
            settings.javaScriptCanOpenWindowsAutomatically = false
            CookieManager.getInstance().setAcceptThirdPartyCookies(this, false)
            webViewClient = object : WebViewClient() {
                // Returning false lets the WebView load the URL itself; returning true cancels it,
                // so rejected subframe navigations are dropped with no message.
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                    if (trustedWebUrl(request.url.toString()) != null) return false
                    val wallet = checkoutWalletPackage(request.url.toString())
                    if (request.isForMainFrame && wallet != null) {
                        // setPackage limits the intent to the one mapped app, and an
                        // ActivityNotFoundException when it is absent becomes a toast.
                        try { startActivity(Intent(Intent.ACTION_VIEW, request.url).setPackage(wallet).addCategory(Intent.CATEGORY_BROWSABLE)) }
                        catch (_: ActivityNotFoundException) { Toast.makeText(this@CheckoutActivity, R.string.checkout_wallet_missing, Toast.LENGTH_LONG).show() }
                    } else if (request.isForMainFrame) showFailure()
                    return true
                }
                // The handler is cancelled rather than allowed to proceed, so a page with a
                // certificate error never loads.
                override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) { handler.cancel(); view.stopLoading(); showFailure() }
                override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                    if (request.isForMainFrame) showFailure()
                }
                override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, response: WebResourceResponse) {
                    if (request.isForMainFrame) showFailure()
                }
            }
            setDownloadListener { _, _, _, _, _ -> showFailure() }
        }
        // A height of 0 with weight 1 gives the WebView all the space left under the button and
        // the message.
        root.addView(webView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(root)
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() { if (webView.canGoBack()) webView.goBack() else finish() }
        })
        webView.loadUrl(checkoutUrl)
    }

    /**
     * Once shown, the message is never hidden again, even if a later load succeeds.
     */
    private fun showFailure() { message.setText(R.string.error_checkout); message.visibility = View.VISIBLE }
    override fun onResume() { super.onResume(); if (::webView.isInitialized) webView.onResume() }
    override fun onPause() { if (::webView.isInitialized) webView.onPause(); super.onPause() }
    /**
     * The WebView is detached from its parent and stopped before destroy.
     */
    override fun onDestroy() { if (::webView.isInitialized) { (webView.parent as? LinearLayout)?.removeView(webView); webView.stopLoading(); webView.destroy() }; super.onDestroy() }

    internal companion object { const val EXTRA_URL = "checkoutUrl" }
}

internal fun checkoutWalletPackage(raw: String): String? {
    // Only credential-free URLs with a host map to a wallet app package.
    val url = runCatching { URI(raw) }.getOrNull() ?: return null
    // A recognised scheme with an authority such as //dl/x has host dl and maps to a package,
    // while an opaque form like scheme:x has no host and gives null; so does a string URI rejects.
    if (url.rawUserInfo != null || url.host.isNullOrEmpty()) return null
    // Schemes are compared after Locale.ROOT lowercasing, so letter case does not matter, and any
    // other scheme gives null.
    return when (url.scheme?.lowercase(Locale.ROOT)) { "alipays" -> "com.eg.android.AlipayGphone"; "weixin" -> "com.tencent.mm"; else -> null }
}
