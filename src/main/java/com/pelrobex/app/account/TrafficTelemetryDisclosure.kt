/*
 * Records the telemetry disclosure version and acknowledgement; by default it is version zero,
 * unacknowledged, with seven-day retention.
 */
package com.pelrobex.app.account

data class TrafficTelemetryDisclosure(
    val version: Int = 0,
    val acknowledged: Boolean = false,
    val privacyUrl: String = "",
    val dataScope: String = "",
    val retentionDays: Int = 7,
)
