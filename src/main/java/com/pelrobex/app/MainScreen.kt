/*
 * Builds the app's root screen: a Scaffold whose bottom bar switches between home, plans and
 * account, a NavHost with one more route per AccountSection, and the screen-level dialogs composed
 * after the Scaffold. Dialog visibility lives in remembered MutableState holders that the
 * destinations receive and set, and each dialog here shows while its holder is true or non-null.
 * Actions go either to the callbacks the activity passes in or onto the composition's coroutine
 * scope through launchAction, which turns any thrown failure into a TunnelState.Error transition
 * that the sections display.
 */
package com.pelrobex.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.pelrobex.app.account.AccountUiState
import com.pelrobex.app.account.DiagnosticsRunner
import com.pelrobex.app.account.OrderView
import com.pelrobex.app.account.PlanOffer
import com.pelrobex.app.account.DeviceView
import com.pelrobex.app.core.TunnelRepository
import com.pelrobex.app.core.TunnelSnapshot
import com.pelrobex.app.core.TunnelState
import com.pelrobex.app.data.LabProfile
import com.pelrobex.app.data.RoutingPreferences
import com.pelrobex.app.data.WiFiTrustMode
import com.pelrobex.app.ui.AccountDestination
import com.pelrobex.app.ui.AccountSectionDialogs
import com.pelrobex.app.ui.SupportChatHost
import com.pelrobex.app.ui.policyUrl
import com.pelrobex.app.ui.AccountRouteContent
import com.pelrobex.app.ui.AccountSection
import com.pelrobex.app.ui.HomePage
import com.pelrobex.app.ui.LanguageMode
import com.pelrobex.app.ui.PlanPurchaseDialog
import com.pelrobex.app.ui.PlansDestination
import com.pelrobex.app.ui.SignInHost
import com.pelrobex.app.ui.runAccountAction
import com.pelrobex.app.ui.ThemeMode
import com.pelrobex.app.ui.ThemePalette
import com.pelrobex.app.ui.UpdatePanel
import com.pelrobex.app.ui.UiPreferencesStore
import com.pelrobex.app.ui.checkText
import com.pelrobex.app.ui.languageText
import com.pelrobex.app.ui.themeModeText
import com.pelrobex.app.ui.themePaletteText
import com.pelrobex.app.ui.isProtectedAccountRoute
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The app's screen: home, plans and account destinations, each account section through
 * AccountRouteContent. Account actions that MainActivity does not pass run through the action
 * files on the activity; a failure is shown as the tunnel's error message, as MainActivity does.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun MainScreen(
    account: AccountUiState,
    profile: LabProfile?,
    profileOperationNodeId: String?,
    currentReferral: String?,
    snapshot: TunnelSnapshot,
    onAuthenticated: (String) -> Unit,
    onSignOut: () -> Unit,
    onReferralCodeConsumed: (String) -> Unit,
    onReferralDeclined: () -> Unit,
    onShowRegisterChange: () -> Unit,
    onSignedInPlanAction: (String, String?) -> Unit,
    onCancelOrderAction: (OrderView) -> Unit,
    onRestoreAction: () -> Unit,
    onConnect: () -> Unit,
    onDisconnect: () -> Unit,
    onImportAction: () -> Unit,
    onExportAction: () -> Unit,
    onSelectNodeAction: (String) -> Unit,
    onRoutingChange: (RoutingPreferences) -> Unit,
    onWiFiTrustAction: (WiFiTrustMode) -> Unit,
    onAutoConnectAction: (Boolean, Boolean) -> Unit,
    onThemeModeChange: (String) -> Unit,
    onUiLanguageChange: (String) -> Unit,
    onThemePaletteChange: (String) -> Unit,
    remoteDataVersion: Long,
    entitlementEpoch: Long,
) {
    val context = LocalContext.current
    // The cast throws ClassCastException unless the screen is composed inside MainActivity; the
    // account repository and the action coroutines below all need that activity.
    val activity = context as MainActivity
    val scope = rememberCoroutineScope()
    val nav = rememberNavController()
    // Also the key that reloads uiPreferences, so opening or closing the appearance panel rereads
    // the stored choices.
    val showAppearancePanel = remember { mutableStateOf(false) }
    val showDiagnostics = remember { mutableStateOf(false) }
    // A non-null order opens the cancel confirmation at the end of this function; the plans page
    // and the sections both receive this holder.
    val pendingCancellation = remember { mutableStateOf<OrderView?>(null) }
    // A non-null plan opens PlanPurchaseDialog; it is set by the plans page or moved from
    // planAfterLogin after sign-in.
    val pendingPlan = remember { mutableStateOf<PlanOffer?>(null) }
    // Holds a plan picked while signed out until the sign-in effect hands it to pendingPlan.
    val planAfterLogin = remember { mutableStateOf<PlanOffer?>(null) }
    // Rename and removal requests are rendered by AccountSectionDialogs at screen level, so these
    // dialogs stay up across route changes.
    val pendingRename = remember { mutableStateOf<DeviceView?>(null) }
    val pendingRemoval = remember { mutableStateOf<DeviceView?>(null) }
    // Remembered at screen level, so the count carries over between the account page and its
    // sections.
    val developerTaps = remember { mutableIntStateOf(0) }
    val showSignIn = remember { mutableStateOf(false) }
    // Collected as state so the route-keyed effect and the bar's selection recompute on every
    // navigation.
    val backStackEntry by nav.currentBackStackEntryAsState()
    val currentRoute = backStackEntry?.destination?.route
    // launchSingleTop keeps a second account entry off the stack when one is already on top; the
    // sign-in flag is set either way.
    val openAccount = { nav.navigate("account") { launchSingleTop = true }; showSignIn.value = true }
    // Set by openPolicy for the support key and cleared by the chat host's close callback.
    val supportOpen = remember { mutableStateOf(false) }
    // Filled with the result of exportData; while non-null, AccountSectionDialogs shows it.
    val exportedData = remember { mutableStateOf<String?>(null) }
    // Support opens the in-app chat; the other policies open their pages in the browser.
    val openPolicy: (String, String) -> Unit = { _, key ->
        if (key == "support") supportOpen.value = true
        else context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(policyUrl(key))))
    }
    // Every suspend action launched from the screen goes through here: a thrown exception becomes
    // TunnelState.Error with its message, or "Action failed" when the message is null, and
    // ActionError in the sections shows it.
    val launchAction: (suspend CoroutineScope.() -> Unit) -> Unit = { block ->
        scope.launch {
            runCatching { block() }.onFailure { TunnelRepository.transition(TunnelState.Error, it.message ?: "Action failed") }
        }
    }
    // The checks block on sockets, so they run off the main thread.
    val runDiagnostics: () -> Unit = {
        launchAction {
            // The diagnostic flags live in the account repository's state, so the dialog sees them
            // through the account parameter on the next emission.
            val state = activity.accountRepository.mutableState
            // Set before the checks start so the dialog shows the running text at once.
            state.update { it.copy(diagnosticRunning = true) }
            // The account and snapshot are the values captured when this lambda was built, not
            // read again when the checks run.
            val checks = withContext(Dispatchers.IO) { DiagnosticsRunner(context).run(account, snapshot) }
            // Clearing the flag and storing the results in one update means the running text never
            // shows beside the new results.
            state.update { it.copy(diagnosticRunning = false, diagnosticChecks = checks) }
        }
    }
    // The guest diagnostics row only opens the panel, so the checks start when it opens signed out.
    LaunchedEffect(showDiagnostics.value) { if (showDiagnostics.value && !account.signedIn) runDiagnostics() }
    // A signed-out user never stays on an account section; the account page shows the guest page.
    LaunchedEffect(account.signedIn, currentRoute) {
        // Keyed on both sign-in and route, so it fires when the user signs out while on a section
        // and when a signed-out user reaches a section route.
        if (!account.signedIn && isProtectedAccountRoute(currentRoute)) {
            // popUpTo("home") drops the section from the back stack, so Back cannot return to it.
            nav.navigate("account") { popUpTo("home"); launchSingleTop = true }
        }
    }
    // A plan chosen while signed out is offered again once signed in.
    LaunchedEffect(account.signedIn) {
        // Keyed only on signedIn, so this runs on each sign-in change; the plan is moved and then
        // cleared so it is offered once.
        if (account.signedIn && planAfterLogin.value != null) {
            pendingPlan.value = planAfterLogin.value
            planAfterLogin.value = null
        }
    }
    // Read from storage only when the key changes, that is when the panel opens or closes; other
    // recompositions reuse the loaded value.
    val uiPreferences = remember(showAppearancePanel.value) { UiPreferencesStore(context).load() }
    Scaffold(bottomBar = {
        NavigationBar {
            // The account tab is also selected on any "account/..." route, so section pages keep
            // it highlighted. Each tab pops back to home with launchSingleTop, so after a tab
            // switch the stack holds home plus at most the chosen tab.
            listOf("home" to R.string.home, "plans" to R.string.plans, "account" to R.string.account).forEach { (target, label) ->
                NavigationBarItem(
                    selected = currentRoute == target || (target == "account" && currentRoute?.startsWith("account/") == true),
                    onClick = { nav.navigate(target) { popUpTo("home"); launchSingleTop = true } },
                    icon = {},
                    label = { Text(stringResource(label)) },
                )
            }
        }
    }) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // home is the start destination and the entry that tab and redirect navigations pop
            // back to.
            NavHost(nav, startDestination = "home") {
                composable("home") {
                    HomePage(account, profile, profileOperationNodeId, snapshot, onConnect, onDisconnect, onSelectNodeAction)
                }
                // PlansDestination returns composable content that is invoked at once with this
                // scope and the back-stack entry; its pay and refresh actions run through
                // launchAction.
                composable("plans") { entry ->
                    PlansDestination(
                        account, showAppearancePanel, { order -> launchAction { payOrder(activity, order.id) } },
                        { launchAction { RefreshAccountCoroutine(activity)() } }, openAccount, pendingCancellation, pendingPlan, planAfterLogin, onRestoreAction,
                    )(this, entry)
                }
                // Same pattern as plans, with the nav controller and the diagnostics and
                // developer-tap state passed through.
                composable("account") { entry ->
                    AccountDestination(
                        account, showAppearancePanel, nav, onSignOut, onImportAction, openAccount, openPolicy, developerTaps, showDiagnostics,
                    )(this, entry)
                }
                // One route per AccountSection entry. onSaveRouting chooses by comparison with the
                // current routing: an update differing at most in the two auto-connect flags goes
                // to onAutoConnectAction; one equal to the current routing with
                // skipTrustedNetworks cleared goes to onWiFiTrustAction(Off); anything else goes
                // to onRoutingChange. For example, flipping allowLan changes a field both copies
                // keep, so it fails both tests and is saved through onRoutingChange. Email and
                // password changes go through activity.runAccountAction instead of launchAction.
                AccountSection.entries.forEach { section ->
                    composable(section.route) { entry ->
                        AccountRouteContent(
                            account, section, nav,
                            onCopyReferral = { text ->
                                context.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText("referral", text))
                            },
                            onShareReferral = { url, code ->
                                context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain")
                                    .putExtra(Intent.EXTRA_TEXT, "$code $url"), null))
                            },
                            onRunDiagnostics = runDiagnostics,
                            // The automatic-connection switches and turning Wi-Fi trust off go through their own actions.
                            onSaveRouting = { updated ->
                                if (updated == account.routing.copy(autoConnectOnLaunch = updated.autoConnectOnLaunch, autoConnectOnNetwork = updated.autoConnectOnNetwork))
                                    onAutoConnectAction(updated.autoConnectOnLaunch, updated.autoConnectOnNetwork)
                                else if (updated == account.routing.copy(skipTrustedNetworks = false)) onWiFiTrustAction(WiFiTrustMode.Off)
                                else onRoutingChange(updated)
                            },
                            onReadNotification = { id -> launchAction { ReadNotificationCoroutine(activity, id)() } },
                            onCreateTicket = { subject, category, body -> launchAction { activity.accountRepository.createTicket(subject, category, body.orEmpty()) } },
                            onUpdateTicket = { id, status -> launchAction { UpdateTicketCoroutine(activity, id, status)() } },
                            onRequestRefund = { order, reason, detail -> launchAction { RequestRefundCoroutine(activity, order, reason, detail.orEmpty())() } },
                            onRevokeSession = { id -> launchAction { RevokeSessionCoroutine(activity, id)() } },
                            onRevokeAllSessions = { launchAction { activity.accountRepository.revokeAllSessions() } },
                            onExportData = { launchAction { exportedData.value = activity.accountRepository.exportData() } },
                            onDeleteAccount = { launchAction { activity.accountRepository.requestDeletion() } },
                            onTrustCurrentNetwork = { onWiFiTrustAction(WiFiTrustMode.TrustedNetwork) },
                            onRequestEmailChange = { email -> activity.runAccountAction(scope, { RequestEmailChangeCoroutine(activity, email)() }) },
                            onVerifyEmailChange = { code -> activity.runAccountAction(scope, VerifyEmailChange(activity, code)) },
                            onChangePassword = { current, new -> activity.runAccountAction(scope, ChangePasswordAction(activity, current, new)) },
                            onPayOrder = { order -> launchAction { payOrder(activity, order.id) } },
                            onRefresh = { launchAction { RefreshAccountCoroutine(activity)() } },
                            onLogout = onSignOut,
                            uiPreferences = uiPreferences,
                            onThemeModeChange = onThemeModeChange,
                            onThemePaletteChange = onThemePaletteChange,
                            onLanguageChange = onUiLanguageChange,
                            openPolicy = openPolicy,
                            onImport = onImportAction,
                            showAppearancePanel = showAppearancePanel,
                            openAccount = openAccount,
                            pendingRename = pendingRename,
                            pendingRemoval = pendingRemoval,
                            showDiagnostics = showDiagnostics,
                            pendingCancellation = pendingCancellation,
                            developerTaps = developerTaps,
                        ).invoke(this, entry, currentComposer, 0)
                    }
                }
            }
            // The chat is keyed by user id when signed in and by "guest" otherwise; its close
            // callback clears supportOpen.
            SupportChatHost(account.userId.takeIf { account.signedIn } ?: "guest", supportOpen.value,
                { activity.accountRepository.supportChat() }, {}, { supportOpen.value = false })
        }
    }
    // Shows the sign-in flow while showSignIn is set; the referral and register callbacks go
    // straight to the caller.
    SignInHost(account, currentReferral, showSignIn, onAuthenticated, onReferralCodeConsumed, onReferralDeclined, onShowRegisterChange)
    // Rename and removal run through launchAction, so their failures appear as the tunnel error.
    AccountSectionDialogs(pendingRename, pendingRemoval, exportedData,
        { device, name -> launchAction { renameDevice(activity, device.id, name) } },
        { device -> launchAction { activity.accountRepository.removeDevice(device.id) } })
    // The quote reference is remembered only while the dialog stays composed. Confirming clears
    // pendingPlan before passing the plan id and coupon on, so the dialog closes as checkout
    // begins.
    pendingPlan.value?.let { plan ->
        PlanPurchaseDialog(plan, remember { QuoteOrderReference(activity.accountRepository) }, { pendingPlan.value = null }) { coupon ->
            pendingPlan.value = null
            onSignedInPlanAction(plan.id, coupon)
        }
    }
    pendingCancellation.value?.let { order ->
        ConfirmDialog(stringResource(R.string.confirm_cancel_order), { pendingCancellation.value = null }) {
            // The dialog is hidden first because ConfirmDialog's confirm button does not dismiss
            // it by itself.
            pendingCancellation.value = null
            onCancelOrderAction(order)
        }
    }
    // Shows the running text while diagnosticRunning is set and one line per check from the latest
    // run; closing the dialog does not stop a run in progress.
    if (showDiagnostics.value) {
        AlertDialog(
            onDismissRequest = { showDiagnostics.value = false },
            title = { Text(stringResource(R.string.diagnostics)) },
            text = { Column { if (account.diagnosticRunning) Text(stringResource(R.string.diagnostics_running)); account.diagnosticChecks.forEach { Text(checkText(it)) } } },
            confirmButton = { TextButton(onClick = onExportAction) { Text(stringResource(R.string.export_diagnostics)) } },
            dismissButton = { TextButton(onClick = { showDiagnostics.value = false }) { Text(stringResource(R.string.close)) } },
        )
    }
    UpdatePanel(activity)
    // Each button applies its choice immediately through the callbacks; the panel closes only on
    // Close or dismiss.
    if (showAppearancePanel.value) {
        AlertDialog(
            onDismissRequest = { showAppearancePanel.value = false },
            title = { Text(stringResource(R.string.appearance)) },
            text = {
                Column {
                    // Every enum entry is offered, and its name is the value passed on.
                    FlowRow { ThemeMode.entries.forEach { TextButton(onClick = { onThemeModeChange(it.name) }) { Text(themeModeText(it)) } } }
                    FlowRow { ThemePalette.entries.forEach { TextButton(onClick = { onThemePaletteChange(it.name) }) { Text(themePaletteText(it)) } } }
                    FlowRow { LanguageMode.entries.forEach { TextButton(onClick = { onUiLanguageChange(it.name) }) { Text(languageText(it)) } } }
                }
            },
            confirmButton = { TextButton(onClick = { showAppearancePanel.value = false }) { Text(stringResource(R.string.close)) } },
        )
    }
}

/**
 * Unlike Confirm in the account sections, the confirm button here only calls onConfirm, so the
 * caller must clear its own state.
 */
@Composable
private fun ConfirmDialog(text: String, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        text = { Text(text) },
        confirmButton = { TextButton(onClick = onConfirm) { Text(stringResource(R.string.confirm)) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.close)) } },
    )
}
