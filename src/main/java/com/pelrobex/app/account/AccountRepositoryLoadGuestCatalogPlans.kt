/*
 * Returns the client's plan list as-is, with no token and no error handling.
 */
package com.pelrobex.app.account

internal suspend fun AccountRepository.loadGuestCatalogPlans(): List<PlanOffer> = client.plans()
