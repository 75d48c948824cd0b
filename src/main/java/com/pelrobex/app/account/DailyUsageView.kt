/*
 * One day's upload and download byte counts, keyed by day string.
 */
package com.pelrobex.app.account

data class DailyUsageView(
    val day: String,
    val uploadBytes: Long,
    val downloadBytes: Long
)
