/*
 * Forwards the captured network hash to the repository's trustNetwork when invoked.
 */
package com.pelrobex.app

class TrustNetworkCoroutine(private val activity: MainActivity, private val hash: String) {
    suspend operator fun invoke() { activity.accountRepository.trustNetwork(hash) }
}
