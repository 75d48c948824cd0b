/*
 * Forwards the captured session id to the repository's revokeSession when invoked.
 */
package com.pelrobex.app

class RevokeSessionCoroutine(private val activity: MainActivity, private val id: String) {
    suspend operator fun invoke() { activity.accountRepository.revokeSession(id) }
}
