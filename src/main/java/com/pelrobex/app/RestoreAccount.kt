/*
 * Restores the account by suspending on restore in the activity's account repository.
 */
package com.pelrobex.app

suspend fun restoreAccount(activity: MainActivity) {
    activity.accountRepository.restore()
}
