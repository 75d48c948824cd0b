/*
 * Summarizes referral code, share link, invite and active-reward counts, and rewards, all
 * defaulting empty.
 */
package com.pelrobex.app.account

data class ReferralView(
    val code: String = "",
    val shareUrl: String = "",
    val invitedCount: Int = 0,
    val activeRewards: Int = 0,
    val rewards: List<ReferralRewardView> = emptyList(),
)
