/*
 * Chrome client for the chat WebView that denies every permission request and sends file chooser
 * requests to an image picker, keeping the page's callback in the shared chooser state that
 * ChatDisposable also answers.
 */
package com.pelrobex.app.ui

import android.content.SharedPreferences
import android.net.Uri
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

class ChatChromeClient(
    private val preferences: SharedPreferences,
    private val requestID: String,
    private val chooser: MutableState<ValueCallback<Array<Uri>>?>,
    private val picker: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
) : WebChromeClient() {
    override fun onPermissionRequest(request: PermissionRequest) {
        request.deny()
    }

    override fun onShowFileChooser(
        view: WebView,
        callback: ValueCallback<Array<Uri>>,
        params: FileChooserParams,
    ) = if (preferences.getString("request", "") != requestID) {
        callback.onReceiveValue(null)
        true
    } else {
        // Only one callback is held, so a pending one is answered with null first.
        chooser.value?.onReceiveValue(null)
        chooser.value = callback
        // If launching throws, the callback is answered and cleared here.
        if (runCatching { picker.launch(arrayOf("image/*")) }.isFailure) {
            callback.onReceiveValue(null)
            chooser.value = null
        }
        true
    }
}
