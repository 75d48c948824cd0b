package com.pelrobex.app.account

import android.util.Log
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive

internal class DashboardRefresh(
    private val nodesValue: List<AnyTlsNode>,
    private val repository: AccountRepository,
    private val session: AuthSession,
    private val generation: Long,
) {
    suspend fun run(scope: CoroutineScope) {
        runCatching { coroutineScope { DashboardLoad(nodesValue, repository, session, generation).run(this) } }
            .onFailure { error ->
                if (error is CancellationException) throw error
                synchronized(AccountRepository.sessionCommitLock) {
                    // Under the commit lock: a stale generation or finished scope must not mark
                    // the newer session failed.
                    if (!scope.isActive || AccountRepository.sessionGeneration != generation) return@onFailure
                    val current = repository.sessions.load()
                    if (current?.deviceId != session.deviceId) return@onFailure
                    // Wrapped IOExceptions from loaders are transient; keep the cached view
                    // instead.
                    val cancelledByShutdown = error.message?.substringBefore(':') ==
                        "ControlPlaneUnavailable" && error.cause is IOException
                    if (!cancelledByShutdown) repository.markRefreshFailure(error)
                    else Log.w("PelrobexAccount", "Account details unavailable; retaining cached view")
                }
            }
    }
}
