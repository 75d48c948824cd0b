package com.pelrobex.app

// Backoff steps in seconds, capped at the last one and scaled by a bounded jitter factor.
fun retryDelayMillis(attempt: Int, jitter: Double): Long {
    val seconds = listOf(2L, 5L, 15L, 30L, 60L)[attempt.coerceIn(0, 4)]
    // E.g. attempt 7 uses 60 s, and jitter 1.5 clamps to 1.2, giving 72000 ms.
    return (seconds * 1_000.0 * jitter.coerceIn(0.8, 1.2)).toLong()
}
