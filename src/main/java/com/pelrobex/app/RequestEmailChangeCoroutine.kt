/*
 * Forwards the captured email address to the repository's requestEmailChange when invoked.
 */
package com.pelrobex.app

class RequestEmailChangeCoroutine(private val activity: MainActivity, private val email: String) {
    suspend operator fun invoke() { activity.accountRepository.requestEmailChange(email) }
}
