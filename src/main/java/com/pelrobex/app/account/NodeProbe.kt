/*
 * Carries a node's address, port, TLS server name and certificate pins.
 */
package com.pelrobex.app.account

data class NodeProbe(
    val address: String,
    val port: Int,
    val serverName: String,
    val certificatePin: String,
    val tlsPins: List<String>,
)
