/*
 * Traffic counters and link quality; latency and jitter are nullable and default to null, the rest
 * default to zero.
 */
package com.pelrobex.app.core

data class TunnelStats(
    val uploadBytes: Long = 0,
    val downloadBytes: Long = 0,
    val durationSeconds: Long = 0,
    val uploadBytesPerSecond: Long = 0,
    val downloadBytesPerSecond: Long = 0,
    val latencyMs: Long? = null,
    val jitterMs: Long? = null,
    val packetLossPercent: Int = 0,
)
