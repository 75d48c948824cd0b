/*
 * Runs a one-shot set of health checks and returns them in a fixed order as DiagnosticCheck
 * entries marked "pass", "fail" or "neutral". The control-plane and node checks make live calls
 * through ControlPlaneClient. The network checks read ConnectivityManager. The core, DNS and route
 * checks combine the tunnel snapshot with the VPN network's link properties.
 */
package com.pelrobex.app.account

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.pelrobex.app.core.TunnelSnapshot
import com.pelrobex.app.core.TunnelState
import java.net.Inet4Address
import java.net.Inet6Address

class DiagnosticsRunner(private val context: Context) {
    private val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
    private val client = ControlPlaneClient(context)

    suspend fun run(state: AccountUiState, snapshot: TunnelSnapshot): List<DiagnosticCheck> {
        // Any exception from plans() counts as a failure, and the plans themselves are discarded.
        val control = runCatching { client.plans() }.isSuccess
        // Prefer the selected node, otherwise the fastest node that is not offline
        val selected = state.nodes.firstOrNull { it.id == state.selectedNodeId }
            ?: state.nodes.filter { it.status != "offline" }.minByOrNull { it.latencyMs ?: Long.MAX_VALUE }
        // Passes when measureLatency returns a non-null value; with no node to pick, no call is
        // made and the check fails.
        val nodeTls = selected?.let { client.measureLatency(it) } != null
        // If no network has the VPN transport, the link properties stay null and the DNS and route
        // flags are false.
        val activeVpn = connectivity.allNetworks.firstOrNull { network ->
            connectivity.getNetworkCapabilities(network)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
        }
        // True when some network offers internet without being a VPN, whatever the tunnel state.
        val physicalNetwork = connectivity.allNetworks.any { network ->
            val capabilities = connectivity.getNetworkCapabilities(network) ?: return@any false
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
        }
        val properties = activeVpn?.let(connectivity::getLinkProperties)
        val hasIpv4 = properties?.routes?.any { it.destination.prefixLength == 0 && it.destination.address is Inet4Address } == true
        val hasIpv6 = properties?.routes?.any { it.destination.prefixLength == 0 && it.destination.address is Inet6Address } == true
        val hasDnsServers = properties?.dnsServers?.isEmpty()?.not() == true
        return listOf(
            DiagnosticCheck("control", if (control) "pass" else "fail"),
            DiagnosticCheck("nodeTls", if (nodeTls) "pass" else "fail"),
            DiagnosticCheck(
                "core",
                when {
                    // Connected alone is not enough, because a core version of "Not loaded" still
                    // fails, while Idle is neutral.
                    snapshot.state == TunnelState.Connected && snapshot.coreVersion != "Not loaded" -> "pass"
                    snapshot.state == TunnelState.Idle -> "neutral"
                    else -> "fail"
                },
                snapshot.coreVersion,
            ),
            DiagnosticCheck("physicalNetwork", if (physicalNetwork) "pass" else "fail", snapshot.networkType),
            DiagnosticCheck("dns", when {
                // DNS and routes are judged only while Connected or Blocked and are neutral in any
                // other state.
                snapshot.state !in setOf(TunnelState.Connected, TunnelState.Blocked) -> "neutral"
                hasDnsServers -> "pass"
                else -> "fail"
            }),
            DiagnosticCheck("routes", when {
                snapshot.state !in setOf(TunnelState.Connected, TunnelState.Blocked) -> "neutral"
                hasIpv4 && hasIpv6 -> "pass"
                else -> "fail"
            }),
            DiagnosticCheck("subscription", if (state.entitlement.allowed) "pass" else "fail", state.entitlement.reason),
        )
    }
}
