/*
 * Immutable view of the tunnel: state, counters, last message, network type, core version, node
 * and event history.
 */
package com.pelrobex.app.core

data class TunnelSnapshot(
    val state: TunnelState = TunnelState.Idle,
    val stats: TunnelStats = TunnelStats(),
    val message: String = "",
    val networkType: String = "Unknown",
    val coreVersion: String = "Not loaded",
    val nodeId: String = "",
    val history: List<StateEvent> = emptyList(),
)
