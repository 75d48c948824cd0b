/*
 * Purchases planId, with an optional coupon, by suspending on the activity's account repository.
 */
package com.pelrobex.app

suspend fun purchase(
    activity: MainActivity,
    planId: String,
    coupon: String?,
) {
    activity.accountRepository.purchase(planId, coupon)
}
