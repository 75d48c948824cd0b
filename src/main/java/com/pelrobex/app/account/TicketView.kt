/*
 * Carries a ticket's id, subject, category, status and update time as plain strings.
 */
package com.pelrobex.app.account

data class TicketView(
    val id: String,
    val subject: String,
    val category: String,
    val status: String,
    val updatedAt: String,
)
