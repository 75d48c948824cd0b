/*
 * One history entry pairing a tunnel state with its timestamp text and short code.
 */
package com.pelrobex.app.core

data class StateEvent(
    val state: TunnelState,
    val timestamp: String,
    val code: String,
)
