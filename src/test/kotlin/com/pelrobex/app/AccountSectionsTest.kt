/*
 * Drives the account sections of MainActivity end to end under Robolectric, against a
 * control-plane server started for each test. A rule chain starts that server, points the app at
 * it through a system property, and prepares keys, network and tunnel state before the compose
 * rule launches the activity. Afterwards it stops the server and clears the app locales. Each test
 * signs in through openSection and navigates by visible English text. It then checks the results
 * in the UI, in the server's recorded users, sessions, devices, orders, notifications and refunds,
 * or in the app's preference stores.
 */
package com.pelrobex.app

import android.Manifest
import android.content.ClipboardManager
import android.content.Intent
import android.net.wifi.WifiManager
import android.view.View
import android.view.ViewGroup
import android.webkit.WebMessage
import android.webkit.WebView
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.core.os.LocaleListCompat
import com.pelrobex.app.account.login
import com.pelrobex.app.core.TunnelRepository
import com.pelrobex.app.core.TunnelSnapshot
import com.pelrobex.app.data.RoutingPreferencesStore
import com.pelrobex.app.ui.ThemeMode
import com.pelrobex.app.ui.ThemePalette
import com.pelrobex.app.ui.UiPreferencesStore
import com.pelrobex.app.ui.policyUrl
import com.pelrobex.stub.ControlPlaneStandIn
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowWifiInfo

