/*
 * Robolectric tests that pin three service behaviours: the proxy configuration that
 * AnyTLSProcessSupervisor.renderConfig builds from a bootstrap profile, a bridge session and a
 * routing profile; the reconnect back-off of PelrobexVpnService; and the checks
 * AutoConnectReceiver makes before it starts a reconnect, along with its handling of
 * install-status broadcasts. Each test builds its inputs in memory and calls the code under test
 * directly. Results are compared as whole lists, so the order of rules and fields is checked too.
 * The receiver test relies on state saved by its own earlier steps, so those steps must stay in
 * their current order.
 */
package com.pelrobex.app.service

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import com.pelrobex.app.TestKeyStore
import com.pelrobex.app.account.AuthSession
import com.pelrobex.app.account.BootstrapProfile
import com.pelrobex.app.account.SessionStore
import com.pelrobex.app.data.CredentialStore
import com.pelrobex.app.data.RoutingPreferences
import com.pelrobex.app.data.RoutingPreferencesStore
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class ServiceRulesTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    /**
     * The credential is 32 characters. The failure cases below derive variants from this fixture
     * with copy: a credential of "short" must fail with InvalidShadowTLSCredential, and any TLS
     * pin must fail with UnsupportedProtocol.
     */
    private val bootstrap = BootstrapProfile("ss-1", "ss", "127.0.0.1", 8443, "node.example.com", "", "c".repeat(32))
    /**
     * The rendered config is expected to carry this session as mixed-port 1080 and as the
     * authentication entry "u:p".
     */
    private val session = AnyTLSProcessSupervisor.BridgeSession(1080, "u", "p")

    /**
     * Builds a routing profile with one DNS resolver, IPv6 off and one wildcard excluded domain,
     * then parses renderConfig's string output back into JSON. The lists argument sets how many
     * copies of the CIDR and domain-set entries are passed; 0 passes empty arrays, which exclude
     * mode must reject.
     */
    private fun render(mode: String, allowLan: Boolean, lists: Int = 1, value: BootstrapProfile = bootstrap): JSONObject {
        val profile = JSONObject().put("dns", JSONObject().put("resolvers", JSONArray().put("10.88.0.2")))
            .put("tun", JSONObject().put("ipv6Enabled", false))
            .put("routing", JSONObject().put("mode", mode).put("allowLan", allowLan).put("excludedDomains", JSONArray().put("*.corp.example")))
        val list = { item: String -> JSONArray().apply { repeat(lists) { put(item) } } }
        return JSONObject(AnyTLSProcessSupervisor.renderConfig(value, session, profile, list("1.0.1.0/24"), list("cn")))
    }

    /**
     * Copies the "rules" array into a List<String> so that assertEquals can compare both content
     * and order.
     */
    private fun JSONObject.rules() = getJSONArray("rules").let { rules -> List(rules.length()) { rules.getString(it) } }

    @Test
    fun renderConfigRoutesExcludeModeLanAndShadowTlsUpstream() {
        val exclude = render("exclude", allowLan = true)
        // Expected exclude-mode order: the DNS port rule comes first, then the resolver pinned to
        // GLOBAL. Next is the excluded domain, with "*.corp.example" reduced to a DOMAIN-SUFFIX on
        // corp.example. The private and link-local ranges follow because allowLan is true. The two
        // rule sets come after that, and the catch-all MATCH is last.
        assertEquals(listOf("DST-PORT,53,anytls-dns", "IP-CIDR,10.88.0.2/32,GLOBAL,no-resolve", "DOMAIN-SUFFIX,corp.example,DIRECT",
            "IP-CIDR,10.0.0.0/8,DIRECT", "IP-CIDR,172.16.0.0/12,DIRECT", "IP-CIDR,192.168.0.0/16,DIRECT", "IP-CIDR6,fc00::/7,DIRECT",
            "IP-CIDR6,fe80::/10,DIRECT", "RULE-SET,china-domains,domestic-direct", "RULE-SET,china,domestic-direct", "MATCH,GLOBAL"),
            exclude.rules())
        // The CIDR list passed to renderConfig ends up inline as the payload of the "china" rule
        // provider.
        assertEquals("1.0.1.0/24", exclude.getJSONObject("rule-providers").getJSONObject("china").getJSONArray("payload").getString(0))
        assertEquals(listOf(1080, "u:p"), listOf(exclude.getInt("mixed-port"), exclude.getJSONArray("authentication").getString(0)))
        val upstream = exclude.getJSONArray("proxies").getJSONObject(0)
        // The upstream must be ss with the shadow-tls plugin. Its password is expected to equal
        // CredentialStore.shadowTLSCredential of the profile id and credential, so the test
        // derives the password the same way the code does.
        assertEquals(listOf("ss", "shadow-tls", "node.example.com", CredentialStore.shadowTLSCredential("ss-1", "c".repeat(32))),
            listOf(upstream.getString("type"), upstream.getString("plugin"), upstream.getJSONObject("plugin-opts").getString("host"),
                upstream.getJSONObject("plugin-opts").getString("password")))
        // Global mode with allowLan false keeps only the resolver rule and MATCH. The LAN ranges,
        // the excluded domain and both rule sets are all absent.
        assertEquals(listOf("IP-CIDR,10.88.0.2/32,GLOBAL,no-resolve", "MATCH,GLOBAL"), render("global", allowLan = false).rules())

        // Each bad input must throw IllegalArgumentException whose message is exactly the error
        // code. An empty list in exclude mode and the unknown mode "split" both give
        // InvalidRoutingRule.
        for ((message, call) in listOf(
            "InvalidRoutingRule" to { render("exclude", allowLan = false, lists = 0) },
            "InvalidRoutingRule" to { render("split", allowLan = false) },
            "UnsupportedProtocol" to { render("global", false, value = bootstrap.copy(tlsPins = listOf("pin"))) },
            "InvalidShadowTLSCredential" to { render("global", false, value = bootstrap.copy(credential = "short")) },
        )) assertEquals(message, assertThrows(IllegalArgumentException::class.java) { call() }.message)
    }

    @Test
    fun reconnectDelayRetriesOnlyRecoverableErrorsTwice() {
        // The first attempt after AnyTLSCoreExited (the error may carry a ": detail" suffix) waits
        // 2 s, and the second attempt after NodeUnavailable waits 5 s. A third attempt gets null,
        // meaning no retry. SubscriptionRequired gets null even on the first attempt.
        assertEquals(listOf(2_000L, 5_000L, null, null), listOf(
            PelrobexVpnService.reconnectDelayMillis(1, "AnyTLSCoreExited: gone"),
            PelrobexVpnService.reconnectDelayMillis(2, "NodeUnavailable"),
            PelrobexVpnService.reconnectDelayMillis(3, "NodeUnavailable"),
            PelrobexVpnService.reconnectDelayMillis(1, "SubscriptionRequired"),
        ))
    }

    @Test
    fun receiverReconnectsOnlyWithAutoConnectConsentAndSessionAndRecordsInstallStatus() {
        TestKeyStore.install()
        val receiver = AutoConnectReceiver()
        // nextStartedService removes the start it returns from Robolectric's queue, so each check
        // sees only the starts made since the previous check.
        val started = { shadowOf(context).nextStartedService?.action }
        val boot = Intent(Intent.ACTION_BOOT_COMPLETED)
        receiver.onReceive(context, boot)
        // Auto-connect has not been enabled yet, so a boot broadcast starts nothing.
        assertNull(started())
        RoutingPreferencesStore(context).save(RoutingPreferences(autoConnectOnLaunch = true))
        receiver.onReceive(context, boot)
        // Auto-connect is on but no session has been saved, so nothing starts.
        assertNull(started())
        SessionStore(context).save(AuthSession("a", "", "r", "", "user-1", "device-1", "a@example.com", ""))
        // A non-null prepare result means VPN consent is still needed. With it, even a
        // package-replaced broadcast must not start the service.
        ShadowVpnService.setPrepareResult(Intent("consent"))
        receiver.onReceive(context, Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        assertNull(started())
        // A null prepare result means consent is already granted. With the preference, a session
        // and consent all in place, the receiver starts the service with the RECONNECT action.
        ShadowVpnService.setPrepareResult(null)
        receiver.onReceive(context, Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        assertEquals("com.pelrobex.app.RECONNECT", started())

        // Install-status broadcasts are recorded; a confirmation starts only for another package, without URI grants.
        val installStatus = { status: Int, confirmation: Intent? ->
            receiver.onReceive(context, Intent("com.pelrobex.app.anytls.UPDATE_INSTALL_STATUS")
                .putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(Intent.EXTRA_INTENT, confirmation))
            context.getSharedPreferences("pelrobex-online-update", Context.MODE_PRIVATE).getInt("installStatus", 99)
        }
        // A success status with no confirmation intent is stored unchanged. 99 is only the lookup
        // default, so a status that was never written would fail this check.
        assertEquals(PackageInstaller.STATUS_SUCCESS, installStatus(PackageInstaller.STATUS_SUCCESS, null))
        val own = Intent().setComponent(ComponentName(context, "com.pelrobex.app.MainActivity"))
        // A confirmation intent that targets this app's own activity is not started, and the
        // status is recorded as STATUS_FAILURE instead of pending.
        assertEquals(PackageInstaller.STATUS_FAILURE, installStatus(PackageInstaller.STATUS_PENDING_USER_ACTION, own))
        assertNull(shadowOf(context).nextStartedActivity)
        // This confirmation points at another package and carries a read-URI grant flag, which the
        // receiver is expected to drop.
        val installer = Intent().setPackage("com.android.packageinstaller").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        installStatus(PackageInstaller.STATUS_PENDING_USER_ACTION, installer)
        val confirmation = shadowOf(context).nextStartedActivity
        // The confirmation that is started keeps its package, has the grant flag masked to 0 and
        // gains FLAG_ACTIVITY_NEW_TASK. That flag is required to start an activity from a
        // receiver's non-activity context.
        assertEquals(listOf("com.android.packageinstaller", 0, Intent.FLAG_ACTIVITY_NEW_TASK),
            listOf(confirmation.`package`, confirmation.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION,
                confirmation.flags and Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
