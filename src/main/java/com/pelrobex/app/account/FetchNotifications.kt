package com.pelrobex.app.account

import java.util.concurrent.CancellationException

/**
 * Any failure but cancellation becomes an empty list of notifications rather than an error.
 */
internal suspend fun AccountRepository.fetchNotifications(session: AuthSession) = runCatching {
    withAuthRetry(session) { active -> client.notifications(active.accessToken) }
}.onFailure { if (it is CancellationException) throw it }.getOrDefault(emptyList())
