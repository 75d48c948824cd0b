/*
 * Loads plan offers from the repository client. Cancellation and errors whose prefix before ':' is
 * in stableErrors pass unchanged; others are logged by class name and rethrown as
 * ControlPlaneUnavailable:plans.
 */
package com.pelrobex.app.account

import android.util.Log
import java.util.concurrent.CancellationException

internal class PlansLoader(
    private val repository: AccountRepository,
) {
    suspend fun load(): List<PlanOffer> = try {
        repository.client.plans()
    } catch (error: Throwable) {
        if (error is CancellationException) throw error
        if (error.message?.substringBefore(':') in stableErrors) throw error
        Log.w("PelrobexAccount", "Dashboard request failed at plans (${error::class.java.simpleName})")
        throw IllegalStateException("ControlPlaneUnavailable:plans", error)
    }
}
