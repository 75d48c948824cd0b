/*
 * Derives a per-account alias from the SHA-256 hex digest of the trimmed, lowercased identity.
 */
package com.pelrobex.app.account

import java.security.MessageDigest

object DeviceKeyAlias {
    fun normalize(accountIdentity: String): String = accountIdentity.trim().lowercase()

    /**
     * Identities that differ only in case or surrounding spaces share an alias. Blank input fails
     * require with IllegalArgumentException.
     */
    fun forAccount(accountIdentity: String): String {
        val normalized = normalize(accountIdentity)
        require(normalized.isNotEmpty()) { "Account identity is required" }
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(normalized.toByteArray(Charsets.UTF_8))
            .joinToString(separator = "") { "%02x".format(it) }
        return "pelrobex-device-$digest"
    }
}
