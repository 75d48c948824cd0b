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
    private val chooserDelegate: MutableState<ValueCallback<Array<Uri>>?>,
    private val channelDelegate: MutableState<WebMessagePort?>,
    private val webViewDelegate: MutableState<WebView?>,
) : DisposableEffectResult {
    override fun dispose() {
        chooserDelegate.value?.onReceiveValue(null)
        chooserDelegate.value = null
        channelDelegate.value?.close()
        channelDelegate.value = null
        context.getSharedPreferences("pelrobex-support", Context.MODE_PRIVATE).let { preferences ->
            if (preferences.getString("request", "") == createdView?.tag) {
                preferences.edit().remove("request").apply()
            }
        }
        createdView?.stopLoading()
        (createdView?.parent as? ViewGroup)?.removeView(createdView)
        createdView?.destroy()
        if (webViewDelegate.value == createdView) {
            webViewDelegate.value = null
        }
    }
}
