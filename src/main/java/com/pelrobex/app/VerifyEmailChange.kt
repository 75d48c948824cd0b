/*
 * Coroutine block that submits an email-change verification code to the activity's account
 * repository.
 */
package com.pelrobex.app

import kotlinx.coroutines.CoroutineScope

class VerifyEmailChange(
    private val activity: MainActivity,
    private val code: String
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.accountRepository.verifyEmailChange(code)
    }
}
