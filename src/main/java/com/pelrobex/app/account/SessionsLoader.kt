/*
 * Loads sessions through withAuthRetry using the active access token. Any failure other than
 * cancellation yields an empty list.
 */
package com.pelrobex.app.account

import java.util.concurrent.CancellationException

internal class SessionsLoader(
    private val repository: AccountRepository,
    private val session: AuthSession,
) {
    suspend fun load(): List<SessionView> = runCatching {
        repository.withAuthRetry(session) { active -> repository.client.sessions(active.accessToken) }
    }.onFailure { if (it is CancellationException) throw it }.getOrDefault(emptyList())
}
