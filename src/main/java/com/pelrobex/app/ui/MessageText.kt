package com.pelrobex.app.ui

import android.content.ContextWrapper
import androidx.compose.foundation.clickable
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.pelrobex.app.ClearMessageReference
import com.pelrobex.app.MainActivity
import com.pelrobex.app.R
import com.pelrobex.app.account.DiagnosticCheck

// The message codes the account state and the tunnel snapshot carry, each shown as its text.
private val messageTexts = mapOf(
    "InvalidEmail" to R.string.message_invalid_email, "InvalidVerificationCode" to R.string.message_invalid_verification_code,
    "AuthRequired" to R.string.message_auth_required, "SubscriptionRequired" to R.string.message_subscription_required,
    "TrialExpired" to R.string.message_trial_expired, "QuotaExceeded" to R.string.message_quota_exceeded,
    "DeviceLimitExceeded" to R.string.message_device_limit_exceeded, "AccountSuspended" to R.string.message_account_suspended,
    "TrafficRestricted" to R.string.message_traffic_restricted, "ControlPlaneTlsError" to R.string.message_control_plane_tls_error,
    "ControlPlaneUnavailable" to R.string.message_control_plane_unavailable, "NodeUnavailable" to R.string.message_node_unavailable,
    "SelectedNodeUnavailable" to R.string.message_selected_node_unavailable,
    "PaymentCheckoutUnavailable" to R.string.message_payment_checkout_unavailable,
    "PaymentProviderUnavailable" to R.string.message_payment_provider_unavailable, "PaymentFailed" to R.string.message_payment_failed,
    "PaymentPending" to R.string.message_payment_pending, "CouponUnavailable" to R.string.message_coupon_unavailable,
    "CouponNotApplicable" to R.string.message_coupon_not_applicable, "CouponLimitExceeded" to R.string.message_coupon_limit_exceeded,
    "OrderUnavailable" to R.string.message_order_unavailable, "PlanUnavailable" to R.string.message_plan_unavailable,
    "NetworkUnavailable" to R.string.message_network_unavailable, "AccountAlreadyExists" to R.string.message_account_already_exists,
    "InvalidCredentials" to R.string.message_invalid_credentials, "PasswordSetupRequired" to R.string.message_password_setup_required,
    "InvalidPassword" to R.string.message_invalid_password, "PasswordUnchanged" to R.string.message_password_unchanged,
    "RateLimited" to R.string.message_rate_limited, "UpdateRequired" to R.string.message_update_required,
    "TermsRequired" to R.string.message_terms_required, "RiskChallengeRequired" to R.string.message_risk_challenge_required,
    "RiskChallengeExpired" to R.string.message_risk_challenge_expired,
    "RiskChallengeUnavailable" to R.string.message_risk_challenge_unavailable,
    "PromotionNotEligible" to R.string.message_promotion_not_eligible, "InvalidReferralCode" to R.string.message_invalid_referral_code,
    "GenericError" to R.string.message_generic_error,
    "PasswordChanged" to R.string.message_password_changed, "EmailChanged" to R.string.message_email_changed,
    "DeletionRequested" to R.string.message_deletion_requested, "ReferralBound" to R.string.message_referral_bound,
    "PurchaseCompleted" to R.string.message_purchase_completed, "PasswordMismatch" to R.string.message_password_mismatch,
    "PasswordInvalidLength" to R.string.message_password_invalid_length,
    "PasswordTooManyBytes" to R.string.message_password_too_many_bytes, "InvalidRoutingRule" to R.string.message_invalid_routing_rule,
    "ApplicationNotInstalled" to R.string.message_application_not_installed,
    "InvalidDeviceName" to R.string.message_invalid_device_name,
    "NotificationPermissionRequired" to R.string.message_notification_permission_required,
    "AnyTLSCoreExited" to R.string.message_core_exited, "AnyTLSCoreUnavailable" to R.string.message_core_unavailable,
    "UnsupportedProtocol" to R.string.message_unsupported_protocol,
    "Conflict" to R.string.message_conflict, "NotFound" to R.string.message_not_found,
    "InvalidRequest" to R.string.message_invalid_request, "ControlPlaneError" to R.string.message_control_plane_error,
)

private val checkKeys = mapOf(
    "control" to R.string.check_control, "nodeTls" to R.string.check_node_tls, "core" to R.string.check_core,
    "physicalNetwork" to R.string.check_physical_network, "dns" to R.string.check_dns, "routes" to R.string.check_routes,
    "subscription" to R.string.check_subscription,
)

private val checkStatuses = mapOf("pass" to R.string.check_pass, "fail" to R.string.check_fail, "neutral" to R.string.check_neutral)

/** A message's words: a known code (the text before ':') as its string, anything else as it is. */
@Composable
fun messageText(message: String): String = messageTexts[message.substringBefore(':')]?.let { stringResource(it) } ?: message

/** The account state's message, worded; tapping it clears it. */
@Composable
fun AccountMessage(message: String, color: Color) {
    // Inside a dialog the context wraps the activity.
    val activity = generateSequence(LocalContext.current) { (it as? ContextWrapper)?.baseContext }.filterIsInstance<MainActivity>().first()
    val clear = remember(activity) { ClearMessageReference(activity.accountRepository) }
    if (message.isNotEmpty()) Text(messageText(message), Modifier.clickable { clear() }, color = color)
}

/** One diagnostics line: the check and its result worded, the detail as it is. */
@Composable
fun checkText(check: DiagnosticCheck): String =
    "${checkKeys[check.key]?.let { stringResource(it) } ?: check.key}: ${checkStatuses[check.status]?.let { stringResource(it) } ?: check.status} ${check.detail}"

@Composable
fun themeModeText(mode: ThemeMode): String = stringResource(
    when (mode) {
        ThemeMode.System -> R.string.theme_system
        ThemeMode.Light -> R.string.theme_light
        ThemeMode.Dark -> R.string.theme_dark
    },
)

@Composable
fun themePaletteText(palette: ThemePalette): String = stringResource(
    when (palette) {
        ThemePalette.Aurora -> R.string.palette_aurora
        ThemePalette.Ocean -> R.string.palette_ocean
        ThemePalette.Sakura -> R.string.palette_sakura
        ThemePalette.Mint -> R.string.palette_mint
        ThemePalette.Sunset -> R.string.palette_sunset
        ThemePalette.Cyber -> R.string.palette_cyber
        ThemePalette.Graphite -> R.string.palette_graphite
        ThemePalette.Champagne -> R.string.palette_champagne
    },
)

/** A language by its own name. */
@Composable
fun languageText(language: LanguageMode): String =
    stringResource(if (language == LanguageMode.English) R.string.language_english else R.string.language_chinese)
