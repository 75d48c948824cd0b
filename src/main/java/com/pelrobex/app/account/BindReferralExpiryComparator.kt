/*
 * Orders referral rewards by their expiresAt value, ascending, using compareValues.
 */
package com.pelrobex.app.account

private class BindReferralExpiryComparator : Comparator<ReferralRewardView> {
    override fun compare(a: ReferralRewardView, b: ReferralRewardView): Int = compareValues(a.expiresAt, b.expiresAt)
}
