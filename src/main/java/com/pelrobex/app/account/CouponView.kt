/*
 * Holds one coupon's terms: value, minimum spend in fen, validity dates, per-plan payability and
 * status.
 */
package com.pelrobex.app.account

data class CouponView(
    val code: String,
    val kind: String,
    val value: Long,
    val minimumFen: Long,
    val expiresAt: String,
    val payableByPlan: Map<String, Boolean>,
    val unavailableReason: String,
    val status: String,
    val startsAt: String,
    val claimValidityDays: Int
)
