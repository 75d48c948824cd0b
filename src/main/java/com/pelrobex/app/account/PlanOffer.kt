/*
 * Holds one purchasable plan with optional byte quota, duration and prices in fen.
 */
package com.pelrobex.app.account

data class PlanOffer(
    val id: String,
    val name: String,
    val quotaBytes: Long?,
    val durationMonths: Int,
    val priceFen: Long,
    val originalPriceFen: Long,
)
