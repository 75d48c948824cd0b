/*
 * Holds subscription entitlement; defaults describe a denied AuthRequired state with null quota,
 * zero usage and empty expiry dates.
 */
package com.pelrobex.app.account

data class EntitlementView(
    val allowed: Boolean = false,
    val source: String = "",
    val reason: String = "AuthRequired",
    val quotaBytes: Long? = null,
    val usedBytes: Long = 0,
    val remainingBytes: Long? = null,
    val expiresAt: String = "",
    val cycleEndsAt: String = "",
    val unlimited: Boolean = false,
)