/**
 * The en qualifier fixes the resource language, so the English labels the tests look up resolve.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "en")
class AccountSectionsTest {
    private val controlPlane = ControlPlaneStandIn()
    private val compose = createAndroidComposeRule<MainActivity>()
    private lateinit var url: String
    private val app get() = RuntimeEnvironment.getApplication()

    @get:org.junit.Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            url = controlPlane.start()
            System.setProperty("pelrobex.controlPlaneUrl", url)
            TestKeyStore.install()
            TestHost.online(app)
            TunnelRepository.update { TunnelSnapshot() }
            // The stored language matches the "en" resources these tests start with.
            UiPreferencesStore(app).setLanguage("English")
        }
        override fun after() {
            controlPlane.stop()
            // Clears the per-app locale so that one test's language change does not carry into the
            // next.
            AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList())
        }
    }).around(compose)

    /**
     * Polls the condition for up to ten seconds, then fails the test.
     */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(10_000, condition)
    private fun waitForText(text: String) = waitFor { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    // The first match: the support chat stays composed off screen with its own "Back".
    private fun click(text: String) = compose.onAllNodesWithText(text).onFirst().apply { runCatching { performScrollTo() } }.performClick()
    /**
     * Finds the editable field whose label matches and scrolls to it where it can. It then
     * replaces the text rather than appending to it.
     */
    private fun type(label: String, text: String) =
        compose.onNode(hasSetTextAction() and hasText(label)).apply { runCatching { performScrollTo() }; performTextClearance(); performTextInput(text) }

    /**
     * Signs in first, by default as a device account with no referral code. It then opens the
     * Account tab and the named section, and waits for the section's Back button.
     */
    private fun openSection(title: String, signIn: suspend () -> Unit = { compose.activity.accountRepository.registerAutomatically("") }) {
        // runBlocking finishes the sign-in on the test thread before any UI is touched.
        runBlocking { signIn() }
        compose.onNodeWithText("Account").performClick()
        waitForText(title)
        click(title)
        waitForText("Back")
    }

    @Test
    fun routingRejectsABadRuleAndSavesRulesTrustAndAutomaticConnection() {
        openSection("Routing and automatic connection")
        val store = RoutingPreferencesStore(app)
        val before = store.load()
        // An invalid domain must leave both the stored rules and the repository state as they
        // were.
        type("Excluded domains (one a line)", "bad_domain!")
        click("Save rules")
        waitForText("A routing rule is not valid")
        assertEquals(before, store.load())
        assertEquals(before, compose.activity.accountRepository.state.value.routing)

        type("Excluded domains (one a line)", "Example.com")
        type("Excluded CIDRs (one a line)", "10.0.0.0/8")
        click("Save rules")
        // Saving is asynchronous, so the test waits on the CIDR. The domain is then stored
        // lowercased, with Example.com becoming example.com.
        waitFor { store.load().excludedCidrs == setOf("10.0.0.0/8") }
        assertEquals(setOf("example.com"), store.load().excludedDomains)
        click("Allow LAN access")
        waitFor { store.load().allowLan }
        click("Connect after a network change")
        waitFor { store.load().autoConnectOnNetwork }

        // The host grants the Wi-Fi permissions and is on the network "HomeNet".
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.NEARBY_WIFI_DEVICES)
        shadowOf(app.getSystemService(WifiManager::class.java)).setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID("HomeNet") })
        click("Trust the current Wi-Fi")
        waitFor { store.load().skipTrustedNetworks }
        // Only a hash of the network name is stored, computed as
        // RoutingPreferencesStore.networkHash does for the same SSID.
        assertEquals(setOf(RoutingPreferencesStore.networkHash(app, "HomeNet")), store.load().trustedNetworkHashes)
        waitForText("Trusted networks: 1")
    }

    @Test
    fun appearanceAndLanguageAreStoredAndApplied() {
        openSection("Help and support")
        click("Dark")
        click("Sakura")
        click("简体中文")
        assertEquals(ThemeMode.Dark, UiPreferencesStore(app).load().themeMode)
        assertEquals(ThemePalette.Sakura, UiPreferencesStore(app).load().themePalette)
        // The choices are stored and the app locale is set at once, before any recreation.
        assertEquals("zh-CN", AppCompatDelegate.getApplicationLocales().toLanguageTags())
        // The system applies a per-app locale by recreating the activity with it; Robolectric's
        // LocaleManager only records it, so the test does the system's part.
        RuntimeEnvironment.setQualifiers("zh-rCN")
        // Recreating with the zh-rCN qualifier makes the labels resolve to Chinese resources.
        compose.activityRule.scenario.recreate()
        waitForText("帮助与支持")
        compose.onNodeWithText("账户").assertExists()
    }

    @Test
    fun devicesAndSessionsListRenameRemoveAndRevoke() {
        controlPlane.addUser("ann@mail.example", "password123")
        // Two sign-ins from another device: one device, two sessions.
        repeat(2) {
            (URL("$url/v1/auth/password/login").openConnection() as HttpURLConnection).run {
                requestMethod = "POST"; doOutput = true
                outputStream.write(JSONObject().put("email", "ann@mail.example").put("password", "password123")
                    .put("devicePublicKey", "tablet-key").put("deviceName", "Tablet").put("platform", "android").toString().toByteArray())
                // Both logins must succeed, which leaves one device with two sessions before the
                // app signs in as the same user.
                assertEquals(200, responseCode)
            }
        }
        // The app's own login adds a third session and a second device.
        openSection("Sessions") { compose.activity.accountRepository.login("ann@mail.example", "password123") }
        waitForText("This device")
        compose.onAllNodesWithText("Revoke")[0].performClick()
        // Revoking one listed session leaves two; revoking all the others then leaves only this
        // device's session.
        waitFor { controlPlane.sessions().size == 2 }
        click("Revoke all other sessions")
        waitFor { controlPlane.sessions().size == 1 }

        click("Back")
        click("Devices")
        waitForText("Tablet (android)")
        compose.onNodeWithText("This device").assertExists()
        // The first Rename belongs to the tablet, since its new name then appears with the android
        // platform.
        compose.onAllNodesWithText("Rename")[0].performClick()
        type("Device name", "Kitchen")
        click("Confirm")
        waitForText("Kitchen (android)")
        click("Remove")
        click("Confirm")
        // Removal must leave only this device on the server and drop the renamed entry from the
        // list.
        waitFor { controlPlane.devices().size == 1 }
        waitFor { compose.onAllNodesWithText("Kitchen (android)").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun messagesSupportRefundsChatAndPolicies() {
        val repository = compose.activity.accountRepository
        // Signs in, buys the monthly plan, marks the order paid on the server and refreshes, so a
        // payment notification exists before the section opens.
        openSection("Notifications") {
            repository.registerAutomatically("")
            repository.purchase("monthly", null)
            controlPlane.markOrderPaid(controlPlane.orders().single().id)
            repository.refresh()
        }
        waitForText("Service status: operational")
        compose.onNodeWithText("Welcome: Service notices appear here.").assertExists()
        // The bullet marks the notification as unread; clicking it must set readAt on the server.
        waitForText("● Payment received")
        click("● Payment received")
        waitFor { controlPlane.notifications().single { it.title == "Payment received" }.readAt != null }
        waitForText("Payment received")

        click("Back")
        click("Help and support")
        type("Subject", "Drops")
        type("Describe the problem", "Every hour")
        click("Create ticket")
        // Tickets are listed as subject, category and status.
        waitForText("Drops · general · open")
        click("Mark resolved")
        waitForText("Drops · general · resolved")
        type("Refund reason", "Not needed")
        click("Request refund")
        // The refund appears as the order id with a pending status, and the server keeps the
        // reason as typed.
        waitForText("${controlPlane.orders().single().id} · pending")
        assertEquals("Not needed", controlPlane.refunds().single().reason)

        click("Terms of service")
        // The policy link starts a view intent, which Robolectric records instead of launching.
        val page = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to policyUrl("terms"), page.action to page.dataString)
        click("Contact support")
        compose.onNodeWithTag("support-chat").assertExists()
        // Walks the window's view tree recursively to collect every WebView, because the chat page
        // is a WebView hosted inside Compose.
        fun webViews(view: View): List<WebView> = if (view is WebView) listOf(view)
            else (view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { webViews(group.getChildAt(it)) } }.orEmpty()
        val chatPage = "https://api.vendor.example/support/chat"
        waitFor { webViews(compose.activity.window.decorView).any { shadowOf(it).lastLoadedUrl == chatPage } }
        // The support page, the main frame, gets the port and reports ready; the app answers with the config.
        val chat = webViews(compose.activity.window.decorView).single()
        // Robolectric loads no page, so the test calls onPageFinished itself to start the app's
        // message channel setup.
        shadowOf(chat).webViewClient.onPageFinished(chat, chatPage)
        // Takes the second port of the one channel the app created, posts the page's ready message
        // on it and reads the app's replies there.
        val port = shadowOf(chat).createdPorts.single()[1]
        port.postMessage(WebMessage(JSONObject().put("type", "ready").toString()))
        // The single reply must carry a config whose baseUrl names the chat service.
        assertEquals("https://chat.vendor.example", JSONObject(port.receivedMessages.single()).getJSONObject("config").getString("baseUrl"))
        compose.onNodeWithText("Support is unavailable right now").assertDoesNotExist()
    }

    @Test
    fun dataExportDeletionAndReferral() {
        openSection("Data and privacy")
        click("Export my data")
        click("Confirm")
        // Confirming the export shows the exported data, recognised by its exportedAt key.
        waitFor { compose.onAllNodesWithText("exportedAt", substring = true).fetchSemanticsNodes().isNotEmpty() }
        click("Close")
        click("Request account deletion")
        // Deletion is requested only after Confirm, so the server's flag is still unset at this
        // point.
        assertTrue(controlPlane.users().single().deletionRequestedAt == null)
        click("Confirm")
        waitFor { controlPlane.users().single().deletionRequestedAt != null }

        click("Back")
        click("Invite friends")
        val code = controlPlane.users().single().referralCode
        waitForText(code)
        click("Copy code")
        // Copy must place exactly the user's referral code on the clipboard.
        assertEquals(code, app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        click("Share")
        // Share starts a chooser whose wrapped intent carries text that begins with the code.
        val share = shadowOf(compose.activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith(code))
    }
}
