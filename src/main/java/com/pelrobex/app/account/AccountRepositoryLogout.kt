/*
 * Logs out the refresh token, queuing it on failure, then retries all queued logouts.
 */
package com.pelrobex.app.account

internal suspend fun AccountRepository.logout(refreshToken: String?, message: String?) {
    // An AuthRequired message skips the server call.
    val effectiveToken = if (message == "AuthRequired") null else refreshToken
    effectiveToken?.let { token -> runCatching { client.logout(token) }.onSuccess { pendingLogouts.remove(token) }.onFailure { runCatching { pendingLogouts.add(token) } } }
    retryPendingLogouts()
}
