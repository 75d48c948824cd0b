/*
 * Runs a payment block, rethrowing any failure and renaming some order errors to OrderUnavailable.
 */
package com.pelrobex.app.account

internal suspend fun AccountRepository.executePayment(block: suspend () -> Unit) {
    runCatching { block() }
        .onFailure { error ->
            if (error is IllegalStateException && error.message in setOf("Conflict", "NotFound")) {
                throw IllegalStateException("OrderUnavailable", error)
            }
            throw error
        }
        .getOrThrow()
}
