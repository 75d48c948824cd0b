/*
 * An account order; orders with status "paid" are offered for refunds.
 */
package com.pelrobex.app.account

data class OrderView(
    val id: String,
    val planId: String,
    val priceFen: Long,
    val status: String,
    val createdAt: String,
)
