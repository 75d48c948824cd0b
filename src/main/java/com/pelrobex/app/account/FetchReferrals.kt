/*
 * Fetches referral data with auth retry, falling back to the stored referral during a
 * control-plane outage.
 */
package com.pelrobex.app.account

import java.io.IOException

/**
 * Its return type is left to inference.
 */
internal suspend fun AccountRepository.fetchReferrals(session: AuthSession) =
    runCatching {
        withAuthRetry(session) { active -> client.referrals(active.accessToken) }
    }.getOrElse { failure ->
        if (
            failure is IllegalStateException &&
            failure.message?.substringBefore(':') == "ControlPlaneUnavailable" &&
            failure.cause is IOException
        ) mutableState.value.referral else throw failure
    }
