/*
 * Holds account state, an optional lab profile, a text value and a set of account-screen callbacks
 * and composable slots. It replays them into screenLambda39 each time it is invoked with a
 * Composer and an Int. The argument of onChange8 may be null as well as a specific AccountSection.
 */
package com.pelrobex.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import com.pelrobex.app.account.AccountUiState
import com.pelrobex.app.data.LabProfile

class HomeScreenLambda39(
    private val state: AccountUiState,
    private val slot1: @Composable () -> Unit,
    private val onChange2: (String) -> Unit,
    private val content3: @Composable ColumnScope.() -> Unit,
    private val onChange4: (String) -> Unit,
    private val slot5: @Composable () -> Unit,
    private val onAction6: () -> Unit,
    private val onAction7: () -> Unit,
    private val onChange8: (AccountSection?) -> Unit,
    private val profile: LabProfile?,
    private val text: String,
    private val value11: Int,
    private val value12: Int,
    private val value13: Int
) : Function2<Composer, Int, Unit> {
    override fun invoke(p1: Composer, p2: Int) {
        // Fields go in constructor order, with value11 to value13 last before the two invoke
        // arguments. Neighbouring fields of equal type mean a reordering here would compile
        // silently.
        screenLambda39(
            state,
            slot1,
            onChange2,
            content3,
            onChange4,
            slot5,
            onAction6,
            onAction7,
            onChange8,
            profile,
            text,
            value11,
            value12,
            value13,
            p1,
            p2
        )
    }
}
