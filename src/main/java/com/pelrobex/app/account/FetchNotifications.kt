package com.pelrobex.app.account

/**
 * Any failure becomes an empty list of notifications rather than an error.
 */
internal suspend fun AccountRepository.fetchNotifications(session: AuthSession) = runCatching {
    withAuthRetry(session) { active -> client.notifications(active.accessToken) }
}.getOrDefault(emptyList())
