package com.pelrobex.app.core

import mobile.DialerProtector
import mobile.Mobile
import org.json.JSONObject

object NativeCore {
    @Volatile private var protectorRegistered = false
    /**
     * Starts as a callback that protects nothing, so it returns false until a real one is
     * installed.
     */
    @Volatile private var currentProtector: (Int) -> Boolean = { false }

    /**
     * Installs or refreshes the protector callback. The native side is registered only once;
     * later calls just swap the callback it reads on every invocation.
     */
    fun registerProtector(protect: (Int) -> Boolean): String {
        currentProtector = protect
        if (protectorRegistered) return ""
        val error = Mobile.registerDialerProtector(object : DialerProtector {
            // Reads the volatile field on every call, so a swapped callback takes effect without
            // re-registering; the Long fd is narrowed to Int.
            override fun protectFd(fd: Long): Boolean = currentProtector(fd.toInt())
        })
        // A non-empty error leaves the flag unset, so the next call retries native registration.
        if (error.isEmpty()) protectorRegistered = true
        return error
    }

    fun validate(profileJson: String): String = Mobile.validateConfig(compatibleProfile(profileJson))

    fun start(profileJson: String, credential: String, tunFd: Int): String =
        Mobile.start(compatibleProfile(profileJson), credential, "android", tunFd)

    /**
     * For AnyTLS profiles, drops tls.trustCertificate before passing the profile to the core.
     * Returns the original JSON unchanged if it cannot be parsed.
     */
    internal fun compatibleProfile(profileJson: String): String = runCatching {
        val root = JSONObject(profileJson)
        if (root.optString("transportProtocol").equals("anytls", ignoreCase = true)) {
            root.optJSONObject("tls")?.remove("trustCertificate")
        }
        root.toString()
    }.getOrElse { profileJson }

    fun stop(reason: String): String = Mobile.stop(reason)
    fun version(): String = Mobile.getVersion()

    /**
     * Missing keys read as 0, and any parse failure yields all-zero stats instead of throwing.
     */
    fun stats(): TunnelStats = runCatching {
        val json = JSONObject(Mobile.getStats())
        TunnelStats(
            uploadBytes = json.optLong("uploadBytes"),
            downloadBytes = json.optLong("downloadBytes"),
            durationSeconds = json.optLong("durationSeconds"),
        )
    }.getOrDefault(TunnelStats())
}
