/*
 * Persists RoutingPreferences in a private SharedPreferences file and validates them before
 * writing. load maps each field from a short key and falls back to defaults. save runs every
 * require check before opening the editor, so a rejected value throws IllegalArgumentException and
 * leaves stored settings unchanged. The companion turns network names into hex HMAC digests, the
 * form trustedNetworkHashes holds.
 */
package com.pelrobex.app.data

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.net.InetAddress
import java.security.KeyStore
import java.util.Locale
import javax.crypto.KeyGenerator
import javax.crypto.Mac

class RoutingPreferencesStore(private val context: Context) {
    private val preferences = context.getSharedPreferences("pelrobex-routing-v3", Context.MODE_PRIVATE)

    /**
     * No validation here; stored values come back as written.
     */
    fun load() = RoutingPreferences(
        mode = preferences.getString("mode", RoutingPreferences().mode) ?: RoutingPreferences().mode,
        allowLan = preferences.getBoolean("allowLan", false),
        excludedDomains = preferences.getStringSet("domains", emptySet()).orEmpty(),
        excludedCidrs = preferences.getStringSet("cidrs", emptySet()).orEmpty(),
        excludedApps = preferences.getStringSet("apps", emptySet()).orEmpty(),
        autoConnectOnLaunch = preferences.getBoolean("autoLaunch", false),
        autoConnectOnNetwork = preferences.getBoolean("autoNetwork", false),
        skipTrustedNetworks = preferences.getBoolean("skipTrusted", false),
        trustedNetworkHashes = preferences.getStringSet("trusted", emptySet()).orEmpty(),
    )

    fun save(value: RoutingPreferences) {
        // Caps are 256 domains, 128 CIDRs and 128 apps; the flags and trustedNetworkHashes are not
        // checked.
        require(value.mode in setOf("global", "exclude") &&
            value.excludedDomains.size <= 256 &&
            value.excludedCidrs.size <= 128 &&
            value.excludedApps.size <= 128 &&
            value.excludedDomains.all(::validDomain) &&
            value.excludedCidrs.all(::validCidr) &&
            value.excludedApps.all(::validPackage)
        ) { "InvalidRoutingRule" }
        // Any exception from getApplicationInfo counts as not installed.
        require(value.excludedApps.none { it == context.packageName } &&
            value.excludedApps.all { runCatching { context.packageManager.getApplicationInfo(it, 0) }.isSuccess }
        ) { "ApplicationNotInstalled" }
        // Only domains are normalised (lowercased) on write; apply() writes to disk
        // asynchronously.
        preferences.edit()
            .putString("mode", value.mode)
            .putBoolean("allowLan", value.allowLan)
            .putStringSet("domains", value.excludedDomains.map { it.lowercase(Locale.ROOT) }.toSet())
            .putStringSet("cidrs", value.excludedCidrs)
            .putStringSet("apps", value.excludedApps)
            .putBoolean("autoLaunch", value.autoConnectOnLaunch)
            .putBoolean("autoNetwork", value.autoConnectOnNetwork)
            .putBoolean("skipTrusted", value.skipTrustedNetworks)
            .putStringSet("trusted", value.trustedNetworkHashes)
            .apply()
    }

    fun validDomain(raw: String): Boolean {
        // Example: " *.Example.COM" is checked as "example.com".
        val value = raw.trim().lowercase(Locale.ROOT).removePrefix("*.").removePrefix(".")
        if (value.length !in 1..253) return false
        // Each label needs 1–63 characters from a–z, 0–9 or '-', not at either end, so "a..b" or a
        // trailing dot fails.
        return value.split('.').all { label ->
            label.length in 1..63 && !label.startsWith('-') &&
                !label.endsWith('-') && label.all { it in 'a'..'z' || it in '0'..'9' || it == '-' }
        }
    }

    fun validCidr(raw: String): Boolean {
        val parts = raw.trim().split('/')
        if (parts.size != 2) return false
        val prefix = parts[1].toIntOrNull() ?: return false
        val address = parts[0]
        // Names such as example.com are refused here, before InetAddress.getByName could try to
        // resolve them.
        if (address.any { !it.isDigit() && it != '.' && it != ':' && it !in 'a'..'f' && it !in 'A'..'F' }) return false
        val parsed = runCatching { InetAddress.getByName(address) }.getOrNull() ?: return false
        return prefix in 0..if (parsed.address.size == 4) 32 else 128
    }

    /**
     * Needs two or more segments, each starting with a letter: "com.example" passes, "app" fails.
     */
    fun validPackage(value: String) =
        Regex("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+").matches(value)

    companion object {
        // Keyed hash held in the Android keystore, so stored network names can't be read back.
        fun networkHash(context: Context, value: String): String {
            val alias = "pelrobex-trusted-network-hmac-v1"
            val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            // The key is generated only when the alias is missing, so later calls reuse it and
            // equal names hash equally.
            val key = keyStore.getKey(alias, null) ?: KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_HMAC_SHA256,
                "AndroidKeyStore",
            ).apply {
                init(
                    KeyGenParameterSpec.Builder(
                        alias,
                        KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY,
                    ).build()
                )
            }.generateKey()
            return Mac.getInstance("HmacSHA256").run {
                init(key)
                // Trimming and lowercasing make " Home" match "home"; the 32-byte digest becomes
                // 64 hex characters.
                doFinal(value.trim().lowercase(Locale.ROOT).toByteArray()).joinToString("") { "%02x".format(it) }
            }
        }
    }
}
