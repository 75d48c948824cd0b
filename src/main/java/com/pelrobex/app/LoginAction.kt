/*
 * Coroutine block that holds an email and a password and passes both to the login call on the
 * activity's account repository.
 */
package com.pelrobex.app

import com.pelrobex.app.account.login
import kotlinx.coroutines.CoroutineScope

class LoginAction(
    private val activity: MainActivity,
    private val email: String,
    private val password: String
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.accountRepository.login(email, password)
    }
}
