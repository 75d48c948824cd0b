package com.pelrobex.app.account

import org.json.JSONObject

internal object PaymentFlow {
    /**
     * Reads the pay response: a paid order needs no checkout and gives "", otherwise the checkout
     * URL must pass trustedWebUrl.
     */
    fun complete(client: ControlPlaneClient, payment: JSONObject, accessToken: String): String {
        if (payment.optString("status") == "paid") return ""
        return trustedWebUrl(payment.optString("checkoutUrl")) ?: error("PaymentCheckoutUnavailable")
    }
}
