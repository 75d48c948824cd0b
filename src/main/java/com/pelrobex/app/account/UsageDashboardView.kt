/*
 * Bundles entitlement, subscription, daily and per-device usage, and account number for one
 * dashboard.
 */
package com.pelrobex.app.account

data class UsageDashboardView(
    val entitlement: EntitlementView,
    val subscription: SubscriptionView,
    val dailyUsage: List<DailyUsageView>,
    val accountNumber: String,
    val deviceUsage: List<DeviceUsageView>
)
