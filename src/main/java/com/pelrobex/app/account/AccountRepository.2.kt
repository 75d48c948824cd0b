package com.pelrobex.app.account

/**
 * accountErrorCode passes only these names through; every other message becomes GenericError.
 */
internal val stableErrors = setOf(
    "InvalidEmail", "InvalidVerificationCode", "AuthRequired", "SubscriptionRequired",
    "TrialExpired", "QuotaExceeded", "DeviceLimitExceeded",
    "AccountSuspended", "TrafficRestricted", "ControlPlaneTlsError",
    "ControlPlaneUnavailable", "NodeUnavailable", "SelectedNodeUnavailable",
    "PaymentCheckoutUnavailable", "PaymentProviderUnavailable", "PaymentFailed",
    "PaymentPending", "CouponUnavailable", "CouponNotApplicable", "CouponLimitExceeded",
    "OrderUnavailable", "PlanUnavailable",
    "NetworkUnavailable", "AccountAlreadyExists",
    "InvalidCredentials", "PasswordSetupRequired", "InvalidPassword", "PasswordUnchanged",
    "RateLimited", "UpdateRequired", "TermsRequired",
    "RiskChallengeRequired", "RiskChallengeExpired", "RiskChallengeUnavailable",
    "PromotionNotEligible"
)

/**
 * Only the exact code counts; null or prefixed messages return false.
 */
internal fun isDefinitiveAuthFailure(message: String?): Boolean =
    message == "AuthRequired"

internal fun selectNodeForConnection(
    nodes: List<NodeView>,
    selectedNodeId: String,
    excludedNodeIds: Set<String>
): String {
    // An explicitly chosen node never falls back to another one.
    if (selectedNodeId != "auto") {
        val selected = nodes.firstOrNull { node -> node.id == selectedNodeId }
        // The thrown IllegalStateException carries SelectedNodeUnavailable, which accountErrorCode
        // keeps.
        check(selected != null && selected.id !in excludedNodeIds && selected.status == "online") {
            "SelectedNodeUnavailable"
        }
        return selected.id
    }
    // Example: 80 ms at 30% load scores 140 and beats 50 ms at 60% load, which scores 170. Using a
    // quarter of the Long maximum leaves headroom for the added load.
    return nodes
        .asSequence()
        .filter { it.id !in excludedNodeIds && it.status == "online" }
        // Lowest score wins: latency plus twice the load; unknown latency ranks last.
        .minByOrNull { (it.latencyMs ?: (Long.MAX_VALUE / 4)) + it.loadPercent * 2L }
        ?.id
        ?: nodes.firstOrNull { it.id !in excludedNodeIds && it.status == "online" }
            ?.id
        ?: error("NodeUnavailable")
}

internal fun accountErrorCode(error: Throwable): String {
    // Example: "PaymentFailed: declined" maps to PaymentFailed. A null message maps to
    // GenericError.
    val source = error.message.orEmpty().substringBefore(':')
    return source.takeIf { it in stableErrors } ?: "GenericError"
}
