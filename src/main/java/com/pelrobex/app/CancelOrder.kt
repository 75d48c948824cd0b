/*
 * Cancels the order with the given id by suspending on the activity's account repository.
 */
package com.pelrobex.app

suspend fun cancelOrder(activity: MainActivity, id: String) {
    activity.accountRepository.cancelOrder(id)
}
