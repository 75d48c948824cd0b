/*
 * Fetches devices through withAuthRetry and, during a control-plane I/O outage, returns the
 * devices already held in state.
 */
package com.pelrobex.app.account

import java.io.IOException

/**
 * Any failure that does not match that outage shape is rethrown.
 */
internal suspend fun AccountRepository.fetchDevices(session: AuthSession): List<DeviceView> =
    runCatching {
        withAuthRetry(session) { active -> client.devices(active.accessToken, active.deviceId) }
    }.getOrElse { failure ->
        if (
            failure is IllegalStateException &&
            failure.message?.substringBefore(':') == "ControlPlaneUnavailable" &&
            failure.cause is IOException
        ) mutableState.value.devices else throw failure
    }
