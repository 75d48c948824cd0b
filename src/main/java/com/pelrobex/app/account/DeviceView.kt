/*
 * One device entry: its id, name, platform, creation time and whether it is current.
 */
package com.pelrobex.app.account

data class DeviceView(
    val id: String,
    val name: String,
    val platform: String,
    val current: Boolean,
    val createdAt: String
)
