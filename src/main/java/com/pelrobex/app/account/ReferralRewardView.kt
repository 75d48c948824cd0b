/*
 * Holds one referral reward's byte quota and usage, expiry and active flag.
 */
package com.pelrobex.app.account

data class ReferralRewardView(
    val id: String,
    val quotaBytes: Long,
    val usedBytes: Long,
    val expiresAt: String,
    val active: Boolean,
)
