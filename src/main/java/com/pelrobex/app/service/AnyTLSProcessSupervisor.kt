/*
 * Runs a native proxy core as a child process, feeds it a JSON configuration on standard input,
 * and exposes it as a password-protected mixed proxy on a loopback port. start holds the lock and
 * stops any earlier core. It then reserves a port and random credentials, renders the
 * configuration from the bootstrap and lab profiles, and polls the port until the core accepts
 * connections or eight seconds pass. The single process field is the shared state: start and stop
 * change it under the lock, and any failure during start kills the new process before rethrowing.
 */
package com.pelrobex.app.service

import android.content.Context
import com.pelrobex.app.account.BootstrapProfile
import com.pelrobex.app.data.CredentialStore
import com.pelrobex.app.data.LabProfile
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

object AnyTLSProcessSupervisor {
    /**
     * Serializes start and stop so only one core is launched or torn down at a time.
     */
    private val lock = Any()
    /**
     * Volatile so isRunning can read the current process without taking the lock.
     */
    @Volatile private var process: Process? = null

    /**
     * Built fresh on each start; username and password each come from randomSecret, so each is 32
     * URL-safe characters.
     */
    data class BridgeSession(val port: Int, val username: String, val password: String) {
        // Loopback proxy port and credentials as a JSON object.
        fun asCoreCredential(): String = JSONObject()
            .put("port", port)
            .put("username", username)
            .put("password", password)
            .toString()
    }

    fun start(context: Context, bootstrap: BootstrapProfile, profile: LabProfile): BridgeSession = synchronized(lock) {
        require(bootstrap.protocol == "ss") { "UnsupportedProtocol" }
        // For ss, the bootstrap must carry no pins and no trust certificate; any non-empty one
        // fails with AnyTLSPinsRequired.
        require(
            if (bootstrap.protocol == "ss") {
                bootstrap.tlsPins.isEmpty() &&
                    bootstrap.certificatePin.isEmpty() &&
                    bootstrap.trustCertificate.isEmpty()
            } else {
                bootstrap.tlsPins.isNotEmpty() && bootstrap.certificatePin.matches(Regex("[0-9a-fA-F]{64}"))
            }
        ) { "AnyTLSPinsRequired" }
        // Stopping first keeps at most one core alive; if the old core will not die, stopLocked
        // throws and nothing new is launched.
        stopLocked()
        // The reserved port is released again before the core binds it, so only the readiness poll
        // below confirms that the core is listening there.
        val session = BridgeSession(reserveLoopbackPort(), randomSecret(), randomSecret())
        val binary = File(context.applicationInfo.nativeLibraryDir, "libtata_anytls.so")
        val homeDir = File(context.noBackupFilesDir, "mihomo-v2").apply { mkdirs() }
        val profileJson = JSONObject(profile.json)
        // The China route lists are only loaded for exclude routing.
        val chinaCIDRs = if (profileJson.getJSONObject("routing").getString("mode") == "exclude") {
            context.assets.open("china-cidrs.json").bufferedReader().use { JSONArray(it.readText()) }
        } else {
            JSONArray()
        }
        val chinaDomains = if (profileJson.getJSONObject("routing").getString("mode") == "exclude") {
            context.assets.open("china-domains.json").bufferedReader().use { JSONArray(it.readText()) }
        } else {
            JSONArray()
        }
        // renderConfig can throw for a bad routing mode, empty China lists or an invalid ss
        // credential before any process exists.
        val config = renderConfig(bootstrap, session, profileJson, chinaCIDRs, chinaDomains)
        // The configuration is sent on standard input, matching the "-f -" argument, and all core
        // output is merged and discarded.
        val started = ProcessBuilder(binary.absolutePath, "-f", "-", "-d", homeDir.absolutePath)
            .redirectErrorStream(true)
            .redirectOutput(File("/dev/null"))
            .start()
        // Assigned before writing so the catch block's stopLocked can find and kill this process.
        process = started
        try {
            // Closing standard input through use marks the end of the configuration.
            started.outputStream.use {
                it.write(config.toByteArray(Charsets.UTF_8))
                it.flush()
            }
            // An 8-second deadline with 50 ms sleeps allows roughly 160 polls.
            val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(8)
            while (System.nanoTime() < deadline) {
                check(started.isAlive) { "AnyTLSCoreExited" }
                // A successful TCP connect counts as ready; the probe socket is closed at once,
                // and a refused connect becomes false.
                if (runCatching { Socket("127.0.0.1", session.port).use { true } }.getOrDefault(false)) {
                    return session
                }
                Thread.sleep(50)
            }
            throw IllegalStateException("AnyTLSCoreUnavailable")
        } catch (error: Throwable) {
            stopLocked()
            throw error
        }
    }

