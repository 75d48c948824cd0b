/*
 * Loads orders with auth retry, keeping the orders already in state during a control-plane I/O
 * outage.
 */
package com.pelrobex.app.account

import java.io.IOException

/**
 * Any failure that does not match that outage shape is rethrown.
 */
internal suspend fun AccountRepository.fetchOrders(session: AuthSession): List<OrderView> =
    runCatching {
        withAuthRetry(session) { active -> client.orders(active.accessToken) }
    }.getOrElse { failure ->
        if (
            failure is IllegalStateException &&
            failure.message?.substringBefore(':') == "ControlPlaneUnavailable" &&
            failure.cause is IOException
        ) mutableState.value.orders else throw failure
    }
