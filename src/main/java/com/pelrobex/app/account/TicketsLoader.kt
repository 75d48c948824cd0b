/*
 * Loads tickets through withAuthRetry with the active access token. Cancellation is rethrown, and
 * every other failure becomes an empty list.
 */
package com.pelrobex.app.account

import java.util.concurrent.CancellationException

internal class TicketsLoader(
    private val repository: AccountRepository,
    private val session: AuthSession,
) {
    suspend fun load(): List<TicketView> = runCatching {
        repository.withAuthRetry(session) { active -> repository.client.tickets(active.accessToken) }
    }.onFailure { if (it is CancellationException) throw it }.getOrDefault(emptyList())
}
