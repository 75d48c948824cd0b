/*
 * Checks the data layer's parsing, storage and validation rules against LAB_PROFILE, a complete
 * schema-4 profile that other test files edit through labProfile. LabProfile.parse flattens the
 * nested JSON and refuses schemas 0 and 5 or missing keys. ProfileStore keeps raw JSON even when
 * it no longer parses. RoutingPreferencesStore validates domains, CIDRs and packages before
 * saving, CredentialStore persists one value and derives per-node ShadowTLS credentials, and
 * ShadowTLSRoute checks its port and host when it is constructed. TestKeyStore.install is called
 * before the routing and credential stores are used.
 */
package com.pelrobex.app.data

import android.content.Context
import com.pelrobex.app.TestKeyStore
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A complete schema-4 AnyTLS profile; other tests change it through JSONObject. */
internal const val LAB_PROFILE = """{"schemaVersion":4,"id":"lab-1","displayName":"Lab","transportProtocol":"anytls",
"server":{"address":"127.0.0.1","port":8443,"serverName":"lab.example.com"},
"tls":{"pinnedPeerCertSha256":"ab12","trustCertificate":"PEM","pins":["cd34"]},"dns":{"resolvers":["127.0.0.1"]},
"tun":{"mtu":1400,"ipv6Enabled":true},"routing":{"allowLan":true,"excludedCidrs":["10.0.0.0/8"],"androidExcludedApps":["com.example.a"]}}"""

/**
 * Parses a fresh copy of LAB_PROFILE on each call, applies edit to it and serialises it, so edits
 * never reach the constant or other callers.
 */
internal fun labProfile(edit: JSONObject.() -> Unit) = JSONObject(LAB_PROFILE).apply(edit).toString()

@RunWith(RobolectricTestRunner::class)
class DataRulesTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun profileParsesRejectsAndStaysStoredWhenBad() {
        val profile = LabProfile.parse(LAB_PROFILE)
        // Nested keys become flat fields: server.port becomes port, tls.pinnedPeerCertSha256
        // becomes certificatePin, tls.pins becomes tlsPins, and tun.mtu becomes mtu.
        assertEquals(listOf("lab-1", "127.0.0.1", 8443, "ab12", listOf("cd34"), "PEM", 1400, "anytls"),
            listOf(profile.id, profile.address, profile.port, profile.certificatePin, profile.tlsPins,
                profile.trustCertificate, profile.mtu, profile.transportProtocol))
        // excludedDomains is empty because routing has no domain list, while CIDRs and apps come
        // from excludedCidrs and androidExcludedApps.
        assertEquals(listOf(emptyList<String>(), listOf("10.0.0.0/8"), listOf("com.example.a")),
            listOf(profile.excludedDomains, profile.excludedCidrs, profile.excludedApps))
        // Without transportProtocol, the parser falls back to trojan.
        assertEquals("trojan", LabProfile.parse(labProfile { remove("transportProtocol") }).transportProtocol)
        for (schema in listOf(0, 5)) {
            val error = assertThrows(IllegalArgumentException::class.java) { LabProfile.parse(labProfile { put("schemaVersion", schema) }) }
            assertEquals("Unsupported profile schema", error.message)
        }
        // A missing required key surfaces as a JSONException from org.json rather than an
        // IllegalArgumentException.
        assertThrows(JSONException::class.java) { LabProfile.parse(labProfile { getJSONObject("server").remove("port") }) }
        assertThrows(JSONException::class.java) { LabProfile.parse(labProfile { remove("tun") }) }

