/*
 * Describes an app release by version, minimum supported version, notes, download URL, manifest
 * and signature.
 */
package com.pelrobex.app.account

data class ReleaseView(
    val version: String,
    val minimumSupportedVersion: String,
    val notes: String,
    val downloadUrl: String,
    val manifest: String,
    val signature: String,
)
