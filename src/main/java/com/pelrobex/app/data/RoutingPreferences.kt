/*
 * Immutable bundle of routing and auto-connect settings; its defaults match what
 * RoutingPreferencesStore.load returns for keys never written.
 */
package com.pelrobex.app.data

data class RoutingPreferences(
    val mode: String = "exclude",
    val allowLan: Boolean = false,
    val excludedDomains: Set<String> = emptySet(),
    val excludedCidrs: Set<String> = emptySet(),
    val excludedApps: Set<String> = emptySet(),
    val autoConnectOnLaunch: Boolean = false,
    val autoConnectOnNetwork: Boolean = false,
    val skipTrustedNetworks: Boolean = false,
    val trustedNetworkHashes: Set<String> = emptySet(),
)
