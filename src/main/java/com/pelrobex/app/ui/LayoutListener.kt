/*
 * One-shot layout listener that, on the first layout pass, records cookieKey as the stored
 * identity and starts loading page, if its request is still current.
 */
package com.pelrobex.app.ui

import android.content.SharedPreferences
import android.view.View
import android.webkit.WebView

class LayoutListener(
    private val preferences: SharedPreferences,
    private val requestID: String,
    private val cookieKey: String,
    private val webView: WebView,
    private val page: String,
) : View.OnLayoutChangeListener {
    override fun onLayoutChange(
        view: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int,
    ) {
        // Removed first so later layout changes do not reload the page.
        view.removeOnLayoutChangeListener(this)
        if (preferences.getString("request", "") != requestID) return
        preferences.edit().putString("identity", cookieKey).apply()
        webView.loadUrl(page)
    }
}
