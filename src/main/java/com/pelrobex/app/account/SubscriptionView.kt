package com.pelrobex.app.account

/**
 * A missing subscription reads as the default: every field empty.
 */
data class SubscriptionView(
    val planId: String = "",
    val startsAt: String = "",
    val endsAt: String = "",
    val status: String = "",
)
