/*
 * Turns JSON messages the chat page posts on the app's port into unread, ready, failure and close
 * updates, ignoring all of them once the request ID is superseded.
 */
package com.pelrobex.app.ui

import android.content.SharedPreferences
import android.webkit.WebMessage
import android.webkit.WebMessagePort
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import org.json.JSONObject

class PortMessageCallback(
    private val preferences: SharedPreferences,
    private val requestID: String,
    private val latestUnread: State<(Int) -> Unit>,
    private val ready: MutableState<Boolean>,
    private val failed: MutableState<Boolean>,
    private val latestClose: State<() -> Unit>,
) : WebMessagePort.WebMessageCallback() {
    override fun onMessage(port: WebMessagePort, message: WebMessage?) {
        if (preferences.getString("request", "") != requestID) return
        // Null or non-JSON data fails to parse and the message is dropped.
        val packet = runCatching { JSONObject(message?.data.orEmpty()) }.getOrNull() ?: return
        if (packet.has("unread")) {
            // Counts outside 0..999 are ignored: 12 is passed on, while 1000 or a missing or
            // non-numeric value, read as -1, is not.
            packet.optInt("unread", -1).takeIf { it in 0..999 }?.let(latestUnread.value)
        }
        if (packet.optBoolean("ready")) {
            // A ready signal also clears an earlier failure.
            ready.value = true
            failed.value = false
        }
        if (packet.optBoolean("error")) failed.value = true
        if (packet.optBoolean("closed")) latestClose.value()
    }
}
