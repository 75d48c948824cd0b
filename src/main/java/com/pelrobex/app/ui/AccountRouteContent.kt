package com.pelrobex.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.pelrobex.app.account.AccountUiState
import com.pelrobex.app.account.DeviceView
import com.pelrobex.app.account.OrderView
import com.pelrobex.app.data.RoutingPreferences

/**
 * Content of the account destination, shaped as the four-argument function that composable
 * navigation destinations take. Every callback and state holder comes from the caller. This class
 * only wraps them into the lambdas the signed-in or guest page needs, so the caller keeps owning
 * the state objects.
 */
class AccountRouteContent(
    val account: AccountUiState,
    val section: AccountSection,
    val nav: NavHostController,
    val onCopyReferral: (String) -> Unit,
    val onShareReferral: (String, String) -> Unit,
    val onRunDiagnostics: () -> Unit,
    val onSaveRouting: (RoutingPreferences) -> Unit,
    val onReadNotification: (String) -> Unit,
    val onCreateTicket: (String, String, String?) -> Unit,
    val onUpdateTicket: (String, String) -> Unit,
    val onRequestRefund: (String, String, String?) -> Unit,
    val onRevokeSession: (String) -> Unit,
    val onRevokeAllSessions: () -> Unit,
    val onExportData: () -> Unit,
    val onDeleteAccount: () -> Unit,
    val onTrustCurrentNetwork: () -> Unit,
    val onRequestEmailChange: (String) -> Unit,
    val onVerifyEmailChange: (String) -> Unit,
    val onChangePassword: (String, String) -> Unit,
    val onPayOrder: (OrderView) -> Unit,
    val onRefresh: () -> Unit,
    val onLogout: () -> Unit,
    val uiPreferences: UiPreferences,
    val onThemeModeChange: (String) -> Unit,
    val onThemePaletteChange: (String) -> Unit,
    val onLanguageChange: (String) -> Unit,
    val openPolicy: (String, String) -> Unit,
    val onImport: () -> Unit,
    val showAppearancePanel: MutableState<Boolean>,
    val openAccount: () -> Unit,
    val pendingRename: MutableState<DeviceView?>,
    val pendingRemoval: MutableState<DeviceView?>,
    val showDiagnostics: MutableState<Boolean>,
    val pendingCancellation: MutableState<OrderView?>,
    val developerTaps: MutableIntState,
) : (AnimatedContentScope, NavBackStackEntry, Composer, Int) -> Unit {
    // Picks the signed-in page or the guest page from account.signedIn; the scope and back-stack
    // entry are never read. Each startReplaceGroup is closed by exactly one endReplaceGroup before
    // the next sibling group opens. An unbalanced pair would misalign every slot read after it in
    // this composition.
    override fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
        composer: Composer,
        changedFlags: Int
    ) {
        sourceInformation(composer, "C:HomeScreen.kt#kzdons")
        // Start and end are both guarded by isTraceInProgress, so a trace section is opened only
        // when it will also be closed at the end of the call.
        if (isTraceInProgress()) {
            traceEventStart(
                1794224006,
                changedFlags,
                -1,
                "com.pelrobex.app.ui.HomeScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (HomeScreen.kt:299)"
            )
        }
        // The two branches use different group keys. Switching between signed-in and guest
        // therefore drops the cached lambdas of the branch being left, and builds fresh ones on
        // return.
        if (account.signedIn) {
            composer.startReplaceGroup(-464023321)
            sourceInformation(
                composer,
                "300@14892L22,300@14916L41,300@14959L45,300@15006L69,301@15101L22,301@15125L23,301@15150L46,303@15506L28,304@15655L46,304@15703L50,305@15779L51,305@15832L50,305@15897L170,299@14831L1259"
            )
            composer.startReplaceGroup(-464022606)
            sourceInformation(composer, "CC(remember):HomeScreen.kt#9igjgp")
            // changedInstance compares by reference, so a new controller object rebuilds the back
            // lambda even when it would compare equal.
            val changed = composer.changedInstance(nav)
            // Empty marks a slot never written in this group. The lambda is built on first
            // composition and whenever its key changed; otherwise the stored one is reused, so the
            // page receives the same instance across recompositions.
            val it = composer.rememberedValue()
            var rememberedValue: Any?
            if (changed || it === Composer.Companion.Empty) {
                val value: () -> Unit = { nav.popBackStack() }
                composer.updateRememberedValue(value)
                rememberedValue = value
            } else {
                rememberedValue = it
            }
            val backAction = rememberedValue as () -> Unit
            composer.endReplaceGroup()
            composer.startReplaceGroup(-464021819)
            sourceInformation(composer, "CC(remember):HomeScreen.kt#9igjgp")
            // Keyed on the account instance as well as the callback. A new AccountUiState rebuilds
            // the lambda, so the code copied is the one of the state now shown, not one captured
            // earlier.
            val changed2 =
                (composer.changed(onCopyReferral) or composer.changedInstance(account))
            val it2 = composer.rememberedValue()
            var rememberedValue2: Any?
            if (changed2 || it2 === Composer.Companion.Empty) {
                val value2 = { onCopyReferral.invoke(account.referral.code) }
                composer.updateRememberedValue(value2)
                rememberedValue2 = value2
            } else {
                rememberedValue2 = it2
            }
            val copyCodeAction = rememberedValue2 as () -> Unit
            composer.endReplaceGroup()
            composer.startReplaceGroup(-464020439)
            sourceInformation(composer, "CC(remember):HomeScreen.kt#9igjgp")
            val changed3 =
                (composer.changed(onCopyReferral) or composer.changedInstance(account))
            val it3 = composer.rememberedValue()
            var rememberedValue3: Any?
            if (changed3 || it3 === Composer.Companion.Empty) {
                val value3 = { onCopyReferral.invoke(account.referral.shareUrl) }
                composer.updateRememberedValue(value3)
                rememberedValue3 = value3
            } else {
                rememberedValue3 = it3
            }
            val copyUrlAction = rememberedValue3 as () -> Unit
            composer.endReplaceGroup()
            composer.startReplaceGroup(-464018911)
            sourceInformation(composer, "CC(remember):HomeScreen.kt#9igjgp")
            val changed4 =
                (composer.changed(onShareReferral) or composer.changedInstance(account))
            val it4 = composer.rememberedValue()
            var rememberedValue4: Any?
            if (changed4 || it4 === Composer.Companion.Empty) {
                // The share callback receives the URL first and the code second.
                val value4 =
                    { onShareReferral.invoke(account.referral.shareUrl, account.referral.code) }
                composer.updateRememberedValue(value4)
                rememberedValue4 = value4
            } else {
                rememberedValue4 = it4
            }
            val shareAction = rememberedValue4 as () -> Unit
            composer.endReplaceGroup()
            composer.startReplaceGroup(-464015918)
            sourceInformation(composer, "CC(remember):HomeScreen.kt#9igjgp")
            val it5 = composer.rememberedValue()
            var rememberedValue5: Any?
            if (it5 === Composer.Companion.Empty) {
                val value5 = { device: DeviceView -> pendingRename.value = device }
                composer.updateRememberedValue(value5)
                rememberedValue5 = value5
            } else {
                rememberedValue5 = it5
            }
            val renameAction = rememberedValue5 as (DeviceView) -> Unit
            composer.endReplaceGroup()
            composer.startReplaceGroup(-464015149)
            sourceInformation(composer, "CC(remember):HomeScreen.kt#9igjgp")
            val it6 = composer.rememberedValue()
            var rememberedValue6: Any?
            if (it6 === Composer.Companion.Empty) {
                val value6 = { device: DeviceView -> pendingRemoval.value = device }
                composer.updateRememberedValue(value6)
                rememberedValue6 = value6
            } else {
                rememberedValue6 = it6
            }
            val removeAction = rememberedValue6 as (DeviceView) -> Unit
            composer.endReplaceGroup()
            composer.startReplaceGroup(-464014326)
            sourceInformation(composer, "CC(remember):HomeScreen.kt#9igjgp")
            val changed5 = composer.changed(onRunDiagnostics)
            val it7 = composer.rememberedValue()
            var rememberedValue7: Any?
            if (changed5 || it7 === Composer.Companion.Empty) {
                // Diagnostics are started before the panel flag is set. The guest variant below
                // only sets the flag and never calls onRunDiagnostics.
                val value7 = { onRunDiagnostics.invoke(); showDiagnostics.value = true }
                composer.updateRememberedValue(value7)
                rememberedValue7 = value7
            } else {
                rememberedValue7 = it7
            }
            val diagnoseAction = rememberedValue7 as () -> Unit
            composer.endReplaceGroup()
            // Not remembered: a new holder is created on every composition, while the callbacks
            // inside it are passed through unchanged.
            val accountFeatureActions = AccountFeatureActions(
                onSaveRouting,
                onReadNotification,
                onCreateTicket,
                onUpdateTicket,
                onRequestRefund,
                onRevokeSession,
                onRevokeAllSessions,
                onExportData,
                onDeleteAccount,
                onTrustCurrentNetwork,
                onRequestEmailChange,
                onVerifyEmailChange,
                onChangePassword
            )
            composer.startReplaceGroup(-464002952)
            sourceInformation(composer, "CC(remember):HomeScreen.kt#9igjgp")
            val it8 = composer.rememberedValue()
            val rememberedValue8: Any?
            // No key, so the lambda stays bound to the pendingCancellation object seen on first
            // composition.
            if (it8 === Composer.Companion.Empty) {
                val value8 = { order: OrderView -> pendingCancellation.value = order }
                composer.updateRememberedValue(value8)
                rememberedValue8 = value8
            } else {
                rememberedValue8 = it8
            }
            val cancelAction = rememberedValue8 as (OrderView) -> Unit
            composer.endReplaceGroup()
            composer.startReplaceGroup(-463998166)
            sourceInformation(composer, "CC(remember):HomeScreen.kt#9igjgp")
            val changed6 = composer.changed(openPolicy)
            val it9 = composer.rememberedValue()
            var rememberedValue9: Any?
            if (changed6 || it9 === Composer.Companion.Empty) {
                // The first argument is always an empty string; only the policy key in the second
                // argument differs between these lambdas. Each key has its own group, so the
                // cached lambdas for terms, privacy, fair use and support never swap.
                val value9 = { openPolicy.invoke("", "terms") }
                composer.updateRememberedValue(value9)
                rememberedValue9 = value9
            } else {
                rememberedValue9 = it9
            }
            val termsAction = rememberedValue9 as () -> Unit
            composer.endReplaceGroup()
            composer.startReplaceGroup(-463996626)
            sourceInformation(composer, "CC(remember):HomeScreen.kt#9igjgp")
            val changed7 = composer.changed(openPolicy)
            val it10 = composer.rememberedValue()
            var rememberedValue10: Any?
            if (changed7 || it10 === Composer.Companion.Empty) {
                val value10 = { openPolicy.invoke("", "privacy") }
                composer.updateRememberedValue(value10)
                rememberedValue10 = value10
            } else {
                rememberedValue10 = it10
            }
            val privacyAction = rememberedValue10 as () -> Unit
            composer.endReplaceGroup()
            composer.startReplaceGroup(-463994193)
            sourceInformation(composer, "CC(remember):HomeScreen.kt#9igjgp")
            val changed8 = composer.changed(openPolicy)
            val it11 = composer.rememberedValue()
            var rememberedValue11: Any?
            if (changed8 || it11 === Composer.Companion.Empty) {
                val value11 = { openPolicy.invoke("", "fairUse") }
                composer.updateRememberedValue(value11)
                rememberedValue11 = value11
            } else {
                rememberedValue11 = it11
            }
            val fairUseAction = rememberedValue11 as () -> Unit
            composer.endReplaceGroup()
            composer.startReplaceGroup(-463992498)
            sourceInformation(composer, "CC(remember):HomeScreen.kt#9igjgp")
            val changed9 = composer.changed(openPolicy)
            val it12 = composer.rememberedValue()
            val rememberedValue12: Any?
            if (changed9 || it12 === Composer.Companion.Empty) {
                val value12 = { openPolicy.invoke("", "support") }
                composer.updateRememberedValue(value12)
                rememberedValue12 = value12
            } else {
                rememberedValue12 = it12
            }
            val supportAction = rememberedValue12 as () -> Unit
            composer.endReplaceGroup()
            composer.startReplaceGroup(-463990298)
            sourceInformation(composer, "CC(remember):HomeScreen.kt#9igjgp")
            // Keyed only on onImport. The counter lives in developerTaps, which the caller owns,
            // and nothing here resets it, so the count survives a rebuild of this lambda. For
            // example, taps 1 to 6 only raise it; tap 7 reaches 7 and opens import, and tap 8
            // reaches 8 and opens it again.
            val changed10 = composer.changed(onImport)
            val it13 = composer.rememberedValue()
            var rememberedValue13: Any?
            if (changed10 || it13 === Composer.Companion.Empty) {
                // Counts taps on the version entry; from the seventh tap on, import is opened
                val value13 = {
                    developerTaps.intValue = developerTaps.intValue + 1
                    if (developerTaps.intValue >= 7) {
                        onImport()
                    }
                }
                composer.updateRememberedValue(value13)
                rememberedValue13 = value13
            } else {
                rememberedValue13 = it13
            }
            val versionTapAction = rememberedValue13 as () -> Unit
            composer.endReplaceGroup()
            AccountDetailPage(
                section,
                account,
                backAction,
                copyCodeAction,
                copyUrlAction,
                shareAction,
                renameAction,
                removeAction,
                diagnoseAction,
                accountFeatureActions,
                onPayOrder,
                cancelAction,
                onRefresh,
                onLogout,
                uiPreferences,
                onThemeModeChange,
                onThemePaletteChange,
                onLanguageChange,
                termsAction,
                privacyAction,
                fairUseAction,
                supportAction,
                versionTapAction,
                composer,
                14155776,
                48,
                0
            )
            composer.endReplaceGroup()
        } else {
            composer.startReplaceGroup(-463982989)
            sourceInformation(
                composer,
                "311@16171L30,313@16280L46,314@16362L50,315@16448L50,316@16538L26,310@16116L471"
            )
            composer.startReplaceGroup(-463981670)
            sourceInformation(composer, "CC(remember):HomeScreen.kt#9igjgp")
            // Keyed with changed, which compares by equality, on the state holder itself rather
            // than on its value. Flipping the flag back to false does not rebuild the lambda.
            val changedPanel = composer.changed(showAppearancePanel)
            val it14 = composer.rememberedValue()
            val rememberedValue14: Any?
            if (changedPanel || it14 === Composer.Companion.Empty) {
                val value14 = { showAppearancePanel.value = true }
                composer.updateRememberedValue(value14)
                rememberedValue14 = value14
            } else {
                rememberedValue14 = it14
            }
            val appearanceAction = rememberedValue14 as () -> Unit
            composer.endReplaceGroup()
            composer.startReplaceGroup(-463978166)
            sourceInformation(composer, "CC(remember):HomeScreen.kt#9igjgp")
            val changed11 = composer.changed(openPolicy)
            val it15 = composer.rememberedValue()
            var rememberedValue15: Any?
            if (changed11 || it15 === Composer.Companion.Empty) {
                // The guest page gets terms, privacy and support lambdas but no fair-use entry.
                // These use their own groups, separate from the signed-in ones with the same keys.
                val value15 = { openPolicy.invoke("", "terms") }
                composer.updateRememberedValue(value15)
                rememberedValue15 = value15
            } else {
                rememberedValue15 = it15
            }
            val guestTermsAction = rememberedValue15 as () -> Unit
            composer.endReplaceGroup()
            composer.startReplaceGroup(-463975538)
            sourceInformation(composer, "CC(remember):HomeScreen.kt#9igjgp")
            val changed12 = composer.changed(openPolicy)
            val it16 = composer.rememberedValue()
            var rememberedValue16: Any?
            if (changed12 || it16 === Composer.Companion.Empty) {
                val value16 = { openPolicy.invoke("", "privacy") }
                composer.updateRememberedValue(value16)
                rememberedValue16 = value16
            } else {
                rememberedValue16 = it16
            }
            val guestPrivacyAction = rememberedValue16 as () -> Unit
            composer.endReplaceGroup()
            composer.startReplaceGroup(-463972786)
            sourceInformation(composer, "CC(remember):HomeScreen.kt#9igjgp")
            val changed13 = composer.changed(openPolicy)
            val it17 = composer.rememberedValue()
            var rememberedValue17: Any?
            if (changed13 || it17 === Composer.Companion.Empty) {
                val value17 = { openPolicy.invoke("", "support") }
                composer.updateRememberedValue(value17)
                rememberedValue17 = value17
            } else {
                rememberedValue17 = it17
            }
            val guestSupportAction = rememberedValue17 as () -> Unit
            composer.endReplaceGroup()
            composer.startReplaceGroup(-463969930)
            sourceInformation(composer, "CC(remember):HomeScreen.kt#9igjgp")
            val it18 = composer.rememberedValue()
            val rememberedValue18: Any?
            // No key. This only sets the visibility flag and stays bound to the showDiagnostics
            // object seen on first composition.
            if (it18 === Composer.Companion.Empty) {
                val value18 = { showDiagnostics.value = true }
                composer.updateRememberedValue(value18)
                rememberedValue18 = value18
            } else {
                rememberedValue18 = it18
            }
            val guestDiagnoseAction = rememberedValue18 as () -> Unit
            composer.endReplaceGroup()
            GuestAccountPage(
                appearanceAction,
                openAccount,
                guestTermsAction,
                guestPrivacyAction,
                guestSupportAction,
                guestDiagnoseAction,
                composer,
                196608
            )
            composer.endReplaceGroup()
        }
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
