/*
 * Fetches node views through the repository's anyTLSClient; a missing client is caught like any
 * other failure. Cancellation and errors whose prefix before ':' is in stableErrors pass
 * unchanged, others become ControlPlaneUnavailable:nodes.
 */
package com.pelrobex.app.account

import android.util.Log
import java.util.concurrent.CancellationException

internal class AnyTlsNodesLoader(
    private val repository: AccountRepository,
) {
    suspend fun load(): List<NodeView> = try {
        requireNotNull(repository.anyTLSClient).anyTLSNodes()
    } catch (error: Throwable) {
        if (error is CancellationException) throw error
        if (error.message?.substringBefore(':') in stableErrors) throw error
        Log.w("PelrobexAccount", "Dashboard request failed at nodes (${error::class.java.simpleName})")
        throw IllegalStateException("ControlPlaneUnavailable:nodes", error)
    }
}
