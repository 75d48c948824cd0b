package com.pelrobex.app.account

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Restores every node of the state in its own child coroutine.
internal suspend fun CoroutineScope.restoreNodes(
    state: AccountUiState,
    repository: AccountRepository
) {
    // Returns before any restore finishes, because the launched jobs belong to the caller's scope.
    state.nodes.forEach { node -> launch { repository.refreshLatencyOf(node) } }
}
