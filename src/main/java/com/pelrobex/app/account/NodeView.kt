/*
 * Immutable record of one node's identity, location, status, load percentage and flags, together
 * with its probe.
 */
package com.pelrobex.app.account

/**
 * Unless given, protocols holds only "trojan", endpoints is empty and latencyMs is null.
 */
data class NodeView(
    val id: String,
    val displayName: String,
    val regionCode: String,
    val city: String,
    val status: String,
    val loadPercent: Int,
    val supportsIPv6: Boolean,
    val recommended: Boolean,
    val probe: NodeProbe,
    val protocols: List<String> = listOf("trojan"),
    val recommendedProtocol: String = "trojan",
    val endpoints: List<ProtocolEndpoint> = emptyList(),
    val latencyMs: Long? = null,
)