    /**
     * True only when a process exists and is still alive.
     */
    fun isRunning(): Boolean = process?.isAlive == true

    fun stop() = synchronized(lock) { stopLocked() }

    /**
     * Builds the configuration purely from its arguments, so it can run without a Context or a
     * process.
     */
    internal fun renderConfig(
        bootstrap: BootstrapProfile,
        session: BridgeSession,
        profile: JSONObject,
        chinaCIDRs: JSONArray,
        chinaDomains: JSONArray
    ): String {
        val routing = profile.getJSONObject("routing")
        val dnsServers = profile.getJSONObject("dns").getJSONArray("resolvers")
        val dnsList = (0 until dnsServers.length()).map { dnsServers.getString(it) }
        val isExclude = routing.getString("mode") == "exclude"
        // Any mode other than global or exclude is rejected here, before rules are built.
        require(routing.getString("mode") in setOf("global", "exclude")) { "InvalidRoutingRule" }
        val rules = JSONArray()
        // Added first, so port-53 traffic in exclude mode is matched before any other rule.
        if (isExclude) rules.put("DST-PORT,53,anytls-dns")
        dnsList.forEach {
            val ip6 = it.contains(':')
            rules.put("${if (ip6) "IP-CIDR6" else "IP-CIDR"},$it/${if (ip6) 128 else 32},GLOBAL,no-resolve")
        }
        if (isExclude) {
            // Exclude mode cannot proceed without both China lists, because the RULE-SET rules
            // below refer to them.
            require(chinaCIDRs.length() > 0) { "InvalidRoutingRule" }
            require(chinaDomains.length() > 0) { "InvalidRoutingRule" }
            
            routing.optJSONArray("excludedDomains")?.let { arr ->
                for (i in 0 until arr.length()) {
                    // Strips a leading "*." and then a leading ".", so both "*.example.com" and
                    // ".example.com" become "example.com".
                    val domain = arr.getString(i).removePrefix("*.").removePrefix(".")
                    rules.put("DOMAIN-SUFFIX,$domain,DIRECT")
                }
            }
            // User CIDRs pass through unchanged; a colon selects the IPv6 rule type.
            routing.optJSONArray("excludedCidrs")?.let { arr ->
                for (i in 0 until arr.length()) {
                    val cidr = arr.getString(i)
                    val ip6 = cidr.contains(':')
                    rules.put("${if (ip6) "IP-CIDR6" else "IP-CIDR"},$cidr,DIRECT")
                }
            }
        }
        // optBoolean yields false when allowLan is absent, so private ranges stay proxied by
        // default.
        if (routing.optBoolean("allowLan")) {
            listOf("10.0.0.0/8", "172.16.0.0/12", "192.168.0.0/16", "fc00::/7", "fe80::/10").forEach {
                val ip6 = it.contains(':')
                rules.put("${if (ip6) "IP-CIDR6" else "IP-CIDR"},$it,DIRECT")
            }
        }
        // The China rule sets come after user exclusions and LAN ranges and before the final
        // MATCH, which sends everything else to GLOBAL.
        if (isExclude) {
            rules.put("RULE-SET,china-domains,domestic-direct")
            rules.put("RULE-SET,china,domestic-direct")
        }
        rules.put("MATCH,GLOBAL")
        // The proxy binds only to loopback and requires the session's username:password.
        val config = JSONObject()
            .put("mixed-port", session.port)
            .put("allow-lan", false)
            .put("bind-address", "127.0.0.1")
            .put("authentication", JSONArray().put("${session.username}:${session.password}"))
            .put("mode", "rule")
            .put("dns", JSONObject().put("enable", true)
                .put("ipv6", profile.getJSONObject("tun").getBoolean("ipv6Enabled"))
                .put("enhanced-mode", "redir-host").put("respect-rules", true)
                .put("nameserver", JSONArray(dnsList))
                .put("proxy-server-nameserver", JSONArray(dnsList.map {
                    val ip6 = it.contains(':')
                    "udp://${if (ip6) "[$it]" else it}:53#DIRECT"
                })))
            .put("log-level", "warning")
            .put("external-controller", "")
            .put("tls", JSONObject().put("custom-certifactes", JSONArray().apply {
                // The trust certificate is added only when it is not blank, otherwise the list
                // stays empty.
                if (bootstrap.trustCertificate.isNotBlank()) put(bootstrap.trustCertificate)
            }))
            .put("proxies", JSONArray().put(JSONObject()
                .put("name", "anytls-upstream").put("type", "anytls")
                .put("server", bootstrap.address).put("port", bootstrap.port)
                .put("password", bootstrap.credential).put("sni", bootstrap.serverName)
                .put("udp", true).put("skip-cert-verify", false)
                .put("spki-pins", JSONArray(bootstrap.tlsPins))
                .put("idle-session-check-interval", 30)
                .put("idle-session-timeout", 30)
                .put("min-idle-session", 0)))
            .put("proxy-groups", JSONArray().put(JSONObject().put("name", "GLOBAL")
                .put("type", "select").put("proxies", JSONArray().put("anytls-upstream"))))
            .put("rules", rules)
        // start admits only ss, so this branch always applies there; the checks repeat start's for
        // callers of renderConfig alone.
        if (bootstrap.protocol == "ss") {
            require(
                bootstrap.certificatePin.isEmpty() &&
                    bootstrap.tlsPins.isEmpty() &&
                    bootstrap.trustCertificate.isEmpty()
            ) { "UnsupportedProtocol" }
            // serverName must be letters, digits, dots and hyphens with at least one dot, and the
            // credential must be at least 32 UTF-8 bytes.
            require(
                bootstrap.serverName.matches(Regex("[A-Za-z0-9.-]+")) &&
                    bootstrap.serverName.contains('.') &&
                    bootstrap.credential.toByteArray(Charsets.UTF_8).size >= 32
            ) { "InvalidShadowTLSCredential" }
            // The replacement at index 0 keeps the name anytls-upstream, so the GLOBAL group still
            // points at it.
            val shadowTLSPassword = CredentialStore.shadowTLSCredential(
                bootstrap.nodeId,
                bootstrap.credential
            )
            // Replace the AnyTLS upstream with Shadowsocks over ShadowTLS v3.
            config.getJSONArray("proxies").put(
                0,
                JSONObject()
                    .put("name", "anytls-upstream")
                    .put("type", "ss")
                    .put("server", bootstrap.address)
                    .put("port", bootstrap.port)
                    .put("cipher", "aes-128-gcm")
                    .put("password", bootstrap.credential)
                    .put("udp", true)
                    // Carry Shadowsocks UDP inside the TCP tunnel.
                    .put("udp-over-tcp", true)
                    .put("udp-over-tcp-version", 2)
                    .put("client-fingerprint", "chrome")
                    .put(
                        "plugin",
                        "shadow-tls"
                    )
                    .put(
                        "plugin-opts",
                        JSONObject()
                            .put("version", 3)
                            .put("host", bootstrap.serverName)
                            .put("password", shadowTLSPassword)
                            .put("skip-cert-verify", false)
                    )
            )
        }
        // Adds the anytls-dns and domestic-direct targets named by the port-53 rule and the
        // RULE-SET rules.
        if (isExclude) {
            config.getJSONArray("proxies").put(JSONObject().put("name", "anytls-dns").put("type", "dns"))
            config.getJSONArray("proxies").put(
                JSONObject()
                    .put("name", "domestic-direct")
                    .put("type", "direct")
                    // Direct domestic traffic prefers IPv4.
                    .put("ip-version", "ipv4-prefer")
            )
            // Inline providers whose names match the RULE-SET rules, carrying the asset arrays as
            // their payloads.
            config.put("rule-providers", JSONObject().put("china", JSONObject()
                .put("type", "inline")
                .put("behavior", "ipcidr")
                .put("payload", chinaCIDRs))
                .put("china-domains", JSONObject()
                .put("type", "inline")
                .put("behavior", "domain")
                .put("payload", chinaDomains)))
            // In exclude mode, the nameservers move from DIRECT to GLOBAL and fake-ip replaces
            // redir-host, while proxy-server-nameserver keeps its DIRECT resolvers.
            config.getJSONObject("dns")
                .put("nameserver", JSONArray(dnsList.map {
                    val ip6 = it.contains(':')
                    "udp://${if (ip6) "[$it]" else it}:53#GLOBAL"
                }))
                .put("enhanced-mode", "fake-ip")
                .put("fake-ip-range", "198.18.0.1/16")
                // Domains in the china-domains rule set are resolved directly through a domestic DoH resolver.
                .put("nameserver-policy", JSONObject().put(
                    "rule-set:china-domains",
                    JSONArray().put("https://223.5.5.5/dns-query#DIRECT")
                ))
            // Sniffing is turned on only in exclude mode.
            config.put("sniffer", JSONObject()
                .put("enable", true).put("parse-pure-ip", true)
                .put("override-destination", false)
                .put("sniff", JSONObject()
                    .put("HTTP", JSONObject().put("ports", JSONArray().put(80).put(8080)))
                    .put("TLS", JSONObject().put("ports", JSONArray().put(443).put(8443)))
                    .put("QUIC", JSONObject().put("ports", JSONArray().put(443)))))
        }
        return config.toString().replace("\\/", "/")
    }

