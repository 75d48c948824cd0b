/*
 * Refreshes one node's latency through refreshNodeLatency, using the node's id.
 */
package com.pelrobex.app.account

suspend fun AccountRepository.refreshLatencyOf(node: NodeView) = refreshNodeLatency(node.id)
