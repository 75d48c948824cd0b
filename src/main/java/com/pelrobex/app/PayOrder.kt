/*
 * Pays the order with the given id by suspending on the activity's account repository.
 */
package com.pelrobex.app

suspend fun payOrder(activity: MainActivity, id: String) {
    activity.accountRepository.payOrder(id)
}
