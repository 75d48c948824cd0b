/*
 * Hosts a support chat page in a WebView inside a Compose surface that stays composed while
 * hidden, so the conversation survives closing and reopening. A keyed effect loads and validates
 * the chat configuration, a second effect builds the WebView from it, and the page's readiness
 * handshake travels over a web message channel that also carries open, close, error and unread
 * events. A random request token, stored in private preferences and in the view's tag, lets
 * callbacks from a replaced WebView recognise themselves as stale. The two origin helpers at the
 * end decide which URLs the WebView may navigate to or fetch.
 */
package com.pelrobex.app.ui

import android.content.Context
import android.net.Uri
import android.view.View
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebMessage
import android.webkit.WebMessagePort
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.doOnLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.pelrobex.app.R
import java.net.URI
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.delay
import org.json.JSONObject

/**
 * Shows the chat while open is true and otherwise keeps it alive off screen. Changing identity or
 * pressing retry reloads the configuration and rebuilds the WebView. Unread counts and close
 * requests from the page reach the caller through unread and close.
 */
@Composable
internal fun SupportChatHost(
    identity: String,
    open: Boolean,
    load: suspend () -> JSONObject,
    unread: (Int) -> Unit,
    close: () -> Unit,
) {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    // Bumping attempt restarts the load effect, the readiness timeout and the WebView effect
    // together.
    val attempt = remember { mutableIntStateOf(0) }
    val config = remember { mutableStateOf<JSONObject?>(null) }
    val failed = remember { mutableStateOf(false) }
    val ready = remember { mutableStateOf(false) }
    val channel = remember { mutableStateOf<WebMessagePort?>(null) }
    val chooser = remember { mutableStateOf<ValueCallback<Array<Uri>>?>(null) }
    // The page's callbacks outlive recompositions, so they read the latest lambdas and open flag
    // through these holders.
    val latestUnread = rememberUpdatedState(unread)
    val latestOpen = rememberUpdatedState(open)
    val latestClose = rememberUpdatedState(close)
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) {
        // A cancelled picker yields a null Uri, which the WebView receives as null, meaning no
        // file was chosen. The callback is then cleared so it is answered only once.
        chooser.value?.onReceiveValue(it?.let { uri -> arrayOf(uri) })
        chooser.value = null
    }
    // Back closes the chat only while it is open. While closed, back presses pass through to other
    // handlers.
    BackHandler(open, close)
    LaunchedEffect(identity, attempt.intValue) {
        // Clearing config disposes the previous WebView before the new load starts.
        config.value = null
        failed.value = false
        ready.value = false
        try {
            // Any failed check, missing key or bad URI throws and ends in the failed state. A
            // config that passes is stored with pageUrl and baseUrl rewritten to their normalized
            // origin form.
            config.value = load().also {
                check(
                    it.getString("pageUrl") == "${"https://api.vendor.example".trimEnd('/')}/support/chat" &&
                        supportOrigin(it.getString("pageUrl")) != null
                )
                val page = URI(it.getString("pageUrl"))
                check(page.rawQuery == null)
                val base = URI(it.getString("baseUrl"))
                val baseOrigin = requireNotNull(supportOrigin(it.getString("baseUrl")))
                // baseUrl must be a bare origin: its path may only be empty or "/", and it may not
                // have a query.
                check((base.rawPath.isNullOrEmpty() || base.rawPath == "/") && base.rawQuery == null)
                check(it.getString("websiteToken").isNotBlank())
                it.put("pageUrl", "${supportOrigin(it.getString("pageUrl"))}${page.rawPath}")
                it.put("baseUrl", baseOrigin)
                // A signed-in identity must match identifier exactly, while "guest" requires an
                // empty identifier.
                check(it.optString("identifier") == identity.takeIf { value -> value != "guest" }.orEmpty())
                // A non-guest identity needs a 64-character lower-case hex identifierHash, and a
                // guest must have none.
                check(
                    if (identity == "guest") it.optString("identifierHash").isEmpty()
                    else it.optString("identifierHash").matches(Regex("[a-f0-9]{64}"))
                )
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown so that a load cut short by a new identity or attempt is
            // not reported as a failure.
            throw error
        } catch (error: Exception) {
            failed.value = true
        }
    }
    // Give up when the chat page does not report readiness in time.
    LaunchedEffect(config.value, ready.value, attempt.intValue) {
        // Because ready is a key, the effect restarts when the page reports ready, and that
        // restart cancels the pending delay.
        if (config.value != null && !ready.value) {
            delay(25_000)
            if (!ready.value) failed.value = true
        }
    }
    val webView = remember { mutableStateOf<WebView?>(null) }
    DisposableEffect(config.value, attempt.intValue) {
        val chatConfig = config.value
        val view = if (chatConfig == null) null else try {
            val page = chatConfig.getString("pageUrl")
            val pageOrigin = requireNotNull(supportOrigin(page))
            val chatOrigin = chatConfig.getString("baseUrl")
            val preferences = context.getSharedPreferences("pelrobex-support", Context.MODE_PRIVATE)
            // The newest WebView's token overwrites the stored one. Callbacks that find a
            // different stored token, or a different tag on their view, belong to an older
            // WebView.
            val request = UUID.randomUUID().toString()
            WebView(context).also { view ->
                view.tag = request
                preferences.edit().putString("request", request).apply()
                view.settings.apply {
                    javaScriptEnabled = true
                    domStorageEnabled = true
                    useWideViewPort = true
                    allowFileAccess = false
                    allowContentAccess = false
                    mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                    safeBrowsingEnabled = true
                    setSupportMultipleWindows(false)
                    javaScriptCanOpenWindowsAutomatically = false
                }
                // Third-party cookies are refused for this view. The chat's own cookies are
                // handled as first-party cookies for the page origin below.
                CookieManager.getInstance().setAcceptThirdPartyCookies(view, false)
                view.webChromeClient = object : WebChromeClient() {
                    override fun onShowFileChooser(
                        webView: WebView,
                        callback: ValueCallback<Array<Uri>>,
                        params: WebChromeClient.FileChooserParams,
                    ): Boolean {
                        // A chooser request from a stale view is answered with null at once and
                        // reported as handled.
                        if (preferences.getString("request", "") != request ||
                            webView.tag !== request
                        ) {
                            callback.onReceiveValue(null)
                            return true
                        }
                        // Only one chooser callback is pending at a time. An earlier one is
                        // answered with null before it is replaced.
                        chooser.value?.onReceiveValue(null)
                        chooser.value = callback
                        // Any MIME type may be picked. If launching fails, false tells the WebView
                        // that the chooser was not handled.
                        if (runCatching { picker.launch(arrayOf("*/*")) }.isSuccess) return true
                        chooser.value = null
                        return false
                    }
                }
                view.webViewClient = object : WebViewClient() {
                    override fun shouldOverrideUrlLoading(
                        v: WebView,
                        resource: WebResourceRequest,
                    ): Boolean {
                        // Only the current view trying a URL outside the page and chat origins has
                        // its navigation cancelled by returning true.
                        if (preferences.getString("request", "") != request ||
                            v.tag !== request ||
                            supportResourceAllowed(resource.url.toString(), pageOrigin, chatOrigin)
                        ) return false
                        return true
                    }

                    override fun shouldInterceptRequest(
                        v: WebView,
                        resource: WebResourceRequest,
                    ): WebResourceResponse? {
                        // When the current view requests a disallowed URL, it gets an empty
                        // response instead of the network result. Examples are plain http, data:
                        // URLs, or a websocket to the page origin.
                        if (preferences.getString("request", "") != request ||
                            v.tag !== request ||
                            supportResourceAllowed(resource.url.toString(), pageOrigin, chatOrigin)
                        ) return null
                        return WebResourceResponse(null, null, null)
                    }

                    override fun onPageFinished(v: WebView, url: String) {
                        // The channel is created once per WebView, and only after a page under the
                        // page origin finishes loading; the main frame is the support page, which
                        // embeds the chat. Later page loads keep the existing channel.
                        if (v.tag !== request || !url.startsWith("$pageOrigin/") || channel.value != null) return
                        val ports = runCatching { v.createWebMessageChannel() }.getOrElse { return }
                        // The first port stays with the app, and the second is transferred to the
                        // page.
                        val app = ports[0]
                        val remote = ports[1]
                        channel.value = app
                        app.setWebMessageCallback(object : WebMessagePort.WebMessageCallback() {
                            override fun onMessage(port: WebMessagePort, message: WebMessage) {
                                // Messages that are not JSON objects are ignored, as are messages
                                // with unknown types.
                                val packet = runCatching { JSONObject(message.data.orEmpty()) }
                                    .getOrNull() ?: return
                                when (packet.optString("type")) {
                                    "ready" -> {
                                        ready.value = true
                                        // The ready reply carries the validated config and the
                                        // current open state. Open counts as true only while the
                                        // lifecycle is at least RESUMED.
                                        port.postMessage(WebMessage(JSONObject().put("config", chatConfig).put("open", latestOpen.value && owner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)).toString()))
                                    }
                                    "error" -> failed.value = true
                                    "close" -> latestClose.value()
                                    "unread" -> latestUnread.value(packet.optInt("count"))
                                }
                            }
                        })
                        // An empty message hands the remote port to the page, and only the page
                        // origin is allowed as the target. If posting fails, the chat is marked
                        // failed.
                        runCatching { v.postWebMessage(WebMessage("", arrayOf(remote)), Uri.parse(pageOrigin)) }
                            .onFailure { failed.value = true }
                    }
                }
                // Any download attempt marks the chat as failed rather than starting a download.
                view.setDownloadListener { _, _, _, _, _ -> failed.value = true }
                val token = chatConfig.getString("websiteToken")
                // This scope changes whenever the origins, token or identity change. A scope that
                // differs from the stored one triggers the cookie reset below.
                val scope = "$pageOrigin|$chatOrigin|$token|$identity"
                val cookies = CookieManager.getInstance()
                // Loading waits until the view has been laid out. It is skipped if a newer WebView
                // has taken over meanwhile, and the scope is recorded only when a load really
                // starts.
                fun loadPage() = view.doOnLayout {
                    if (preferences.getString("request", "") != request) return@doOnLayout
                    preferences.edit().putString("identity", scope).apply()
                    view.loadUrl(page)
                }
                // A different identity must not reuse the previous conversation cookies.
                if (preferences.getString("identity", "") != scope) {
                    // Only cookie names are kept. Conversation cookies are the one named
                    // cw_conversation and any starting with cw_user_.
                    val conversationCookies = cookies.getCookie(page).orEmpty().split(';')
                        .map { it.substringBefore('=').trim() }
                        .filter { it == "cw_conversation" || it.startsWith("cw_user_") }
                    if (conversationCookies.isEmpty()) loadPage()
                    else {
                        // Each cookie is expired with Max-Age=0. The counter lets the last
                        // completion callback flush the store and start the page load. For
                        // example, with two cookies, the second callback reaches zero and triggers
                        // the load.
                        val remaining = AtomicInteger(conversationCookies.size)
                        conversationCookies.forEach { name ->
                            cookies.setCookie(pageOrigin, "$name=; Max-Age=0; Path=/; Secure; SameSite=Lax") {
                                if (remaining.decrementAndGet() == 0) {
                                    cookies.flush()
                                    loadPage()
                                }
                            }
                        }
                    }
                } else loadPage()
            }
        } catch (error: Exception) {
            // Errors while building the view mark the chat failed and leave no WebView.
            failed.value = true
            null
        }
        webView.value = view
        onDispose {
            // Disposal answers any open chooser with null and closes the app port. It then
            // detaches and destroys the view, and each step is guarded so one failure does not
            // skip the rest.
            chooser.value?.onReceiveValue(null); chooser.value = null
            channel.value?.close(); channel.value = null
            view?.let { value ->
                runCatching {
                    value.parent?.let { (it as? android.view.ViewGroup)?.removeView(value) }
                    value.stopLoading()
                    value.destroy()
                }
            }
            webView.value = null
        }
    }
    // Pauses and resumes the WebView with the host lifecycle and tells the page whether the chat
    // is visibly open.
    DisposableEffect(webView.value, owner) {
        val view = webView.value
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME || event == Lifecycle.Event.ON_PAUSE) {
                // On resume, the view is resumed before the page hears open. On pause, the page
                // hears closed before the view is paused.
                val resumed = event == Lifecycle.Event.ON_RESUME && owner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
                if (resumed) view?.onResume()
                runCatching { channel.value?.postMessage(WebMessage(JSONObject().put("open", latestOpen.value && resumed).toString())) }
                if (!resumed) view?.onPause()
            }
        }
        owner.lifecycle.addObserver(observer)
        // The same sync runs once at setup, because the observer is added after the current state
        // may already be reached.
        val resumed = owner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        if (resumed) view?.onResume()
        runCatching { channel.value?.postMessage(WebMessage(JSONObject().put("open", latestOpen.value && resumed).toString())) }
        if (!resumed) view?.onPause()
        onDispose { owner.lifecycle.removeObserver(observer) }
    }
    // Sends the open state whenever open changes, or when the channel is first created.
    LaunchedEffect(open, channel.value, owner) {
        runCatching {
            channel.value?.postMessage(WebMessage(JSONObject().put("open", open && owner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)).toString()))
        }
    }
    // While closed, the surface stays composed but is placed above its zero-size slot.
    Surface(
        modifier = if (open) Modifier.fillMaxSize().testTag("support-chat") else Modifier.clipToBounds().layout { measurable, constraints ->
            val placeable = measurable.measure(constraints)
            // The surface reports the minimum size but is drawn a full height above its slot, and
            // clipToBounds hides it.
            layout(constraints.minWidth, constraints.minHeight) {
                placeable.placeRelative(0, -placeable.height)
            }
        },
        color = MaterialTheme.colorScheme.background,
    ) {
        Column(Modifier.fillMaxSize().systemBarsPadding().imePadding()) {
            PelrobexTextButton(
                onClick = close,
                modifier = Modifier.testTag("support-back"),
            ) {
                Text(stringResource(R.string.support_back))
            }
            if (open && !ready.value && !failed.value) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            if (open && failed.value) {
                Text(stringResource(R.string.support_unavailable), Modifier.padding(16.dp).testTag("support-error"))
                // Retry clears the config and increments attempt, which reruns loading and
                // rebuilds the WebView.
                val retry = remember { { config.value = null; attempt.intValue += 1 } }
                PelrobexTextButton(
                    onClick = retry,
                    modifier = Modifier.testTag("support-retry"),
                ) {
                    Text(stringResource(R.string.support_retry))
                }
            }
            webView.value?.let { value ->
                key(value) {
                    // The existing WebView instance is handed to AndroidView rather than a new one
                    // being built. Keying by the instance makes a replacement view get its own
                    // AndroidView.
                    val createView = remember(value) { { _: Context -> value } }
                    val configure = remember(open) {
                        { view: WebView ->
                            val active = open && !failed.value
                            view.visibility = if (active) View.VISIBLE else View.INVISIBLE
                            view.importantForAccessibility = if (active) View.IMPORTANT_FOR_ACCESSIBILITY_AUTO else View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
                        }
                    }
                    AndroidView(
                        createView,
                        Modifier.fillMaxWidth().weight(1f),
                        configure,
                    )
                }
            }
        }
    }
}

