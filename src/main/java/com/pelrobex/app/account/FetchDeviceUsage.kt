package com.pelrobex.app.account

/**
 * Any failure becomes an empty list, so callers never see an error.
 */
internal suspend fun AccountRepository.fetchDeviceUsage(session: AuthSession) = runCatching {
    withAuthRetry(session) { active -> client.deviceUsage(active.accessToken) }
}.getOrDefault(emptyList())
