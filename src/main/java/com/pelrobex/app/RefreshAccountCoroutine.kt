/*
 * Runs the activity repository's refresh on each suspending invoke call.
 */
package com.pelrobex.app

class RefreshAccountCoroutine(private val activity: MainActivity) {
    suspend operator fun invoke() { activity.accountRepository.refresh() }
}