    /**
     * Expects the caller to hold lock and does nothing when no process is recorded. It asks the
     * process to exit, waits 2 s, then forces it and waits 2 s more, so a stop can take about 4 s.
     */
    fun stopLocked() {
        val running = process ?: return
        var interrupted = false
        try {
            running.destroy()
            try {
                if (!running.waitFor(2, TimeUnit.SECONDS)) {
                    running.destroyForcibly()
                    running.waitFor(2, TimeUnit.SECONDS)
                }
            } catch (_: InterruptedException) {
                // The interrupt is remembered and restored in finally rather than swallowed.
                interrupted = true
                running.destroyForcibly()
                try {
                    running.waitFor(2, TimeUnit.SECONDS)
                } catch (_: InterruptedException) {
                    interrupted = true
                }
            }
            // The field is cleared only after the process is confirmed dead, so a failed stop
            // leaves it recorded for a later attempt.
            check(!running.isAlive) { "AnyTLSCoreStopFailed" }
            process = null
        } finally {
            // Streams are closed even when the check above throws, and close failures are ignored.
            runCatching { running.outputStream.close() }
            runCatching { running.inputStream.close() }
            runCatching { running.errorStream.close() }
            if (interrupted) Thread.currentThread().interrupt()
        }
    }

    /**
     * Port 0 lets the system pick a free loopback port, and the socket is closed before the number
     * is returned.
     */
    fun reserveLoopbackPort(): Int = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }

    fun randomSecret(): String {
        val bytes = ByteArray(24)
        // 24 random bytes encode to exactly 32 URL-safe Base64 characters, which never contain
        // ':', so the username:password pair stays unambiguous.
        SecureRandom().nextBytes(bytes)
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }
}
