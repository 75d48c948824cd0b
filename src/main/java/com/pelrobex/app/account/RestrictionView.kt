/*
 * Carries promotion and traffic restrictions, defaulting to promotion-eligible, "normal" traffic
 * state and zero rate limit.
 */
package com.pelrobex.app.account

data class RestrictionView(
    val promotionEligible: Boolean = true,
    val promotionReason: String = "",
    val trafficState: String = "normal",
    val rateLimitKbps: Int = 0,
    val reasonCode: String = "",
    val expiresAt: String = "",
    val appealAction: String = "",
)
