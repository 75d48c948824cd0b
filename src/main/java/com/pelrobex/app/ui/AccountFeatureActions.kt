/*
 * Bundles thirteen caller-supplied callbacks into one value that is passed as a unit. They cover
 * routing, notifications, tickets, refunds, sessions, data export, account deletion, network
 * trust, and email and password changes.
 */
package com.pelrobex.app.ui

import com.pelrobex.app.data.RoutingPreferences

data class AccountFeatureActions(
    val saveRouting: (RoutingPreferences) -> Unit,
    val readNotification: (String) -> Unit,
    val createTicket: (String, String, String?) -> Unit,
    val updateTicket: (String, String) -> Unit,
    val requestRefund: (String, String, String?) -> Unit,
    val revokeSession: (String) -> Unit,
    val revokeAllSessions: () -> Unit,
    val exportData: () -> Unit,
    val deleteAccount: () -> Unit,
    val trustCurrentNetwork: () -> Unit,
    val requestEmailChange: (String) -> Unit,
    val verifyEmailChange: (String) -> Unit,
    val changePassword: (String, String) -> Unit,
)
