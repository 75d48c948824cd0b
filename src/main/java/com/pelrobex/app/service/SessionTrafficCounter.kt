package com.pelrobex.app.service

import com.pelrobex.app.core.TunnelStats

/** Falls back to counter deltas since session start when the native tunnel stats report no traffic. */
internal class SessionTrafficCounter(
    val enabled: Boolean,
    val initialUploadBytes: Long,
    val initialDownloadBytes: Long,
) {
/**
 * -1 on either side yields 0; a counter that moved backwards is clamped, e.g. 500 - 800 gives 0.
 */
fun delta(current: Long, initial: Long): Long =
    if (current == -1L || initial == -1L) 0 else (current - initial).coerceAtLeast(0)

fun merge(native: TunnelStats, currentUploadBytes: Long, currentDownloadBytes: Long): TunnelStats =
    if (!enabled || native.uploadBytes > 0 || native.downloadBytes > 0) {
        native
    } else {
        native.copy(
            uploadBytes = delta(currentUploadBytes, initialUploadBytes),
            downloadBytes = delta(currentDownloadBytes, initialDownloadBytes),
        )
    }
}
