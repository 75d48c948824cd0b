/*
 * Suspending callable that passes a fixed referral code to the bindReferral extension on the
 * activity's repository, which is read at call time.
 */
package com.pelrobex.app

import com.pelrobex.app.account.bindReferral

class BindReferralCoroutine(private val activity: MainActivity, private val code: String) {
    suspend operator fun invoke() { activity.accountRepository.bindReferral(code) }
}
