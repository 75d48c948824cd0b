package com.pelrobex.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import com.pelrobex.app.account.AccountUiState
import com.pelrobex.app.account.DeviceView
import com.pelrobex.app.account.OrderView

/*
 * The calls AccountRouteContent makes in the compiler's form (explicit composer and change flags).
 * Each runs the @Composable page of the same name with the given composer; the flags are the
 * compiler's and are not read.
 */

fun AccountDetailPage(
    section: AccountSection, account: AccountUiState, onBack: () -> Unit, onCopyCode: () -> Unit, onCopyUrl: () -> Unit,
    onShare: () -> Unit, onRename: (DeviceView) -> Unit, onRemove: (DeviceView) -> Unit, onDiagnose: () -> Unit,
    actions: AccountFeatureActions, onPayOrder: (OrderView) -> Unit, onCancelOrder: (OrderView) -> Unit, onRefresh: () -> Unit,
    onLogout: () -> Unit, uiPreferences: UiPreferences, onThemeModeChange: (String) -> Unit, onThemePaletteChange: (String) -> Unit,
    onLanguageChange: (String) -> Unit, onTerms: () -> Unit, onPrivacy: () -> Unit, onFairUse: () -> Unit, onSupport: () -> Unit,
    onVersionTap: () -> Unit, composer: Composer, changed: Int, changed1: Int, default: Int,
) {
    val page: @Composable () -> Unit = {
        AccountDetailPage(
            section, account, onBack, onCopyCode, onCopyUrl, onShare, onRename, onRemove, onDiagnose, actions, onPayOrder,
            onCancelOrder, onRefresh, onLogout, uiPreferences, onThemeModeChange, onThemePaletteChange, onLanguageChange,
            onTerms, onPrivacy, onFairUse, onSupport, onVersionTap,
        )
    }
    @Suppress("UNCHECKED_CAST")
    (page as (Composer, Int) -> Unit)(composer, 0)
}

fun GuestAccountPage(
    onShowAppearance: () -> Unit, openAccount: () -> Unit, onTerms: () -> Unit, onPrivacy: () -> Unit, onSupport: () -> Unit,
    onDiagnostics: () -> Unit, composer: Composer, changed: Int,
) {
    val page: @Composable () -> Unit = { GuestAccountPage(onShowAppearance, openAccount, onTerms, onPrivacy, onSupport, onDiagnostics) }
    @Suppress("UNCHECKED_CAST")
    (page as (Composer, Int) -> Unit)(composer, 0)
}
