/*
 * Captures order id, reason and detail, then passes them in that order to the repository's
 * requestRefund.
 */
package com.pelrobex.app

class RequestRefundCoroutine(private val activity: MainActivity, private val orderId: String, private val reason: String, private val detail: String) {
    suspend operator fun invoke() { activity.accountRepository.requestRefund(orderId, reason, detail) }
}
