package com.pelrobex.app.account

internal class SessionsLoader(
    private val repository: AccountRepository,
    private val session: AuthSession,
) {
    /**
     * A failed fetch, even after the auth retry, shows no sessions.
     */
    suspend fun load(): List<SessionView> = runCatching {
        repository.withAuthRetry(session) { active -> repository.client.sessions(active.accessToken) }
    }.getOrDefault(emptyList())
}
