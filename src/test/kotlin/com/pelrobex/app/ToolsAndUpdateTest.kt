/*
 * Drives MainActivity through a Compose test rule against a ControlPlaneStandIn server started for
 * each test, covering the diagnostics screen and its JSON export, the hidden profile import and
 * the online update from check to install. The rule chain runs the server setup before the compose
 * rule launches the activity, so the app starts with pelrobex.controlPlaneUrl already set, the
 * in-memory keystore installed, the network online and an empty TunnelSnapshot. Document pickers,
 * content streams and the package installer are answered through Robolectric shadows rather than
 * system UI.
 */
package com.pelrobex.app

import android.app.Activity
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import com.pelrobex.app.core.TunnelRepository
import com.pelrobex.app.core.TunnelSnapshot
import com.pelrobex.app.data.ProfileStore
import com.pelrobex.app.data.labProfile
import com.pelrobex.stub.ControlPlaneStandIn
import java.io.ByteArrayOutputStream
import java.io.File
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
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers

/** Diagnostics and their export, profile import and the online update, from MainActivity against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "en")
class ToolsAndUpdateTest {
    private val controlPlane = ControlPlaneStandIn()
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * Filled in before() from the started server; the update test passes it to MirrorHost.
     */
    private lateinit var url: String

    @get:org.junit.Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            url = controlPlane.start()
            System.setProperty("pelrobex.controlPlaneUrl", url)
            TestKeyStore.install()
            TestHost.online(RuntimeEnvironment.getApplication())
            TunnelRepository.update { TunnelSnapshot() }
        }
        // pelrobex.updateKeys is set only by the update test and is cleared here so the next
        // test's app again lacks the release key; the control-plane URL is simply overwritten by
        // the next before().
        override fun after() { controlPlane.stop(); System.clearProperty("pelrobex.updateKeys") }
    }).around(compose)

    /**
     * Polls for up to 15 seconds for any node containing the text as a substring, so one match is
     * enough even when several nodes share it.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Scrolls the node into view before clicking, for entries that sit further down a scrolling
     * screen.
     */
    private fun open(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    // Answers the activity's last document request as the system picker would.
    private fun pick(action: String, uri: Uri) {
        val shadow = shadowOf(compose.activity)
        // Takes the next activity started for a result, so each call answers exactly one picker
        // launch, in order.
        val request = shadow.nextStartedActivityForResult
        assertEquals(action, request.intent.action)
        // Answers with RESULT_OK and the chosen document in the data Uri, the shape a document
        // picker returns.
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test
    fun guestDiagnosticsShowChecksAndExportTheCappedJson() {
        // No account is signed in here, so the screen is the guest one and Subscription fails.
        compose.onNodeWithText("Account").performClick()
        open("Diagnostics")
        waitForText("Control plane: passed")
        for (check in listOf("Node TLS", "Tunnel core: not checked", "Network: passed", "DNS: not checked", "Routes: not checked", "Subscription: failed"))
            compose.onNodeWithText(check, substring = true).assertExists()
        val document = Uri.parse("content://documents/diagnostics.json")
        val written = ByteArrayOutputStream()
        // Writes to this Uri land in the byte buffer, so the exported file can be parsed
        // afterwards.
        shadowOf(compose.activity.contentResolver).registerOutputStream(document, written)
        compose.onNodeWithText("Export diagnostics").performClick()
        // The screen turns while the picker is open; the recreated activity gets the answer.
        val request = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
        compose.activityRule.scenario.recreate()
        // The registry keeps request codes across recreation, so the code taken from the first
        // activity still reaches the launcher the new activity registered.
        compose.activity.activityResultRegistry.dispatchResult(request.requestCode, Activity.RESULT_OK, Intent().setData(document))
        compose.waitForIdle()
        val checks = JSONObject(written.toString()).getJSONArray("checks")
        // Seven is the control-plane check plus the six listed above; the first entry must be the
        // control-plane check with status pass.
        assertEquals(listOf(7, "control", "pass"), listOf(checks.length(), checks.getJSONObject(0)["key"], checks.getJSONObject(0)["status"]))
    }

    @Test
    fun sevenVersionTapsImportAValidProfileAndRejectAnInvalidOne() {
        // Signing in with a device account shows the signed-in Account screen, where the version
        // entry lives.
        runBlocking { compose.activity.accountRepository.registerAutomatically("") }
        compose.onNodeWithText("Account").performClick()
        waitForText("Sign out")
        val resolver = shadowOf(compose.activity.contentResolver)
        val good = Uri.parse("content://documents/good.json")
        val bad = Uri.parse("content://documents/bad.json")
        resolver.registerInputStream(good, labProfile { put("displayName", "Imported Lab") }.byteInputStream())
        // The bad profile differs only in an MTU of 100, which the import must refuse with the
        // tun.mtu message checked below.
        resolver.registerInputStream(bad, labProfile { getJSONObject("tun").put("mtu", 100) }.byteInputStream())
        repeat(6) { open("Version 0.2.0-beta.11") }
        // Six taps must not open any picker; the seventh does.
        assertEquals(null, shadowOf(compose.activity).nextStartedActivityForResult)
        open("Version 0.2.0-beta.11")
        pick(Intent.ACTION_OPEN_DOCUMENT, good)
        // A single further tap opens the picker again, so the unlock stays in place after the
        // first import.
        open("Version 0.2.0-beta.11")
        pick(Intent.ACTION_OPEN_DOCUMENT, bad)
        compose.onNodeWithText("Home").performClick()
        waitForText("Profile node: Imported Lab")
        compose.onNodeWithText("tun.mtu out of range").assertExists()
        // The rejected file leaves the stored profile as the one imported before it.
        assertEquals("Imported Lab", ProfileStore(compose.activity).loadProfile()?.displayName)
    }

    @Test
    fun updateFoundDownloadedFromAPartialVerifiedInstalledAndItsStatusShownOnce() {
        // The activity must have an updater here; the test fails at once if it is null.
        val updater = compose.activity.onlineUpdater!!
        // The quiet check at start refuses the stand-in's release: it is signed by a key the app does not hold.
        // The condition reads no screen, so it runs the main looper itself for the updater's coroutine.
        compose.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); updater.state.value.message == "UpdateCheckFailed" }
        // A refused quiet check neither shows the update sheet nor keeps the release.
        assertTrue(!updater.state.value.visible && updater.state.value.release == null)

        // Trusting the release's public key lets the next check accept the same release.
        System.setProperty("pelrobex.updateKeys", controlPlane.release.publicKey)
        shadowOf(compose.activity.packageManager).setCanRequestPackageInstalls(true)
        val release = controlPlane.release
        // A 1000-byte prefix of the APK, named by its sha256 with a .partial suffix, is left where
        // the download resumes from.
        File(compose.activity.filesDir, "updates/${release.sha256}.apk.partial").writeBytes(release.apk.copyOf(1000))
        MirrorHost(url).use { mirror ->
            compose.onNodeWithText("Account").performClick()
            open("Check for updates")
            waitForText("A new version is available")
            compose.onNodeWithText("Version ${release.version}").assertExists()
            compose.onNodeWithText("Download").performClick()
            waitForText("The update is downloaded and verified")
            // Exactly one request, asking for bytes 1000 onward, shows the download continued from
            // the partial file rather than fetching the whole APK.
            assertTrue(mirror.requests.single().contains("Range: bytes=1000-"))
        }
        compose.onNodeWithText("Install").performClick()
        waitForText("Confirm in the system installer")
        val installer = compose.activity.packageManager.packageInstaller
        val session = installer.openSession(installer.allSessions.single().sessionId)
        // The system installer answers through the committed session's status receiver.
        val status: IntentSender = ReflectionHelpers.getField(Shadow.extract(session), "statusReceiver")
        status.sendIntent(compose.activity, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS), null, null)
        compose.onNodeWithText("Close").performClick()
        val scenario = compose.activityRule.scenario
        // Stepping back through STARTED to RESUMED makes the activity resume again, the moment the
        // app reads the install result.
        fun resume() { scenario.moveToState(Lifecycle.State.STARTED); scenario.moveToState(Lifecycle.State.RESUMED) }
        resume()
        waitForText("You have the latest version")
        compose.onNodeWithText("Close").performClick()
        resume()
        compose.waitForIdle()
        // After the second resume the message does not return, so the installed status is shown
        // only once.
        assertTrue(compose.onAllNodesWithText("You have the latest version").fetchSemanticsNodes().isEmpty())
    }
}
