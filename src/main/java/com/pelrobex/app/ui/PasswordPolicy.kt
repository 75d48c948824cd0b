package com.pelrobex.app.ui

enum class PasswordValidation { Valid, InvalidLength, TooManyBytes, Mismatch }

/** Validates a new password: 8..64 code points, at most 256 UTF-8 bytes, and equal to its confirmation. */
internal fun validateNewPassword(password: String, confirmation: String): PasswordValidation = when {
    // Counts code points, so a surrogate-pair character counts once rather than twice.
    password.codePointCount(0, password.length) !in 8..64 -> PasswordValidation.InvalidLength
    password.toByteArray(Charsets.UTF_8).size > 256 -> PasswordValidation.TooManyBytes
    // Checked last, so length problems are reported before a mismatch.
    password != confirmation -> PasswordValidation.Mismatch
    else -> PasswordValidation.Valid
}

/** Routes under "account/" are treated as protected. */
internal fun isProtectedAccountRoute(route: String?): Boolean =
    route?.startsWith("account/") == true
