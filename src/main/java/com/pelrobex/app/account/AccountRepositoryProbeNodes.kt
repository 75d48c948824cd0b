/*
 * Measures latency for each node in parallel on the IO dispatcher, and the result keeps the input
 * order.
 */
package com.pelrobex.app.account

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withTimeoutOrNull

private suspend fun CoroutineScope.probeNodes(nodes: List<NodeView>, repository: AccountRepository): List<NodeView> =
    nodes.map { node ->
        async(Dispatchers.IO) {
            // Offline nodes come back unprobed, and other nodes get a null latencyMs if measuring
            // takes longer than five seconds.
            if (node.status == "offline") node
            else node.copy(
                latencyMs = withTimeoutOrNull(5_000L) { repository.client.measureLatency(node) },
            )
        }
    }.awaitAll()
