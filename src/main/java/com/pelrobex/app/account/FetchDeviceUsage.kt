package com.pelrobex.app.account

import java.util.concurrent.CancellationException

/**
 * Any failure but cancellation becomes an empty list, so callers never see an error.
 */
internal suspend fun AccountRepository.fetchDeviceUsage(session: AuthSession) = runCatching {
    withAuthRetry(session) { active -> client.deviceUsage(active.accessToken) }
}.onFailure { if (it is CancellationException) throw it }.getOrDefault(emptyList())
