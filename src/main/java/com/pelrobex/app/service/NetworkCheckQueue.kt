/*
 * Collapses bursts of offer calls into one wake-up of next, which reports and then resets whether
 * any offer in the burst asked for verification.
 */
package com.pelrobex.app.service

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay

class NetworkCheckQueue {
    private val events = Channel<Unit>(Channel.CONFLATED)
    private var verificationRequested = false

    @Synchronized
    fun offer(verify: Boolean) {
        verificationRequested = verificationRequested || verify
        events.trySend(Unit)
    }

    suspend fun next(): Boolean {
        events.receive()
        // Let requests arriving shortly after each other collapse into one check.
        delay(350)
        synchronized(this) {
            // Discards a signal sent during the delay, so the burst yields one check rather than
            // two.
            events.tryReceive()
            val verify = verificationRequested
            verificationRequested = false
            return verify
        }
    }
}