// Normalizes an https URL to its lower-case origin, dropping the default port.
internal fun supportOrigin(raw: String): String? {
    // For example, an upper-case host with explicit port 443 becomes the lower-case host with no
    // port, while port 8443 is kept. Any path and query are dropped.
    val uri = runCatching { URI(raw) }.getOrNull() ?: return null
    // Non-https schemes are rejected, as are URLs with user info or a fragment. So are URLs
    // without a parsable host, such as one whose host has an underscore, and port 0 or ports above
    // 65535.
    if (!uri.scheme.equals("https", ignoreCase = true) ||
        uri.host.isNullOrBlank() ||
        uri.rawUserInfo != null ||
        uri.rawFragment != null ||
        uri.port !in -1..65535 ||
        uri.port == 0
    ) return null
    return runCatching {
        URI("https", null, uri.host.lowercase(Locale.ROOT), uri.port.takeIf { it != 443 } ?: -1, null, null, null).toASCIIString()
    }.getOrNull()
}

internal fun supportResourceAllowed(raw: String, pageOrigin: String, chatOrigin: String): Boolean {
    // A wss URL is checked as if it were https with the same host and port. Websockets may reach
    // only the chat origin, while other requests may reach either the chat or the page origin.
    val websocket = raw.substringBefore(':').equals("wss", ignoreCase = true)
    val origin = supportOrigin(if (websocket) "https:${raw.substringAfter(':')}" else raw) ?: return false
    return origin == chatOrigin || (!websocket && origin == pageOrigin)
}
