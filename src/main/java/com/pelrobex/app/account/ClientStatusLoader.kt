package com.pelrobex.app.account

import java.util.concurrent.CancellationException

internal class ClientStatusLoader(
    private val repository: AccountRepository,
    private val session: AuthSession,
) {
    /**
     * On any failure but cancellation the status reads "unknown" with no announcements.
     */
    suspend fun load(): Pair<String, List<AnnouncementView>> = runCatching {
        repository.withAuthRetry(session) { active -> repository.client.clientStatus(active.accessToken) }
    }.onFailure { if (it is CancellationException) throw it }.getOrDefault("unknown" to emptyList())
}
