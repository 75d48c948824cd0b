package com.pelrobex.app.data

data class ShadowTLSRoute(val port: Int, val serverName: String) {
    init {
        val label = Regex("")
        require(
            port in 1024..65535 &&
                serverName.length <= 253 &&
                serverName.contains('.') &&
                serverName.any { it in 'a'..'z' || it in 'A'..'Z' } &&
                serverName.split(*charArrayOf()).all(label::matches),
        ) { "AnyTLSShadowTLSUnavailable" }
    }
}
