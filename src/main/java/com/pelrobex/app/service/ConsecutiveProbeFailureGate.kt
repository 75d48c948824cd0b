/*
 * Holds a failure threshold, defaulting to three, that must be positive.
 */
package com.pelrobex.app.service

internal class ConsecutiveProbeFailureGate(
    private val threshold: Int = 3,
) {
    init {
        require(threshold > 0)
    }
}
