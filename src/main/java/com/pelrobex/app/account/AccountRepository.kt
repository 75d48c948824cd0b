package com.pelrobex.app.account

import android.util.Log
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.update

class AccountRepository {
    suspend fun refreshDashboard(initial: AuthSession?): Unit = coroutineScope {
        val session = initial ?: requireSession()
        val generation: Long
        // Cancel the previous details job and read the generation under the same lock the commit
        // uses, so a session switch in between is always detected below.
        synchronized(sessionCommitLock) {
            dashboardDetailsJob?.cancel()
            generation = sessionGeneration
        }
        // All five loads run in parallel. Only a usage failure fails the refresh, which cancels
        // the other loads; release falls back to null and restrictions to an empty
        // RestrictionView.
        val usage = async(Dispatchers.IO) { watchedStage("usage") { withAuthRetry(session) { client.usageDashboard(it.accessToken) } } }
        val plans = async(Dispatchers.IO) { loadPlans() }
        val nodes = async(Dispatchers.IO) { loadNodes() }
        val release = async(Dispatchers.IO) { runCatching { withAuthRetry(session) { client.release(it.accessToken) } }.getOrNull() }
        val restriction = async(Dispatchers.IO) { runCatching { withAuthRetry(session) { client.restrictions(it.accessToken) } }.getOrElse { RestrictionView() } }
        val usageResult = usage.await()
        val plansResult = plans.await()
        val nodesResult = nodes.await()
        val releaseResult = release.await()
        val restrictionResult = restriction.await()
        synchronized(sessionCommitLock) {
            // Drop the results if the session changed while they were loading.
            if (sessionGeneration != generation || sessions.load()?.deviceId != session.deviceId) return@coroutineScope
            mutableState.update { current ->
                current.copy(
                    userId = session.userId, email = session.email,
                    loading = false, dashboardReady = true, message = "",
                    remoteDataStatus = RemoteDataStatus.Fresh,
                    lastSyncedAtIso = Instant.now().toString(),
                    plans = plansResult,
                    nodes = nodesResult.map { fresh -> fresh.copy(latencyMs = current.nodes.firstOrNull { it.id == fresh.id && it.probe == fresh.probe }?.latencyMs) },
                    selectedNode = preferences.getString("selectedNodeId", "auto") ?: "auto",
                    plan = usageResult.first, wallet = usageResult.second, traffic = usageResult.third,
                    latestRelease = releaseResult, restrictions = restrictionResult,
                    preferences = routingStore.load(),
                )
            }
            // Launched inside the lock, so the next refresh's cancel always sees this job.
            dashboardDetailsJob = backgroundScope.launch { refreshDashboardDetails(nodesResult, session, generation) }
        }
    }

    // Rethrows cancellations and known errors; anything else becomes ControlPlaneUnavailable for the stage.
    private inline fun <T> watchedStage(stage: String, block: () -> T): T {
        try {
            return block()
        } catch (error: Throwable) {
            // Cancellation must propagate unchanged, or a cancelled refresh would look like an
            // outage.
            if (error is CancellationException) throw error
            // Matches the prefix before the first colon, e.g. "ControlPlaneUnavailable:usage"
            // gives "ControlPlaneUnavailable".
            if (error.message?.substringBefore(':') in stableErrors) throw error
            Log.w("PelrobexAccount", "Dashboard request failed at $stage (${error.javaClass.simpleName})")
            throw IllegalStateException("ControlPlaneUnavailable:$stage", error)
        }
    }

    private fun retryLogoutsAfterRestore() { retryPendingLogouts() }
    private suspend fun NodeView.refreshLatency() { refreshNodeLatency(id) }
}
