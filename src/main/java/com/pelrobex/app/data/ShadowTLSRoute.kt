/*
 * Rejects invalid routes at construction by throwing IllegalArgumentException, so every instance
 * holds a port in 1024..65535 and a dotted hostname.
 */
package com.pelrobex.app.data

data class ShadowTLSRoute(val port: Int, val serverName: String) {
    init {
        // Each label has 1 to 63 letters, digits or hyphens and never starts or ends with a
        // hyphen, so an empty label from "a..b" fails.
        val label = Regex("[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?")
        require(
            port in 1024..65535 &&
                serverName.length <= 253 &&
                serverName.contains('.') &&
                serverName.any { it in 'a'..'z' || it in 'A'..'Z' } &&
                serverName.split('.').all(label::matches),
        ) { "AnyTLSShadowTLSUnavailable" }
    }
}
