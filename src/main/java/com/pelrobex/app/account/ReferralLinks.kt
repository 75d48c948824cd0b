/*
 * Extracts referral codes, either from raw text or from a share link. A code is valid only as
 * eight uppercase hex characters after trimming. A link yields a code only if it is an https URL
 * on the configured origin with path /r/<code>. Any parse failure gives null.
 */
package com.pelrobex.app.account

import java.net.URI
import java.util.Locale

private val referralCodePattern = Regex("^[A-F0-9]{8}$")

internal fun normalizeReferralCode(raw: String?): String? {
    if (raw == null) return null
    val code = raw.trim().uppercase(Locale.ROOT)
    return code.takeIf { referralCodePattern.matches(it) }
}

internal fun referralCodeFromLink(raw: String?, configuredBaseURL: String): String? {
    val link = try { URI(raw.orEmpty()) } catch (_: Throwable) { return null }
    val base = try { URI(configuredBaseURL) } catch (_: Throwable) { return null }
    // The base must be a bare https origin, and any path other than empty or "/" rejects it.
    if (
        base.scheme != "https" ||
        base.host.isNullOrBlank() ||
        base.userInfo != null ||
        base.query != null ||
        base.fragment != null ||
        !base.path.isNullOrEmpty() && base.path != "/"
    ) return null
    // Hosts compare case-insensitively, and ports compare after defaulting, so :443 matches no
    // port.
    if (
        link.scheme != "https" ||
        !link.host.equals(base.host, ignoreCase = true) ||
        effectivePort(link) != effectivePort(base) ||
        link.userInfo != null ||
        link.query != null ||
        link.fragment != null
    ) return null
    val parts = link.path.orEmpty().split('/').filter { it.isNotEmpty() }
    // Empty segments are dropped, so /r/ab12cd34/ gives AB12CD34, while /r/a/b gives null.
    return if (parts.size == 2 && parts[0] == "r") normalizeReferralCode(parts[1]) else null
}

// A URI without an explicit port uses the HTTPS default.
internal fun effectivePort(value: URI): Int = if (value.port >= 0) value.port else 443
