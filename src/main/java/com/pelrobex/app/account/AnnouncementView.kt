/*
 * Holds one announcement immutably; even its severity and end time are strings.
 */
package com.pelrobex.app.account

data class AnnouncementView(
    val id: String,
    val severity: String,
    val title: String,
    val body: String,
    val endsAt: String
)
