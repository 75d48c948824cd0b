/*
 * Resets the password with a code, suspending until the account repository call returns.
 */
package com.pelrobex.app

suspend fun resetPassword(
    activity: MainActivity,
    code: String,
    password: String,
) {
    activity.accountRepository.resetPassword(code, password)
}
