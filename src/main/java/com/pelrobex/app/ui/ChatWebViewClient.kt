/*
 * Confines the chat WebView to the page and chat origins and, once page has loaded, opens a
 * message channel to it. Port 0 stays in the app with a PortMessageCallback; port 1 goes to the
 * page with the widget settings. Callbacks act only while the stored request ID equals requestID,
 * so a superseded view stops touching shared state.
 */
package com.pelrobex.app.ui

import android.content.SharedPreferences
import android.net.Uri
import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebMessage
import android.webkit.WebMessagePort
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import java.io.ByteArrayInputStream
import org.json.JSONObject

class ChatWebViewClient(
    private val pageOrigin: String,
    private val chatOrigin: String?,
    private val page: String,
    private val preferences: SharedPreferences,
    private val requestID: String,
    private val owner: LifecycleOwner,
    private val channel: MutableState<WebMessagePort?>,
    private val latestUnread: State<(Int) -> Unit>,
    private val ready: MutableState<Boolean>,
    private val failed: MutableState<Boolean>,
    private val latestClose: State<() -> Unit>,
    private val chatConfig: JSONObject,
    private val latestOpen: State<Boolean>,
) : WebViewClient() {
    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        val url = request.url.toString()
        // Main-frame loads must map, through supportOrigin, to one of the two origins; every other
        // resource is judged by supportResourceAllowed.
        val allowed =
            if (request.isForMainFrame) supportOrigin(url) in setOf(pageOrigin, chatOrigin)
            else supportResourceAllowed(url, pageOrigin, chatOrigin!!)
        if (allowed) return null
        // Blocked requests get an empty 403 response instead of reaching the network.
        return WebResourceResponse("text/plain", "UTF-8", 403, "Forbidden", emptyMap(), ByteArrayInputStream(ByteArray(0)))
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val url = request.url.toString()
        // True cancels the navigation: the main frame may only go to page itself, subframes only
        // to the two origins.
        return if (request.isForMainFrame) url != page else supportOrigin(url) !in setOf(pageOrigin, chatOrigin)
    }

    override fun onPageFinished(view: WebView, url: String) {
        // Both the reported URL and the view's current URL must be page, which skips loads that
        // ended elsewhere.
        if (url != page || view.url != page || preferences.getString("request", "") != requestID) return
        // Closes the port from an earlier load before replacing it.
        channel.value?.close()
        val channels = view.createWebMessageChannel()
        channel.value = channels[0]
        channels[0].setWebMessageCallback(PortMessageCallback(
            preferences,
            requestID,
            latestUnread,
            ready,
            failed,
            latestClose,
        ))
        // Only the public widget settings are handed to the page.
        val config = JSONObject()
        listOf("baseUrl", "websiteToken", "identifier", "identifierHash", "name").forEach {
            config.put(it, chatConfig.optString(it))
        }
        // Port 1 is transferred with the config, delivered only if the frame's origin matches
        // pageOrigin.
        view.postWebMessage(WebMessage(config.toString(), arrayOf(channels[1])), Uri.parse(pageOrigin))
        // Sends the initial open state, for example {"open":false} when the chat is open but the
        // lifecycle is only STARTED.
        channels[0].postMessage(WebMessage(JSONObject().put("open", latestOpen.value && owner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)).toString()))
    }

    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
        // Any certificate error cancels the load and, for the current request, is reported as a
        // failure.
        handler.cancel()
        view.stopLoading()
        if (preferences.getString("request", "") == requestID) failed.value = true
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        // Only main-frame errors mark failure; failed subresources are ignored.
        if (request.isForMainFrame && preferences.getString("request", "") == requestID) failed.value = true
    }

    override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, response: WebResourceResponse) {
        if (request.isForMainFrame && preferences.getString("request", "") == requestID) failed.value = true
    }
}