        val store = ProfileStore(context)
        assertNull(store.loadProfile())
        store.saveProfile(LAB_PROFILE)
        assertEquals(profile, store.loadProfile())
        // Unparseable text is still stored under profile_json in pelrobex_profile; loadProfile
        // then returns null instead of throwing.
        store.saveProfile("{not json")
        assertNull(store.loadProfile())
        assertEquals("{not json", context.getSharedPreferences("pelrobex_profile", Context.MODE_PRIVATE).getString("profile_json", null))
    }

    @Test
    fun routingRulesValidateSaveAndHashNetworks() {
        TestKeyStore.install()
        val store = RoutingPreferencesStore(context)
        // Domains are case-insensitive, may start with *. or a dot, and single-label localhost
        // passes. Underscores, a leading or trailing hyphen, an empty label and a 64-character
        // label all fail.
        assertTrue(listOf("Example.COM", "*.example.com", ".a-b.example", "localhost").all(store::validDomain))
        assertFalse(listOf("", "exa_mple.com", "-a.example", "a-.example", "a..example", "x".repeat(64) + ".com").any(store::validDomain))
        // A CIDR needs an explicit numeric prefix, at most 32 for IPv4 and 128 for IPv6. Hostnames
        // and extra slashes fail.
        assertTrue(listOf("10.0.0.0/8", "192.168.1.0/32", "fd00::/8", "::/0").all(store::validCidr))
        assertFalse(listOf("10.0.0.0", "10.0.0.0/33", "fd00::/129", "10.0.0.0/x", "host.example/8", "1/2/3").any(store::validCidr))
        // In these cases a package needs two or more dot-separated segments, each starting with a
        // letter and holding only letters, digits or underscores.
        assertTrue(listOf("com.example.app", "org.a_b.C2").all(store::validPackage))
        assertFalse(listOf("com", "1com.example", "com..example", "com.example.", "com.exa-mple").any(store::validPackage))

        val saved = RoutingPreferences(mode = "global", allowLan = true, excludedDomains = setOf("Video.Example"),
            excludedCidrs = setOf("10.0.0.0/8"), autoConnectOnNetwork = true, trustedNetworkHashes = setOf("h"))
        store.save(saved)
        // save lowercases domains, so Video.Example loads back as video.example.
        assertEquals(saved.copy(excludedDomains = setOf("video.example")), store.load())
        // Each copy breaks one field: an unknown mode, a domain with an underscore, a prefix of
        // 40, and a package without dots. All fail with InvalidRoutingRule.
        for (bad in listOf(saved.copy(mode = "all"), saved.copy(excludedDomains = setOf("bad_domain")),
            saved.copy(excludedCidrs = setOf("10.0.0.0/40")), saved.copy(excludedApps = setOf("nodots")))) {
            assertEquals("InvalidRoutingRule", assertThrows(IllegalArgumentException::class.java) { store.save(bad) }.message)
        }
        // A well-formed package that is not installed and the app's own package both fail with
        // ApplicationNotInstalled.
        for (app in listOf("com.example.missing", context.packageName)) {
            assertEquals("ApplicationNotInstalled",
                assertThrows(IllegalArgumentException::class.java) { store.save(saved.copy(excludedApps = setOf(app))) }.message)
        }
        // A fresh store still loads the last good save, showing that the refused saves wrote
        // nothing.
        assertEquals(saved.copy(excludedDomains = setOf("video.example")), RoutingPreferencesStore(context).load())

        // networkHash trims and lowercases before hashing, so " Home " and "home" give the same 64
        // lowercase hex characters.
        val home = RoutingPreferencesStore.networkHash(context, " Home ")
        assertTrue(home.matches(Regex("[0-9a-f]{64}")))
        assertEquals(home, RoutingPreferencesStore.networkHash(context, "home"))
        assertNotEquals(home, RoutingPreferencesStore.networkHash(context, "office"))
    }

    @Test
    fun credentialsRoundTripAndDerivePerNode() {
        TestKeyStore.install()
        val store = CredentialStore(context)
        assertNull(store.load())
        store.save("secret-credential")
        // A second CredentialStore reads what the first one saved, so the value is persisted
        // rather than held in one instance.
        assertEquals("secret-credential", CredentialStore(context).load())
        store.clear()
        assertNull(store.load())

        val credential = "c".repeat(32)
        // The result is 43 characters long and depends only on the node id and the credential. A
        // 31-character credential or a blank node id is refused.
        val first = CredentialStore.shadowTLSCredential("node-1", credential)
        assertEquals(43, first.length)
        assertEquals(first, CredentialStore.shadowTLSCredential("node-1", credential))
        assertNotEquals(first, CredentialStore.shadowTLSCredential("node-2", credential))
        for ((node, value) in listOf("node-1" to "c".repeat(31), " " to credential)) {
            assertEquals("InvalidShadowTLSCredential",
                assertThrows(IllegalArgumentException::class.java) { CredentialStore.shadowTLSCredential(node, value) }.message)
        }
    }

    @Test
    fun shadowTlsRoutesAndNodeNames() {
        // Constructing without an exception is the check: ports 8443 and 65535 with multi-label
        // hostnames are accepted.
        ShadowTLSRoute(8443, "cdn.example.com")
        ShadowTLSRoute(65535, "a1.b-c.example")
        // Refused values are port 443 and port 70000, a single-label name, an IPv4 literal, an
        // underscore, a leading hyphen, and an empty label.
        for ((port, name) in listOf(443 to "cdn.example.com", 70000 to "cdn.example.com", 8443 to "localhost",
            8443 to "10.0.0.1", 8443 to "bad_label.example", 8443 to "-a.example", 8443 to "a..example")) {
            assertEquals("AnyTLSShadowTLSUnavailable",
                assertThrows(IllegalArgumentException::class.java) { ShadowTLSRoute(port, name) }.message)
        }
        // The trailing number of the second argument, trailing spaces trimmed and written as given
        // (07 stays 07), follows the first argument's word. With no number, the first argument
        // comes back unchanged.
        assertEquals("Node 07", localizedNodeDisplayName("Node 1", "Tokyo 07"))
        assertEquals("Node 12", localizedNodeDisplayName("Node", "Osaka 12 "))
        assertEquals("Node 1", localizedNodeDisplayName("Node 1", "Tokyo"))
    }
}
