/*
 * Builds CheckoutActivity under Robolectric to check which start URLs keep it open and which
 * navigations its WebViewClient lets through, then tests the URL helpers checkoutWalletPackage and
 * trustedWebUrl on their own. The start URL is passed in the EXTRA_URL intent extra. The WebView
 * is found by its position in the content view, and the failure message is the second child of the
 * WebView's parent. shouldOverrideUrlLoading is called directly with hand-made requests, so each
 * navigation decision is checked without a page loading.
 */
package com.pelrobex.app.account

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The checkout page's root: return button, failure message, WebView (a recording shadow here). */
internal fun checkoutWebView(activity: CheckoutActivity): WebView =
    (activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(2) as WebView

@RunWith(RobolectricTestRunner::class)
class CheckoutActivityTest {
    /**
     * setup() runs create through resume, so isFinishing afterwards shows whether the activity
     * refused its start URL while starting.
     */
    private fun start(url: String) = Robolectric.buildActivity(CheckoutActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), CheckoutActivity::class.java).putExtra(CheckoutActivity.EXTRA_URL, url)).setup().get()

    /**
     * Only the URL and the main-frame flag vary; the other request properties are fixed to a plain
     * GET with a gesture.
     */
    private fun request(url: String, mainFrame: Boolean) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun untrustedUrlFinishesAndUntrustedNavigationIsRefused() {
        // Plain http to the same host makes the activity finish during setup, while https keeps it
        // open.
        assertTrue(start("http://checkout.control.example/pay/1").isFinishing)
        val activity = start("https://checkout.control.example/pay/1")
        assertFalse(activity.isFinishing)
        val web = checkoutWebView(activity)
        val client = shadowOf(web).webViewClient
        val message = (web.parent as ViewGroup).getChildAt(1) as TextView
        // false lets the WebView load the page itself; true means the client handled the request,
        // either by refusing it or by handing it off.
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://checkout.control.example/done", true)))
        // A refused subframe is dropped silently; a refused main frame shows the failure.
        assertTrue(client.shouldOverrideUrlLoading(web, request("javascript:alert(1)", false)))
        assertEquals(View.GONE, message.visibility)
        assertTrue(client.shouldOverrideUrlLoading(web, request("http://checkout.control.example/phish", true)))
        assertEquals(View.VISIBLE, message.visibility)
        // A mapped wallet scheme opens only that wallet's app.
        assertTrue(client.shouldOverrideUrlLoading(web, request("alipays://platformapi/startapp?appId=1", true)))
        // nextStartedActivity returns the most recent intent started from the application, which
        // here is the wallet hand-off.
        val wallet = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "com.eg.android.AlipayGphone", wallet.action to wallet.`package`)
    }

    @Test
    fun walletPackageAndTrustedUrlRules() {
        // Scheme matching ignores case, so WEIXIN maps the same as weixin. A scheme without //,
        // user info in the authority, the intent: scheme and a host that cannot be parsed all give
        // null.
        assertEquals("com.eg.android.AlipayGphone", checkoutWalletPackage("alipays://platformapi/startapp?x=1"))
        assertEquals("com.tencent.mm", checkoutWalletPackage("WEIXIN://dl/business/?t=1"))
        assertNull(checkoutWalletPackage("weixin:dl"))
        assertNull(checkoutWalletPackage("alipays://user@platformapi/startapp"))
        assertNull(checkoutWalletPackage("intent://pay#Intent;end"))
        assertNull(checkoutWalletPackage("alipays://bad host/%"))

        // Surrounding spaces are trimmed. Empty text, http without allowHttp, and user info are
        // all refused.
        assertEquals("https://pay.example/x?y=1", trustedWebUrl("  https://pay.example/x?y=1 "))
        assertNull(trustedWebUrl(""))
        assertNull(trustedWebUrl("http://pay.example/x"))
        assertEquals("http://pay.example/x", trustedWebUrl("http://pay.example/x", allowHttp = true))
        assertNull(trustedWebUrl("https://user:pw@pay.example/x"))
        assertNull(trustedWebUrl("/pay/1"))
        // A relative path resolves against the base given second, and an absolute path replaces
        // the base's v1 segment. A scheme-relative URL and javascript: are still refused when a
        // base is given.
        assertEquals("https://cp.example/pay/1", trustedWebUrl("/pay/1", "https://cp.example/v1/"))
        assertNull(trustedWebUrl("//evil.example/pay/1", "https://cp.example/"))
        assertNull(trustedWebUrl("javascript:alert(1)", "https://cp.example/"))
    }
}
