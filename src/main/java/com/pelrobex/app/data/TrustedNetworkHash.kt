/*
 * Gives the stored hash of the connected Wi-Fi name, or null when no name is readable.
 */
package com.pelrobex.app.data

import android.content.Context
import android.net.wifi.WifiManager

fun currentTrustedNetworkHash(context: Context): String? {
    // The unknown-ssid placeholder counts as no name.
    val name = context.applicationContext.getSystemService(WifiManager::class.java)
        ?.connectionInfo
        ?.ssid
        ?.trim('"')
        ?.takeUnless { it.isBlank() || it.equals("<unknown ssid>", ignoreCase = true) }
    return name?.let { RoutingPreferencesStore.networkHash(context, it) }
}
