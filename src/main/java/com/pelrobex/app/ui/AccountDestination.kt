/*
 * Renders the account destination, picking the signed-in account page or the guest page from the
 * account state given at construction. Callbacks are wrapped in remember so each lambda survives
 * recomposition until its key changes, and they only set the shared MutableState flags or call the
 * injected actions.
 */
package com.pelrobex.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.pelrobex.app.account.AccountUiState

class AccountDestination(
    private val account: AccountUiState,
    private val showAppearancePanel: MutableState<Boolean>,
    private val nav: NavHostController,
    private val onLogout: () -> Unit,
    private val onImport: () -> Unit,
    private val openAccount: () -> Unit,
    private val openPolicy: (String, String) -> Unit,
    private val developerTaps: MutableIntState,
    private val showDiagnostics: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Read on each composition, so signing in or out swaps both the page and its set of
        // callbacks.
        if (account.signedIn) {
            val onShowAppearance = remember(showAppearancePanel) { { showAppearancePanel.value = true } }
            val onNavigate = remember(nav) { { section: AccountSection -> nav.navigate(section.route) } }
            val onImportTap = remember(onImport) {
                {
                    // Seven taps unlock the import action.
                    developerTaps.intValue = developerTaps.intValue + 1
                    // The count is never reset here, so from the seventh tap on every tap calls
                    // onImport: taps bringing the count to 6, 7 and 8 fire on 7 and 8 only.
                    if (developerTaps.intValue >= 7) onImport()
                }
            }
            AccountPage(account, onShowAppearance, onNavigate, onLogout, onImportTap)
        } else {
            val onShowAppearance = remember(showAppearancePanel) { { showAppearancePanel.value = true } }
            // Each policy link sends the same empty first argument and a fixed page key.
            val onTerms = remember(openPolicy) { { openPolicy("", "terms") } }
            val onPrivacy = remember(openPolicy) { { openPolicy("", "privacy") } }
            val onSupport = remember(openPolicy) { { openPolicy("", "support") } }
            val onDiagnostics = remember { { showDiagnostics.value = true } }
            GuestAccountPage(onShowAppearance, openAccount, onTerms, onPrivacy, onSupport, onDiagnostics)
        }
    }
}
