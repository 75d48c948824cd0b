/*
 * Describes one connection endpoint by protocol, address, port, TLS server name, pins and enabled
 * flag.
 */
package com.pelrobex.app.account

data class ProtocolEndpoint(
    val protocol: String,
    val address: String,
    val port: Int,
    val serverName: String,
    val certificatePin: String,
    val enabled: Boolean,
    val tlsPins: List<String>,
    val id: String,
)
