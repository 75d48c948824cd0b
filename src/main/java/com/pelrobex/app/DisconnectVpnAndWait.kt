/*
 * Stops the VPN tunnel if it is not Idle, then suspends until the shared tunnel snapshot reports
 * Idle, for up to 30 seconds.
 */
package com.pelrobex.app

import com.pelrobex.app.core.TunnelRepository
import com.pelrobex.app.core.TunnelState
import com.pelrobex.app.service.PelrobexVpnService
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.first

class DisconnectVpnAndWait(
    private val activity: MainActivity
) : suspend () -> Unit {
    override suspend fun invoke() {
        if (TunnelRepository.snapshot.value.state != TunnelState.Idle) {
            PelrobexVpnService.disconnect(activity)
            // Wait up to 30 seconds for the tunnel to report idle.
            withTimeout(30_000) {
                // If Idle never arrives in time, withTimeout throws TimeoutCancellationException
                // to the caller.
                TunnelRepository.snapshot.first { it.state == TunnelState.Idle }
            }
        }
    }
}
