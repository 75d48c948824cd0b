/*
 * A session row; the current one gets no revoke button.
 */
package com.pelrobex.app.account

data class SessionView(
    val id: String,
    val deviceName: String,
    val platform: String,
    val current: Boolean,
    val expiresAt: String,
)
