/*
 * Forwards the captured notification id to the repository's readNotification when invoked.
 */
package com.pelrobex.app

class ReadNotificationCoroutine(private val activity: MainActivity, private val id: String) {
    suspend operator fun invoke() { activity.accountRepository.readNotification(id) }
}
