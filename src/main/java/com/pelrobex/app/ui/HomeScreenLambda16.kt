/*
 * Captures a long, fixed list of screen values and callbacks so that a composable body can later
 * be run as a plain Function2 of a Composer and an Int. Construction only stores the arguments.
 * Each call to invoke forwards all of them to screenLambda16 in declaration order, followed by the
 * Composer and Int it receives. The captured references never change after construction, so newer
 * snapshot, profile, account state or preference values reach screenLambda16 only through a new
 * instance.
 */
package com.pelrobex.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import com.pelrobex.app.account.AccountUiState
import com.pelrobex.app.core.TunnelSnapshot
import com.pelrobex.app.data.LabProfile

/**
 * Field kinds follow their names: onAction fields take no argument, onChange fields take one
 * value, slot fields are composable lambdas with no receiver, and content fields are composable
 * lambdas run in a ColumnScope. onChange23 is the only nullable callback, so the matching
 * screenLambda16 parameter must be nullable too. value50 through value56 are seven Int fields
 * passed through untouched after everything else.
 */
class HomeScreenLambda16(
    private val snapshot: TunnelSnapshot,
    private val profile: LabProfile?,
    private val state: AccountUiState,
    private val text: String,
    private val onAction4: () -> Unit,
    private val onAction5: () -> Unit,
    private val onAction6: () -> Unit,
    private val onChange7: (String) -> Unit,
    private val slot8: @Composable () -> Unit,
    private val onChange9: (String) -> Unit,
    private val content10: @Composable ColumnScope.() -> Unit,
    private val onChange11: (String) -> Unit,
    private val slot12: @Composable () -> Unit,
    private val onAction13: () -> Unit,
    private val slot14: @Composable () -> Unit,
    private val content15: @Composable ColumnScope.() -> Unit,
    private val onChange16: (String) -> Unit,
    private val onChange17: (String) -> Unit,
    private val onChange18: (String) -> Unit,
    private val slot19: @Composable () -> Unit,
    private val onChange20: (String) -> Unit,
    private val onChange21: (String) -> Unit,
    private val slot22: @Composable () -> Unit,
    private val onChange23: ((String) -> Unit)?,
    private val onAction24: () -> Unit,
    private val onAction25: () -> Unit,
    private val onAction26: () -> Unit,
    private val onAction27: () -> Unit,
    private val slot28: @Composable () -> Unit,
    private val onChange29: (AccountSection?) -> Unit,
    private val onChange30: (String) -> Unit,
    private val content31: @Composable ColumnScope.() -> Unit,
    private val slot32: @Composable () -> Unit,
    private val content33: @Composable ColumnScope.() -> Unit,
    private val onChange34: (String) -> Unit,
    private val onAction35: () -> Unit,
    private val onAction36: () -> Unit,
    private val onAction37: () -> Unit,
    private val onAction38: () -> Unit,
    private val onChange39: (AppTheme) -> Unit,
    private val onChange40: (ArrivalGain) -> Unit,
    private val slot41: @Composable () -> Unit,
    private val onAction42: () -> Unit,
    private val onAction43: () -> Unit,
    private val preferences: UiPreferences,
    private val onChange45: (String) -> Unit,
    private val onChange46: (String) -> Unit,
    private val onChange47: (String) -> Unit,
    private val label: String,
    private val onAction49: () -> Unit,
    private val value50: Int,
    private val value51: Int,
    private val value52: Int,
    private val value53: Int,
    private val value54: Int,
    private val value55: Int,
    private val value56: Int
) : Function2<Composer, Int, Unit> {
    override fun invoke(p1: Composer, p2: Int) {
        // This argument list must match screenLambda16's parameter order exactly. Many neighbours
        // share a type, such as the runs of () -> Unit and (String) -> Unit, so a swap would still
        // compile yet wire a callback to the wrong control.
        screenLambda16(
            snapshot,
            profile,
            state,
            text,
            onAction4,
            onAction5,
            onAction6,
            onChange7,
            slot8,
            onChange9,
            content10,
            onChange11,
            slot12,
            onAction13,
            slot14,
            content15,
            onChange16,
            onChange17,
            onChange18,
            slot19,
            onChange20,
            onChange21,
            slot22,
            onChange23,
            onAction24,
            onAction25,
            onAction26,
            onAction27,
            slot28,
            onChange29,
            onChange30,
            content31,
            slot32,
            content33,
            onChange34,
            onAction35,
            onAction36,
            onAction37,
            onAction38,
            onChange39,
            onChange40,
            slot41,
            onAction42,
            onAction43,
            preferences,
            onChange45,
            onChange46,
            onChange47,
            label,
            onAction49,
            value50,
            value51,
            value52,
            value53,
            value54,
            value55,
            value56,
            p1,
            p2
        )
    }
}
