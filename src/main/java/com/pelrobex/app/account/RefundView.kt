/*
 * Records one refund request for an order, with requested and approved amounts in fen.
 */
package com.pelrobex.app.account

data class RefundView(
    val id: String,
    val orderId: String,
    val requestedFen: Long,
    val approvedFen: Long,
    val status: String,
    val createdAt: String,
)
