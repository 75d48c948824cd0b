package com.pelrobex.app.account

/**
 * Refreshes the latency of one node shown on the dashboard.
 */
suspend fun AccountRepository.refreshDashboardLatencyOf(node: NodeView) = refreshNodeLatency(node.id)
