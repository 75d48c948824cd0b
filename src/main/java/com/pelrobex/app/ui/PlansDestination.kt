/*
 * Renders the plans destination and turns a plan or order choice into state changes that other UI
 * reads. Selecting an order for cancellation fills pendingCancellation; selecting a plan fills
 * pendingPlan when signed in, or saves it in planAfterLogin and opens the account flow when not.
 */
package com.pelrobex.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import com.pelrobex.app.account.AccountUiState
import com.pelrobex.app.account.OrderView
import com.pelrobex.app.account.PlanOffer

class PlansDestination(
    private val account: AccountUiState,
    private val showAppearancePanel: MutableState<Boolean>,
    private val onPayOrder: (OrderView) -> Unit,
    private val onRefresh: () -> Unit,
    private val openAccount: () -> Unit,
    private val pendingCancellation: MutableState<OrderView?>,
    private val pendingPlan: MutableState<PlanOffer?>,
    private val planAfterLogin: MutableState<PlanOffer?>,
    private val onRestore: () -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        val onShowAppearance = remember(showAppearancePanel) { { showAppearancePanel.value = true } }
        // Unkeyed, so one lambda is kept for the life of this composition.
        val onSelectCancellation = remember { { order: OrderView -> pendingCancellation.value = order } }
        // Keyed on account so the lambda is rebuilt when the state object changes and the sign-in
        // check below sees the current value.
        val onSelectPlan = remember(account, openAccount) {
            { plan: PlanOffer ->
                if (account.signedIn) {
                    pendingPlan.value = plan
                } else {
                    // Remember the chosen plan so it can be offered again after sign-in.
                    planAfterLogin.value = plan
                    openAccount()
                }
            }
        }
        PlansPage(account, onShowAppearance, onPayOrder, onSelectCancellation, onRefresh, onSelectPlan, onRestore)
    }
}
