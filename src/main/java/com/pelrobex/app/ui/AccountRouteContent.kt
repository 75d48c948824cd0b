/*
 * Renders the account destination by emitting either the signed-in account detail page or the
 * guest page, depending on account.signedIn. Before either page is called, each click handler it
 * needs is built once and cached in the composer's slot table. A handler is rebuilt only when the
 * callback or state it closes over reports a change. Constructor fields carry every callback and
 * MutableState the pages need, so one instance holds the whole route's inputs. Composer calls must
 * stay balanced: each startReplaceGroup is matched by an endReplaceGroup in the same branch, and
 * remembered values are read and written in a fixed order.
 */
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
 * Implements the four-argument function type directly, so an instance can be passed wherever
 * content taking an AnimatedContentScope, a NavBackStackEntry, a Composer and change flags is
 * expected. Lambdas built here write to the shared holders pendingRename, pendingRemoval,
 * pendingCancellation, showDiagnostics, showAppearancePanel and developerTaps. Those writes are
 * visible to anything else holding the same objects.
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
    // changedFlags is forwarded only to the trace call; the pages below receive their own literal
    // flag values. Each call walks the same sequence of groups for a given branch. That is what
    // lets rememberedValue return the value stored at the same position on the previous
    // composition.
    override fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
        composer: Composer,
        changedFlags: Int
    ) {
        // Records source metadata in the composer; nothing that is rendered depends on it.
        sourceInformation(composer, "C:HomeScreen.kt#kzdons")
        // Tracing calls are made only while a trace is being recorded. This start is paired with
        // traceEventEnd at the bottom, so both must stay under the same condition.
        if (isTraceInProgress()) {
            traceEventStart(
                1794224006,
                changedFlags,
                -1,
                "com.pelrobex.app.ui.HomeScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (HomeScreen.kt:299)"
            )
        }
        // The two branches open replace groups with different keys. Switching between signed-in
        // and guest therefore discards the other branch's remembered lambdas instead of reading
        // slots that hold different values.
        if (account.signedIn) {
            composer.startReplaceGroup(-464023321)
            sourceInformation(
                composer,
                "300@14892L22,300@14916L41,300@14959L45,300@15006L69,301@15101L22,301@15125L23,301@15150L46,303@15506L28,304@15655L46,304@15703L50,305@15779L51,305@15832L50,305@15897L170,299@14831L1259"
            )
            // Every cached handler below follows the same steps. It reads the slot with
            // rememberedValue and rebuilds when an input changed or the slot still holds
            // Composer.Empty, as on first composition. It then stores the new lambda with
            // updateRememberedValue and casts the result back to its function type.
            composer.startReplaceGroup(-464022606)
            sourceInformation(composer, "CC(remember):HomeScreen.kt#9igjgp")
            // changedInstance compares nav by identity. A new controller object rebuilds the back
            // lambda, while the same object keeps the cached one.
            val backChanged = composer.changedInstance(nav)
            val storedBack = composer.rememberedValue()
            var rememberedBack: Any?
            if (backChanged || storedBack === Composer.Companion.Empty) {
                val value: () -> Unit = { nav.popBackStack() }
                composer.updateRememberedValue(value)
                rememberedBack = value
            } else {
                rememberedBack = storedBack
            }
            val backAction = rememberedBack as () -> Unit
            composer.endReplaceGroup()
            composer.startReplaceGroup(-464021819)
            sourceInformation(composer, "CC(remember):HomeScreen.kt#9igjgp")
            // The or operator, not ||, is needed here: both checks must run every time because
            // each one reads and updates its own slot. With ||, a changed onCopyReferral would
            // skip the account check, and later slot reads in this group would no longer line up.
            val copyCodeChanged =
                (composer.changed(onCopyReferral) or composer.changedInstance(account))
            val storedCopyCode = composer.rememberedValue()
            var rememberedCopyCode: Any?
            if (copyCodeChanged || storedCopyCode === Composer.Companion.Empty) {
                // account.referral.code is read when the lambda runs, not when it is built.
                // Because the lambda is rebuilt whenever account changes instance, it sees the
                // current account either way.
                val value = { onCopyReferral.invoke(account.referral.code) }
                composer.updateRememberedValue(value)
                rememberedCopyCode = value
            } else {
                rememberedCopyCode = storedCopyCode
            }
            val copyCodeAction = rememberedCopyCode as () -> Unit
            composer.endReplaceGroup()
            composer.startReplaceGroup(-464020439)
            sourceInformation(composer, "CC(remember):HomeScreen.kt#9igjgp")
            val copyUrlChanged =
                (composer.changed(onCopyReferral) or composer.changedInstance(account))
            val storedCopyUrl = composer.rememberedValue()
            var rememberedCopyUrl: Any?
            if (copyUrlChanged || storedCopyUrl === Composer.Companion.Empty) {
                // Has the same inputs as the code-copy handler and also calls onCopyReferral, but
                // passes the share URL instead of the code.
                val value = { onCopyReferral.invoke(account.referral.shareUrl) }
                composer.updateRememberedValue(value)
                rememberedCopyUrl = value
            } else {
                rememberedCopyUrl = storedCopyUrl
            }
            val copyUrlAction = rememberedCopyUrl as () -> Unit
            composer.endReplaceGroup()
            composer.startReplaceGroup(-464018911)
            sourceInformation(composer, "CC(remember):HomeScreen.kt#9igjgp")
            val shareChanged =
                (composer.changed(onShareReferral) or composer.changedInstance(account))
            val storedShare = composer.rememberedValue()
            var rememberedShare: Any?
            if (shareChanged || storedShare === Composer.Companion.Empty) {
                // The URL is passed first and the code second, filling the two String parameters
                // of onShareReferral in that order.
                val value =
                    { onShareReferral.invoke(account.referral.shareUrl, account.referral.code) }
                composer.updateRememberedValue(value)
                rememberedShare = value
            } else {
                rememberedShare = storedShare
            }
            val shareAction = rememberedShare as () -> Unit
            composer.endReplaceGroup()
            composer.startReplaceGroup(-464015918)
            sourceInformation(composer, "CC(remember):HomeScreen.kt#9igjgp")
            // There is no change check here: the lambda captures only pendingRename, so it is
            // built on first composition and reused afterwards. That holds only while the same
            // MutableState object is passed on every call, because the cached lambda keeps writing
            // to the first one it captured.
            val storedRename = composer.rememberedValue()
            var rememberedRename: Any?
            if (storedRename === Composer.Companion.Empty) {
                val value = { device: DeviceView -> pendingRename.value = device }
                composer.updateRememberedValue(value)
                rememberedRename = value
            } else {
                rememberedRename = storedRename
            }
            val renameAction = rememberedRename as (DeviceView) -> Unit
            composer.endReplaceGroup()
            composer.startReplaceGroup(-464015149)
            sourceInformation(composer, "CC(remember):HomeScreen.kt#9igjgp")
            val storedRemove = composer.rememberedValue()
            var rememberedRemove: Any?
            if (storedRemove === Composer.Companion.Empty) {
                // Works like the rename handler but writes to pendingRemoval. Neither handler
                // calls a callback; both only record the chosen device.
                val value = { device: DeviceView -> pendingRemoval.value = device }
                composer.updateRememberedValue(value)
                rememberedRemove = value
            } else {
                rememberedRemove = storedRemove
            }
            val removeAction = rememberedRemove as (DeviceView) -> Unit
            composer.endReplaceGroup()
            composer.startReplaceGroup(-464014326)
            sourceInformation(composer, "CC(remember):HomeScreen.kt#9igjgp")
            // Only onRunDiagnostics is checked. showDiagnostics is captured without a check, under
            // the same same-object rule as pendingRename.
            val diagnoseChanged = composer.changed(onRunDiagnostics)
            val storedDiagnose = composer.rememberedValue()
            var rememberedDiagnose: Any?
            if (diagnoseChanged || storedDiagnose === Composer.Companion.Empty) {
                // The callback runs before the flag is set. If onRunDiagnostics throws,
                // showDiagnostics is left unchanged.
                val value = { onRunDiagnostics.invoke(); showDiagnostics.value = true }
                composer.updateRememberedValue(value)
                rememberedDiagnose = value
            } else {
                rememberedDiagnose = storedDiagnose
            }
            val diagnoseAction = rememberedDiagnose as () -> Unit
            composer.endReplaceGroup()
            // Bundles the thirteen per-feature callbacks into one value. Unlike the handlers
            // around it, this value is constructed anew on every composition rather than cached.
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
            // Cancelling an order only records it in pendingCancellation; no cancellation callback
            // is invoked here.
            composer.startReplaceGroup(-464002952)
            sourceInformation(composer, "CC(remember):HomeScreen.kt#9igjgp")
            val storedCancel = composer.rememberedValue()
            val rememberedCancel: Any?
            if (storedCancel === Composer.Companion.Empty) {
                val value = { order: OrderView -> pendingCancellation.value = order }
                composer.updateRememberedValue(value)
                rememberedCancel = value
            } else {
                rememberedCancel = storedCancel
            }
            val cancelAction = rememberedCancel as (OrderView) -> Unit
            composer.endReplaceGroup()
            composer.startReplaceGroup(-463998166)
            sourceInformation(composer, "CC(remember):HomeScreen.kt#9igjgp")
            // Each of the four policy handlers caches a lambda that calls openPolicy with a fixed
            // second argument: "terms", "privacy", "fairUse" or "support". Each is rebuilt only
            // when openPolicy changes. They sit in separate groups with separate slots, so one
            // remembered value cannot serve them all.
            val termsChanged = composer.changed(openPolicy)
            val storedTerms = composer.rememberedValue()
            var rememberedTerms: Any?
            if (termsChanged || storedTerms === Composer.Companion.Empty) {
                val value = { openPolicy.invoke("", "terms") }
                composer.updateRememberedValue(value)
                rememberedTerms = value
            } else {
                rememberedTerms = storedTerms
            }
            val termsAction = rememberedTerms as () -> Unit
            composer.endReplaceGroup()
            composer.startReplaceGroup(-463996626)
            sourceInformation(composer, "CC(remember):HomeScreen.kt#9igjgp")
            val privacyChanged = composer.changed(openPolicy)
            val storedPrivacy = composer.rememberedValue()
            var rememberedPrivacy: Any?
            if (privacyChanged || storedPrivacy === Composer.Companion.Empty) {
                val value = { openPolicy.invoke("", "privacy") }
                composer.updateRememberedValue(value)
                rememberedPrivacy = value
            } else {
                rememberedPrivacy = storedPrivacy
            }
            val privacyAction = rememberedPrivacy as () -> Unit
            composer.endReplaceGroup()
            composer.startReplaceGroup(-463994193)
            sourceInformation(composer, "CC(remember):HomeScreen.kt#9igjgp")
            val fairUseChanged = composer.changed(openPolicy)
            val storedFairUse = composer.rememberedValue()
            var rememberedFairUse: Any?
            if (fairUseChanged || storedFairUse === Composer.Companion.Empty) {
                val value = { openPolicy.invoke("", "fairUse") }
                composer.updateRememberedValue(value)
                rememberedFairUse = value
            } else {
                rememberedFairUse = storedFairUse
            }
            val fairUseAction = rememberedFairUse as () -> Unit
            composer.endReplaceGroup()
            composer.startReplaceGroup(-463992498)
            sourceInformation(composer, "CC(remember):HomeScreen.kt#9igjgp")
            val supportChanged = composer.changed(openPolicy)
            val storedSupport = composer.rememberedValue()
            val rememberedSupport: Any?
            if (supportChanged || storedSupport === Composer.Companion.Empty) {
                val value = { openPolicy.invoke("", "support") }
                composer.updateRememberedValue(value)
                rememberedSupport = value
            } else {
                rememberedSupport = storedSupport
            }
            val supportAction = rememberedSupport as () -> Unit
            composer.endReplaceGroup()
            composer.startReplaceGroup(-463990298)
            sourceInformation(composer, "CC(remember):HomeScreen.kt#9igjgp")
            // Only onImport is checked. developerTaps is captured like the state holders above, so
            // it must be the same object on every call.
            val versionTapChanged = composer.changed(onImport)
            val storedVersionTap = composer.rememberedValue()
            var rememberedVersionTap: Any?
            if (versionTapChanged || storedVersionTap === Composer.Companion.Empty) {
                // Counts taps on the version entry; from the seventh tap on, import is opened
                val value = {
                    developerTaps.intValue = developerTaps.intValue + 1
                    if (developerTaps.intValue >= 7) {
                        // For example, with developerTaps at 5, two taps bring it to 6 and then 7,
                        // and only the second calls onImport. An eighth tap calls it again, since
                        // nothing in this class resets the counter.
                        onImport()
                    }
                }
                composer.updateRememberedValue(value)
                rememberedVersionTap = value
            } else {
                rememberedVersionTap = storedVersionTap
            }
            val versionTapAction = rememberedVersionTap as () -> Unit
            composer.endReplaceGroup()
            // The cached handlers are passed in the order this call's parameters expect, followed
            // by the composer and three integer flags. Swapping two handlers of the same type,
            // such as copyCodeAction and copyUrlAction, would still compile but change behaviour.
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
            // Closes the signed-in replace group. It must come after AccountDetailPage so that the
            // page's own groups are nested inside it.
            composer.endReplaceGroup()
        } else {
            // The guest branch caches its handlers in its own group. Its terms, privacy and
            // support lambdas are therefore separate from the signed-in ones, even though they
            // call openPolicy the same way.
            composer.startReplaceGroup(-463982989)
            sourceInformation(
                composer,
                "311@16171L30,313@16280L46,314@16362L50,315@16448L50,316@16538L26,310@16116L471"
            )
            composer.startReplaceGroup(-463981670)
            sourceInformation(composer, "CC(remember):HomeScreen.kt#9igjgp")
            // A different showAppearancePanel holder rebuilds the lambda, so the panel flag is
            // always set on the holder currently passed in.
            val changedPanel = composer.changed(showAppearancePanel)
            val storedAppearance = composer.rememberedValue()
            val rememberedAppearance: Any?
            if (changedPanel || storedAppearance === Composer.Companion.Empty) {
                val value = { showAppearancePanel.value = true }
                composer.updateRememberedValue(value)
                rememberedAppearance = value
            } else {
                rememberedAppearance = storedAppearance
            }
            val appearanceAction = rememberedAppearance as () -> Unit
            composer.endReplaceGroup()
            composer.startReplaceGroup(-463978166)
            sourceInformation(composer, "CC(remember):HomeScreen.kt#9igjgp")
            val guestTermsChanged = composer.changed(openPolicy)
            val storedGuestTerms = composer.rememberedValue()
            var rememberedGuestTerms: Any?
            if (guestTermsChanged || storedGuestTerms === Composer.Companion.Empty) {
                val value = { openPolicy.invoke("", "terms") }
                composer.updateRememberedValue(value)
                rememberedGuestTerms = value
            } else {
                rememberedGuestTerms = storedGuestTerms
            }
            val guestTermsAction = rememberedGuestTerms as () -> Unit
            composer.endReplaceGroup()
            composer.startReplaceGroup(-463975538)
            sourceInformation(composer, "CC(remember):HomeScreen.kt#9igjgp")
            val guestPrivacyChanged = composer.changed(openPolicy)
            val storedGuestPrivacy = composer.rememberedValue()
            var rememberedGuestPrivacy: Any?
            if (guestPrivacyChanged || storedGuestPrivacy === Composer.Companion.Empty) {
                val value = { openPolicy.invoke("", "privacy") }
                composer.updateRememberedValue(value)
                rememberedGuestPrivacy = value
            } else {
                rememberedGuestPrivacy = storedGuestPrivacy
            }
            val guestPrivacyAction = rememberedGuestPrivacy as () -> Unit
            composer.endReplaceGroup()
            composer.startReplaceGroup(-463972786)
            sourceInformation(composer, "CC(remember):HomeScreen.kt#9igjgp")
            val guestSupportChanged = composer.changed(openPolicy)
            val storedGuestSupport = composer.rememberedValue()
            var rememberedGuestSupport: Any?
            if (guestSupportChanged || storedGuestSupport === Composer.Companion.Empty) {
                val value = { openPolicy.invoke("", "support") }
                composer.updateRememberedValue(value)
                rememberedGuestSupport = value
            } else {
                rememberedGuestSupport = storedGuestSupport
            }
            val guestSupportAction = rememberedGuestSupport as () -> Unit
            composer.endReplaceGroup()
            composer.startReplaceGroup(-463969930)
            sourceInformation(composer, "CC(remember):HomeScreen.kt#9igjgp")
            // Unlike the signed-in diagnostics handler, this one calls no callback; it only sets
            // showDiagnostics to true. It is cached once with no change check.
            val storedGuestDiagnose = composer.rememberedValue()
            val rememberedGuestDiagnose: Any?
            if (storedGuestDiagnose === Composer.Companion.Empty) {
                val value = { showDiagnostics.value = true }
                composer.updateRememberedValue(value)
                rememberedGuestDiagnose = value
            } else {
                rememberedGuestDiagnose = storedGuestDiagnose
            }
            val guestDiagnoseAction = rememberedGuestDiagnose as () -> Unit
            composer.endReplaceGroup()
            // openAccount is passed through directly rather than wrapped, so the page receives
            // exactly the instance given to the constructor.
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
            // Closes the guest replace group after GuestAccountPage, so that the page's groups are
            // nested inside it.
            composer.endReplaceGroup()
        }
        // Matches the traceEventStart at the top under the same condition.
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
