/*
 * Stores a tunnel snapshot, an optional lab profile, account state, a flag, a text value and five
 * no-argument callbacks. On each invoke it forwards them, with the received Composer and Int, to
 * screenLambda53.
 */
package com.pelrobex.app.ui

import androidx.compose.runtime.Composer
import com.pelrobex.app.account.AccountUiState
import com.pelrobex.app.core.TunnelSnapshot
import com.pelrobex.app.data.LabProfile

class HomeScreenLambda53(
    private val snapshot: TunnelSnapshot,
    private val profile: LabProfile?,
    private val state: AccountUiState,
    private val flag: Boolean,
    private val onAction4: () -> Unit,
    private val onAction5: () -> Unit,
    private val onAction6: () -> Unit,
    private val onAction7: () -> Unit,
    private val onAction8: () -> Unit,
    private val text: String,
    private val value10: Int
) : Function2<Composer, Int, Unit> {
    override fun invoke(p1: Composer, p2: Int) {
        // The five callbacks share one type, so only their order here links each one to its
        // target.
        screenLambda53(
            snapshot,
            profile,
            state,
            flag,
            onAction4,
            onAction5,
            onAction6,
            onAction7,
            onAction8,
            text,
            value10,
            p1,
            p2
        )
    }
}
