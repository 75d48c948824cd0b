package com.pelrobex.app.account

internal class RefundsLoader(
    private val repository: AccountRepository,
    private val session: AuthSession,
) {
    /**
     * Any failure, even after the auth retry, yields an empty list.
     */
    suspend fun load(): List<RefundView> = runCatching {
        repository.withAuthRetry(session) { active -> repository.client.refunds(active.accessToken) }
    }.getOrDefault(emptyList())
}
