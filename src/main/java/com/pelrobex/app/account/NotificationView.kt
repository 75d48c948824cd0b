/*
 * Immutable record of one notification, with its creation time kept as a string and a read flag.
 */
package com.pelrobex.app.account

data class NotificationView(
    val id: String,
    val kind: String,
    val title: String,
    val body: String,
    val action: String,
    val createdAt: String,
    val read: Boolean,
)
