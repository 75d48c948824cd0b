/*
 * Launches one latency refresh for each node currently in state, without waiting for any of them.
 */
package com.pelrobex.app.account

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun CoroutineScope.refreshNodeLatencies(repository: AccountRepository) =
    repository.mutableState.value.nodes.forEach { node ->
        launch { repository.refreshLatencyOf(node) }
    }
