package com.pelrobex.app.account

import java.util.concurrent.CancellationException

internal class RefundsLoader(
    private val repository: AccountRepository,
    private val session: AuthSession,
) {
    /**
     * Any failure but cancellation, even after the auth retry, yields an empty list.
     */
    suspend fun load(): List<RefundView> = runCatching {
        repository.withAuthRetry(session) { active -> repository.client.refunds(active.accessToken) }
    }.onFailure { if (it is CancellationException) throw it }.getOrDefault(emptyList())
}
