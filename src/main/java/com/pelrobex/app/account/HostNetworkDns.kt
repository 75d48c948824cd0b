package com.pelrobex.app.account

import android.net.Network
import java.net.InetAddress
import okhttp3.Dns

private class HostNetworkDns(
    private val host: String,
    private val network: Network
) : Dns {
    override fun lookup(hostname: String): List<InetAddress> {
        // Fixed address for the control-plane host; empty means resolve through the network
        val pinnedAddress = ""
        // Only the configured host is pinned, and a blank address skips pinning entirely.
        if (pinnedAddress.isNotBlank() && hostname == host) {
            return listOf(InetAddress.getByName(pinnedAddress))
        }
        // Other names resolve on the given network, not the process default.
        return network.getAllByName(hostname).toList()
    }
}
