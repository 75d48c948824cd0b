/*
 * One diagnostic result with key and status; detail defaults to empty.
 */
package com.pelrobex.app.account

data class DiagnosticCheck(
    val key: String,
    val status: String,
    val detail: String = ""
)
