/*
 * Registers with a code, password and referral through the activity's account repository.
 */
package com.pelrobex.app

suspend fun register(
    activity: MainActivity,
    code: String,
    password: String,
    referral: String,
) {
    activity.accountRepository.register(code, password, referral)
}
