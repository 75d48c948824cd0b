/*
 * Turns control-plane JSON objects into account models and checks web links taken from them. The
 * extension functions do the parsing. The JvmName wrappers expose the same parsing as plain
 * top-level calls. entitlement relies on optLongOrNull to tell an absent or null number apart from
 * zero. trustedWebUrl accepts https links, or http when allowed, that carry no credentials.
 * Relative links are resolved against a base and must stay on its origin.
 */
package com.pelrobex.app.account

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONObject

/**
 * A missing array gives an empty list, and blank entries are dropped, so ["a", "", " "] yields
 * ["a"].
 */
fun JSONObject.stringList(name: String): List<String> {
    val array = optJSONArray(name) ?: return emptyList()
    val values = ArrayList<String>(array.length())
    for (index in 0 until array.length()) {
        values += array.optString(index)
    }
    return values.filter { it.isNotBlank() }
}

fun trustedWebUrl(
    raw: String,
    baseUrl: String? = null,
    allowHttp: Boolean = false
): String? {
    val value = raw.trim()
    if (value.isEmpty()) return null
    val base = baseUrl?.toHttpUrlOrNull()
    val absolute = value.toHttpUrlOrNull()
    // A non-absolute value needs a parsable base. A protocol-relative "//" value is rejected even
    // with a base, because resolving it could switch host.
    if (absolute == null && (base == null || value.startsWith("//"))) return null
    // base!! cannot fail here: when absolute is null, the check above has already returned unless
    // base is non-null.
    val url = absolute ?: base!!.resolve(value) ?: return null
    // Relative links must stay on the base origin
    if (absolute == null && (url.scheme != base!!.scheme || url.host != base.host || url.port != base.port)) return null
    val scheme = url.scheme
    if (scheme != "https" && !(allowHttp && scheme == "http")) return null
    // Links with embedded user names or passwords are refused.
    if (url.host.isBlank() || url.username.isNotEmpty() || url.password.isNotEmpty()) return null
    return url.toString()
}

/**
 * getString throws JSONException when any token, expiry or id field is missing. referralCode falls
 * back when it is absent or blank.
 */
fun JSONObject.authSession(email: String, referralFallback: String = ""): AuthSession {
    return AuthSession(
        accessToken = getString("accessToken"),
        accessExpiresAt = getString("accessExpiresAt"),
        refreshToken = getString("refreshToken"),
        refreshExpiresAt = getString("refreshExpiresAt"),
        userId = getString("userId"),
        deviceId = getString("deviceId"),
        email = optString("email", email),
        referralCode = optString("referralCode", referralFallback).ifBlank { referralFallback }
    )
}

fun JSONObject.entitlement(): EntitlementView {
    // {"allowed":true} with no quotaBytes gives unlimited = true, usedBytes 0 and remainingBytes
    // null.
    val allowed = optBoolean("allowed")
    val quotaBytes = optLongOrNull("quotaBytes")
    return EntitlementView(
        allowed = allowed,
        source = optString("source"),
        reason = optString("reason"),
        quotaBytes = quotaBytes,
        usedBytes = optLong("usedBytes"),
        remainingBytes = optLongOrNull("remainingBytes"),
        expiresAt = optString("expiresAt"),
        cycleEndsAt = optString("cycleEndsAt"),
        unlimited = allowed && quotaBytes == null
    )
}

/**
 * Distinct JVM names stop these wrappers clashing with the extension functions, which compile to
 * the same static signatures.
 */
@JvmName("authSessionOf")
fun authSession(value: JSONObject, email: String, referralFallback: String = ""): AuthSession = value.authSession(email, referralFallback)

@JvmName("entitlementOf")
fun entitlement(value: JSONObject): EntitlementView = value.entitlement()

/**
 * getLong throws JSONException when the present value cannot be read as a long.
 */
fun JSONObject.optLongOrNull(name: String): Long? =
    if (has(name) && !isNull(name)) getLong(name) else null
