package com.pelrobex.app.account

internal class ClientStatusLoader(
    private val repository: AccountRepository,
    private val session: AuthSession,
) {
    /**
     * On any failure the status reads "unknown" with no devices listed.
     */
    suspend fun load(): Pair<String, List<AnnouncementView>> = runCatching {
        repository.withAuthRetry(session) { active -> repository.client.clientStatus(active.accessToken) }
    }.getOrDefault("unknown" to emptyList())
}
