/*
 * Upload and download byte totals for one device, with its id and name.
 */
package com.pelrobex.app.account

data class DeviceUsageView(
    val deviceId: String,
    val name: String,
    val uploadBytes: Long,
    val downloadBytes: Long
)
