/*
 * Parses a profile JSON document into an immutable value that holds server, TLS, DNS, tunnel and
 * routing settings, along with the raw text.
 */
package com.pelrobex.app.data

import org.json.JSONObject

/**
 * json keeps the input text exactly as given, so the profile can be stored or parsed again.
 */
data class LabProfile(
    val json: String,
    val id: String,
    val displayName: String,
    val address: String,
    val port: Int,
    val serverName: String,
    val certificatePin: String,
    val tlsPins: List<String>,
    val trustCertificate: String,
    val resolvers: List<String>,
    val mtu: Int,
    val ipv6Enabled: Boolean,
    val allowLan: Boolean,
    val excludedDomains: List<String>,
    val excludedCidrs: List<String>,
    val excludedApps: List<String>,
    val transportProtocol: String,
) {
    companion object {
        fun parse(json: String): LabProfile {
            val root = JSONObject(json)
            // Versions outside 1 through 4 throw IllegalArgumentException. Missing required keys
            // throw JSONException from the get calls, so callers must handle both.
            require(root.getInt("schemaVersion") in 1..4) { "Unsupported profile schema" }
            val server = root.getJSONObject("server")
            // Only the resolvers array inside dns is read. It is required, though it may be empty.
            val dns = root.getJSONObject("dns").getJSONArray("resolvers")
            // tun and routing are required objects, and so are their mtu, ipv6Enabled and allowLan
            // values.
            val tun = root.getJSONObject("tun")
            val routing = root.getJSONObject("routing")
            // Absent optional arrays become empty lists. trustCertificate uses optString, so its
            // absence does not throw, and transportProtocol falls back to its default name.
            return LabProfile(
                json = json,
                id = root.getString("id"),
                displayName = root.getString("displayName"),
                address = server.getString("address"),
                port = server.getInt("port"),
                serverName = server.getString("serverName"),
                certificatePin = root.getJSONObject("tls").getString("pinnedPeerCertSha256"),
                tlsPins = root.getJSONObject("tls").optJSONArray("pins")?.let { array ->
                    List(array.length()) { array.getString(it) }
                }.orEmpty(),
                trustCertificate = root.getJSONObject("tls").optString("trustCertificate"),
                resolvers = List(dns.length()) { dns.getString(it) },
                mtu = tun.getInt("mtu"),
                ipv6Enabled = tun.getBoolean("ipv6Enabled"),
                allowLan = routing.getBoolean("allowLan"),
                excludedDomains = routing.optJSONArray("excludedDomains")?.let { array ->
                    List(array.length()) { array.getString(it) }
                }.orEmpty(),
                excludedCidrs = routing.optJSONArray("excludedCidrs")?.let { array ->
                    List(array.length()) { array.getString(it) }
                }.orEmpty(),
                excludedApps = routing.optJSONArray("androidExcludedApps")?.let { array ->
                    List(array.length()) { array.getString(it) }
                }.orEmpty(),
                transportProtocol = root.optString("transportProtocol", "trojan"),
            )
        }
    }
}
