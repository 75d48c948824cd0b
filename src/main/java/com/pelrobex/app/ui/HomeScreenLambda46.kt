/*
 * Binds one AccountSection together with the account state, UI preferences, an
 * AccountFeatureActions object and many plain callbacks. It calls screenLambda46 with all of them
 * whenever it is invoked as a Function2 of a Composer and an Int. Nothing is computed here: the
 * section and every callback are fixed when the instance is built, and repeated invocations reuse
 * the same references.
 */
package com.pelrobex.app.ui

import androidx.compose.runtime.Composer
import com.pelrobex.app.account.AccountUiState

class HomeScreenLambda46(
    private val section: AccountSection,
    private val state: AccountUiState,
    private val onAction2: () -> Unit,
    private val onAction3: () -> Unit,
    private val onAction4: () -> Unit,
    private val onAction5: () -> Unit,
    private val onChange6: (String) -> Unit,
    private val onChange7: (String) -> Unit,
    private val onAction8: () -> Unit,
    private val actions: AccountFeatureActions,
    private val onChange10: (String) -> Unit,
    private val onChange11: (Boolean) -> Unit,
    private val onAction12: () -> Unit,
    private val onAction13: () -> Unit,
    private val preferences: UiPreferences,
    private val onChange15: (String) -> Unit,
    private val onChange16: (String) -> Unit,
    private val onChange17: (String) -> Unit,
    private val onAction18: () -> Unit,
    private val onAction19: () -> Unit,
    private val onAction20: () -> Unit,
    private val onAction21: () -> Unit,
    private val onAction22: () -> Unit,
    private val value23: Int,
    private val value24: Int,
    private val value25: Int
) : Function2<Composer, Int, Unit> {
    override fun invoke(p1: Composer, p2: Int) {
        // onChange11 is the only callback taking a Boolean, and onAction18 to onAction22 form a
        // run of five identically typed callbacks. Only their positions in this call decide which
        // control each one drives.
        screenLambda46(
            section,
            state,
            onAction2,
            onAction3,
            onAction4,
            onAction5,
            onChange6,
            onChange7,
            onAction8,
            actions,
            onChange10,
            onChange11,
            onAction12,
            onAction13,
            preferences,
            onChange15,
            onChange16,
            onChange17,
            onAction18,
            onAction19,
            onAction20,
            onAction21,
            onAction22,
            value23,
            value24,
            value25,
            p1,
            p2
        )
    }
}
