/*
 * Takes the node id per invoke call rather than at construction, and forwards it to
 * refreshNodeLatency.
 */
package com.pelrobex.app

class RefreshNodeLatencyCoroutine(private val activity: MainActivity) {
    suspend operator fun invoke(nodeId: String) { activity.accountRepository.refreshNodeLatency(nodeId) }
}
