/*
 * Coroutine block that asks the activity's account repository to trust the network with the given
 * hash.
 */
package com.pelrobex.app

import kotlinx.coroutines.CoroutineScope

class TrustNetworkAction(
    private val activity: MainActivity,
    private val hash: String
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.accountRepository.trustNetwork(hash)
    }
}
