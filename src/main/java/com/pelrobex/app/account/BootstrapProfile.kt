/*
 * Immutable settings for reaching one node; the last four fields default to empty or zero, so
 * constructor calls may omit them.
 */
package com.pelrobex.app.account

data class BootstrapProfile(
    val nodeId: String,
    val protocol: String,
    val address: String,
    val port: Int,
    val serverName: String,
    val certificatePin: String,
    val credential: String,
    val tlsPins: List<String> = emptyList(),
    val endpointId: String = "",
    val catalogRevision: Long = 0,
    val trustCertificate: String = ""
)
