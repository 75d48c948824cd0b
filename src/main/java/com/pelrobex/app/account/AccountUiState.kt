/*
 * Holds one immutable snapshot of account screen state: sign-in and verification progress, plans,
 * subscription, devices, nodes, diagnostics, support records, routing preferences and telemetry
 * disclosure. Every field has a default, so AccountUiState() is a signed-out, empty starting state
 * whose remoteStatus is Loading, and being a data class, updated states come from copy() with only
 * the changed fields named.
 */
package com.pelrobex.app.account

import com.pelrobex.app.data.RoutingPreferences

/**
 * Only release is nullable, with null standing for no release, while other absent values are empty
 * strings or lists; selectedNodeId starts as "auto" and serviceStatus as "unknown" rather than
 * empty.
 */
data class AccountUiState(
  val userId: String = "",
  val automaticRegistrationAvailable: Boolean = false,
  val loading: Boolean = false,
  val preparingTunnel: Boolean = false,
  val acknowledgingTelemetry: Boolean = false,
  val remoteStatus: RemoteDataStatus = RemoteDataStatus.Loading,
  val lastUpdatedAt: String = "",
  val signedIn: Boolean = false,
  val email: String = "",
  val challengeId: String = "",
  val verificationSent: Boolean = false,
  val plans: List<PlanOffer> = emptyList(),
  val entitlement: EntitlementView = EntitlementView(),
  val subscription: SubscriptionView = SubscriptionView(),
  val referral: ReferralView = ReferralView(),
  val devices: List<DeviceView> = emptyList(),
  val orders: List<OrderView> = emptyList(),
  val nodes: List<NodeView> = emptyList(),
  val selectedNodeId: String = "auto",
  val diagnosticRunning: Boolean = false,
  val diagnosticChecks: List<DiagnosticCheck> = emptyList(),
  val message: String = "",
  val sessions: List<SessionView> = emptyList(),
  val notifications: List<NotificationView> = emptyList(),
  val tickets: List<TicketView> = emptyList(),
  val refunds: List<RefundView> = emptyList(),
  val dailyUsage: List<DailyUsageView> = emptyList(),
  val release: ReleaseView? = null,
  val serviceStatus: String = "unknown",
  val routing: RoutingPreferences = RoutingPreferences(),
  val pendingEmail: String = "",
  val emailChangeChallengeId: String = "",
  val deviceUsage: List<DeviceUsageView> = emptyList(),
  val announcements: List<AnnouncementView> = emptyList(),
  val restriction: RestrictionView = RestrictionView(),
  val telemetryDisclosure: TrafficTelemetryDisclosure = TrafficTelemetryDisclosure()
)
