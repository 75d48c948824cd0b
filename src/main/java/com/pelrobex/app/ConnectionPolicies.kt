package com.pelrobex.app

import android.Manifest
import android.os.Build
import com.pelrobex.app.account.OrderView
import com.pelrobex.app.data.CredentialStore
import com.pelrobex.app.data.WiFiTrustMode

object ConnectionLifecyclePolicy {
    /** A connection starts only for a signed-in account whose entitlement allows it (a paid plan). */
    fun canStartConnection(signedIn: Boolean, entitled: Boolean): Boolean = signedIn && entitled
}

object AutomaticReconnectPolicy {
    /** Automatic connects started before a manual action resets the count; one per backoff step. */
    const val MAX_AUTOMATIC_ATTEMPTS = 5
}

/** Reading the Wi-Fi name needs fine location, and from API 33 also nearby Wi-Fi devices. */
fun wifiTrustPermissions(sdkInt: Int, mode: WiFiTrustMode): List<String> = when {
    mode != WiFiTrustMode.TrustedNetwork -> emptyList()
    sdkInt >= Build.VERSION_CODES.TIRAMISU -> listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.NEARBY_WIFI_DEVICES)
    else -> listOf(Manifest.permission.ACCESS_FINE_LOCATION)
}

const val RESTORE_PURCHASES_ACTION = "Store Settings.restorePurchases"

/**
 * Opens the checkout of a plan (action is its id, with an optional coupon), or restores purchases. The account's session
 * carries the access token the calls need; credentials hold it for the device.
 */
suspend fun openSubscriptionCheckout(activity: MainActivity, credentials: CredentialStore, action: String, coupon: String? = null) {
    if (action == RESTORE_PURCHASES_ACTION) restoreAccount(activity) else purchase(activity, action, coupon)
}

suspend fun cancelPendingOrder(activity: MainActivity, credentials: CredentialStore, order: OrderView) {
    cancelOrder(activity, order.id)
}

suspend fun trustCurrentNetwork(activity: MainActivity, hash: String) {
    TrustNetworkCoroutine(activity, hash)()
}
