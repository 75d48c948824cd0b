package com.pelrobex.app.account

/**
 * Unlike the guest node list, failures here are not swallowed and propagate.
 */
private suspend fun AccountRepository.loadGuestCatalogPlans(): List<PlanView> = client.plans()
