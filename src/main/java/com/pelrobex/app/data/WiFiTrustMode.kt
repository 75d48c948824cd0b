package com.pelrobex.app.data

/** Off protects every network; TrustedNetwork skips the tunnel on the trusted Wi-Fi networks. */
enum class WiFiTrustMode { Off, TrustedNetwork }
