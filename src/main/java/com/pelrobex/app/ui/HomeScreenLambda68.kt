/*
 * Captures account state, four no-argument callbacks, two nullable String callbacks and an Int. It
 * passes them unchanged to screenLambda68 each time it is invoked with a Composer and an Int.
 */
package com.pelrobex.app.ui

import androidx.compose.runtime.Composer
import com.pelrobex.app.account.AccountUiState

class HomeScreenLambda68(
    private val state: AccountUiState,
    private val onAction1: () -> Unit,
    private val onAction2: () -> Unit,
    private val onAction3: () -> Unit,
    private val onChange4: ((String) -> Unit)?,
    private val onChange5: ((String) -> Unit)?,
    private val onAction6: () -> Unit,
    private val value7: Int
) : Function2<Composer, Int, Unit> {
    override fun invoke(p1: Composer, p2: Int) {
        // onChange4 and onChange5 may be null and are forwarded without any check.
        screenLambda68(
            state,
            onAction1,
            onAction2,
            onAction3,
            onChange4,
            onChange5,
            onAction6,
            value7,
            p1,
            p2
        )
    }
}
