/*
 * Forwards the captured ticket id and status string to the repository's updateTicket.
 */
package com.pelrobex.app

class UpdateTicketCoroutine(private val activity: MainActivity, private val id: String, private val status: String) {
    suspend operator fun invoke() { activity.accountRepository.updateTicket(id, status) }
}
