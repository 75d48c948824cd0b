/*
 * Runs one dashboard refresh. DashboardLoad starts a latency refresh for each node and nine
 * concurrent account fetches, waits for all of them, then writes the results into mutableState in
 * one update. The write happens only if the scope is still active, the session generation is
 * unchanged and the stored session has the same deviceId. DashboardRefresh runs that load in a
 * child scope. On failure it checks the same three conditions and then calls markRefreshFailure.
 * The exception is a ControlPlaneUnavailable error caused by an IOException, which only logs and
 * keeps the cached view.
 */
package com.pelrobex.app.account

import android.util.Log
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.async
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

internal class DashboardRefresh(
    private val nodes: List<NodeView>,
    private val repository: AccountRepository,
    private val session: AuthSession,
    private val generation: Long,
) {
    suspend fun run(scope: CoroutineScope) {
        // coroutineScope makes every launch and async in the load its child. The call returns only
        // after all of them end, including the latency launches. A failure in any child cancels
        // the others and arrives in onFailure here.
        runCatching { coroutineScope { DashboardLoad(nodes, repository, session, generation).run(this) } }
            .onFailure { error ->
                if (error is CancellationException) throw error
                // Uses the same lock and checks as the commit in DashboardLoad, so a refresh that
                // a newer session has replaced does not report its failure against that session.
                synchronized(AccountRepository.sessionCommitLock) {
                    if (!scope.isActive || AccountRepository.sessionGeneration != generation) return@onFailure
                    val current = repository.sessions.load()
                    if (current?.deviceId != session.deviceId) return@onFailure
                    // For example, a message of "ControlPlaneUnavailable:plans" with an
                    // IOException cause counts as transient. The same message with any other
                    // cause, or any other message, goes to markRefreshFailure.
                    val transientFailure = error.message?.substringBefore(':') ==
                        "ControlPlaneUnavailable" && error.cause is IOException
                    if (!transientFailure) repository.markRefreshFailure(error)
                    else Log.w("PelrobexAccount", "Account details unavailable; retaining cached view")
                }
            }
    }
}

internal class DashboardLoad(
    private val nodes: List<NodeView>,
    private val repository: AccountRepository,
    private val session: AuthSession,
    private val generation: Long,
) {
    suspend fun run(scope: CoroutineScope) {
        nodes.forEach { node ->
            scope.launch { repository.refreshLatencyOf(node) }
        }
        val referrals = scope.async { repository.fetchReferrals(session) }
        val devices = scope.async { repository.fetchDevices(session) }
        val orders = scope.async { repository.fetchOrders(session) }
        val sessions = scope.async { SessionsLoader(repository, session).load() }
        val notifications = scope.async { repository.fetchNotifications(session) }
        val tickets = scope.async { TicketsLoader(repository, session).load() }
        val refunds = scope.async { RefundsLoader(repository, session).load() }
        val status = scope.async { ClientStatusLoader(repository, session).load() }
        val deviceUsage = scope.async { repository.fetchDeviceUsage(session) }
        // Each await rethrows its fetch's failure. The first failure ends this method before
        // anything is committed.
        val loadedReferrals = referrals.await()
        val loadedDevices = devices.await()
        val loadedOrders = orders.await()
        val loadedSessions = sessions.await()
        val loadedNotifications = notifications.await()
        val loadedTickets = tickets.await()
        val loadedRefunds = refunds.await()
        val resolvedStatus = status.await()
        val resolvedDeviceUsage = deviceUsage.await()
        // Throws if this coroutine was cancelled after the last await, so a cancelled refresh
        // stops before taking the lock.
        currentCoroutineContext().ensureActive()
        synchronized(AccountRepository.sessionCommitLock) {
            // Commit only while this refresh still belongs to the current session.
            if (!scope.isActive || AccountRepository.sessionGeneration != generation) return
            val currentSession = repository.sessions.load()
            if (currentSession?.deviceId != session.deviceId) return
            // message becomes PurchaseCompleted when a freshly loaded order is paid and the
            // previous state held the same id as pending. For example, order 7 was pending before
            // and is paid now. Otherwise message keeps its current value.
            repository.mutableState.update { current ->
                current.copy(
                    serviceStatus = resolvedStatus.first,
                    referral = loadedReferrals,
                    devices = loadedDevices,
                    orders = loadedOrders,
                    sessions = loadedSessions,
                    notifications = loadedNotifications,
                    tickets = loadedTickets,
                    refunds = loadedRefunds,
                    deviceUsage = resolvedDeviceUsage,
                    announcements = resolvedStatus.second,
                    message = if (loadedOrders.any { order ->
                            order.status == "paid" && current.orders.any { it.id == order.id && it.status == "pending" }
                        }) "PurchaseCompleted" else current.message,
                )
            }
        }
    }
}
