/*
 * Binds a normalized referral code through an auth-retried call, then refreshes the dashboard and
 * sets the ReferralBound message; known rejections surface as InvalidReferralCode.
 */
package com.pelrobex.app.account

internal suspend fun AccountRepository.bindReferral(code: String) {
    val normalized = normalizeReferralCode(code) ?: throw IllegalArgumentException("InvalidReferralCode")
    runCatching {
        withAuthRetry { client.bindReferral(it.accessToken, normalized) }
    }.onFailure { error ->
        if (error.message?.substringBefore(':') in setOf("NotFound", "Conflict", "RiskRejected", "InvalidReferralCode")) {
            throw IllegalArgumentException("InvalidReferralCode")
        }
        throw error
    }.getOrThrow()
    refreshDashboard()
    mutableState.value = mutableState.value.copy(message = "ReferralBound")
}
