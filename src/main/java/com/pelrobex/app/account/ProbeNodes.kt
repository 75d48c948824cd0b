/*
 * Probes every node concurrently under a ten-second limit and returns the input list unchanged if
 * that limit expires.
 */
package com.pelrobex.app.account

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeoutOrNull

suspend fun AccountRepository.probeNodes(nodes: List<NodeView>): List<NodeView> =
    withTimeoutOrNull(10_000L) {
        coroutineScope {
            nodes.map { node -> async { probeNode(node) } }.awaitAll()
        }
    } ?: nodes
