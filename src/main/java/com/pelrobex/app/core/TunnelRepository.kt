/*
 * Holds one process-wide tunnel snapshot in a state flow, which writers replace through transform
 * functions. refresh stores the core version and, only while Connected, the byte and duration
 * counters. transition sets the state and message and appends an event to a history that keeps the
 * last 50.
 */
package com.pelrobex.app.core

import java.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object TunnelRepository {
    private val mutableSnapshot = MutableStateFlow(TunnelSnapshot())
    val snapshot: StateFlow<TunnelSnapshot> = mutableSnapshot.asStateFlow()

    fun update(transform: (TunnelSnapshot) -> TunnelSnapshot) {
        mutableSnapshot.value = transform(mutableSnapshot.value)
    }

    /** Reads the core's version and, while connected, its byte counters into the snapshot. */
    fun refresh() {
        val version = NativeCore.version()
        update { snapshot ->
            val stats = if (snapshot.state != TunnelState.Connected) snapshot.stats else NativeCore.stats().let {
                // Only the three counters change; rates, latency, jitter and loss keep their
                // earlier values.
                snapshot.stats.copy(uploadBytes = it.uploadBytes, downloadBytes = it.downloadBytes, durationSeconds = it.durationSeconds)
            }
            snapshot.copy(coreVersion = version, stats = stats)
        }
    }

    fun transition(state: TunnelState, message: String = "") {
        update { snapshot ->
            val event = StateEvent(state, Instant.now().toString(), message.substringBefore(':').take(48))
            snapshot.copy(
                state = state,
                message = message,
                history = (snapshot.history + event).takeLast(50),
            )
        }
    }
}
