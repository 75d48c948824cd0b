package com.pelrobex.app.account

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal class DashboardRefresh(
    private val nodesValue: List<NodeView>,
    private val repository: AccountRepository,
    private val session: AuthSession,
    private val generation: Long,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Node refreshes are launched without being awaited, so the commit never waits for them.
        nodesValue.forEach { node ->
            scope.launch { repository.refreshNode(node) }
        }
        // All loads start before any await so they run concurrently; if any await throws, nothing
        // is committed.
        val referrals = scope.async { repository.loadReferrals(session) }
        val devices = scope.async { repository.loadDevices(session) }
        val orders = scope.async { repository.loadOrders(session) }
        val sessions = scope.async { repository.loadSessions(session) }
        val notifications = scope.async { repository.loadNotifications(session) }
        val tickets = scope.async { repository.loadTickets(session) }
        val refunds = scope.async { repository.loadRefunds(session) }
        val status = scope.async { repository.loadStatus(session) }
        val deviceUsage = scope.async { repository.loadDeviceUsage(session) }
        val loadedReferrals = referrals.await()
        val loadedDevices = devices.await()
        val loadedOrders = orders.await()
        val loadedSessions = sessions.await()
        val loadedNotifications = notifications.await()
        val loadedTickets = tickets.await()
        val loadedRefunds = refunds.await()
        val resolvedStatus = status.await()
        val resolvedDeviceUsage = deviceUsage.await()
        currentCoroutineContext().ensureActive()
        // Check and update share one lock with other session commits, so a session change cannot
        // slip in between them.
        synchronized(AccountRepository.sessionCommitLock) {
            // Commit only while this refresh still belongs to the current session.
            if (!scope.isActive || AccountRepository.sessionGeneration != generation) return
            val currentSession = repository.sessions.load()
            // A stored session for another device means the account changed while loading; these
            // results are dropped.
            if (currentSession?.deviceId != session.deviceId) return
            // Shows "PurchaseCompleted" only when an order that was "pending" in the previous
            // state now arrives as "paid"; otherwise the existing message is kept.
            repository.mutableState.update { current ->
                current.copy(
                    status = resolvedStatus.first,
                    referrals = loadedReferrals,
                    ownedDevices = loadedDevices,
                    orders = loadedOrders,
                    sessions = loadedSessions,
                    notifications = loadedNotifications,
                    supportTickets = loadedTickets,
                    refunds = loadedRefunds,
                    deviceUsage = resolvedDeviceUsage,
                    authoritativeResourcesReady = resolvedStatus.second,
                    message = if (loadedOrders.any { order ->
                            order.status == "paid" && current.orders.any { it.id == order.id && it.status == "pending" }
                        }) "PurchaseCompleted" else current.message,
                )
            }
        }
    }
}
