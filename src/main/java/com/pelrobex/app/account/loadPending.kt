package com.pelrobex.app.account

/**
 * Exposes the updater's pending() lookup as a suspending extension for this package.
 */
internal suspend fun OnlineUpdater.loadPending() = pending()
