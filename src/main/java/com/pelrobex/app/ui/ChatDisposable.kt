/*
 * Tears down one chat WebView when its Compose effect is disposed: the pending file chooser and
 * message port are released, then the view is stopped, detached and destroyed.
 */
package com.pelrobex.app.ui

import android.content.Context
import android.net.Uri
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebMessagePort
import android.webkit.WebView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class ChatDisposable(
    private val context: Context,
    private val createdView: WebView?,
    private val chooser: MutableState<ValueCallback<Array<Uri>>?>,
    private val channel: MutableState<WebMessagePort?>,
    private val webView: MutableState<WebView?>,
) : DisposableEffectResult {
    override fun dispose() {
        chooser.value?.onReceiveValue(null)
        chooser.value = null
        channel.value?.close()
        channel.value = null
        context.getSharedPreferences("pelrobex-support", Context.MODE_PRIVATE).let { preferences ->
            if (preferences.getString("request", "") == createdView?.tag) {
                preferences.edit().remove("request").apply()
            }
        }
        createdView?.stopLoading()
        (createdView?.parent as? ViewGroup)?.removeView(createdView)
        createdView?.destroy()
        // The shared state is cleared only if it still points at this view.
        if (webView.value == createdView) {
            webView.value = null
        }
    }
}
