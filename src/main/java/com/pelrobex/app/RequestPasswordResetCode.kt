/*
 * Requests a password reset code for the email through the activity's account repository.
 */
package com.pelrobex.app

suspend fun requestPasswordResetCode(activity: MainActivity, email: String) {
    activity.accountRepository.requestPasswordResetCode(email)
}
