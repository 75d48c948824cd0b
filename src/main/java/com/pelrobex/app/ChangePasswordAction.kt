/*
 * Coroutine block that holds a current and a new password and asks the activity's account
 * repository to change from one to the other.
 */
package com.pelrobex.app

import kotlinx.coroutines.CoroutineScope

class ChangePasswordAction(
    private val activity: MainActivity,
    private val currentPassword: String,
    private val newPassword: String
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.accountRepository.changePassword(currentPassword, newPassword)
    }
}
