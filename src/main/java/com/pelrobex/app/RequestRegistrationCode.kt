/*
 * Requests a registration code for the email through the activity's account repository.
 */
package com.pelrobex.app

suspend fun requestRegistrationCode(activity: MainActivity, email: String) {
    activity.accountRepository.requestRegistrationCode(email)
}
