package com.pelrobex.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import androidx.compose.ui.test.filter
import androidx.lifecycle.Lifecycle
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.google.zxing.BarcodeFormat
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.Decoder
import com.pelrobex.app.account.AccountQrCode
import com.pelrobex.app.account.PendingReferralStore
import com.pelrobex.app.account.referralCodeFromLink
import com.pelrobex.stub.ControlPlaneStandIn
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "en")
class SignInTest {
    private val controlPlane = ControlPlaneStandIn()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            System.setProperty("pelrobex.controlPlaneUrl", controlPlane.start())
            TestKeyStore.install()
            TestHost.online(RuntimeEnvironment.getApplication())
        }
        override fun after() = controlPlane.stop()
    }).around(compose)

    /**
     * A getter, so every wait reads the repository's latest state rather than a value captured
     * once.
     */
    private val state get() = compose.activity.accountRepository.state.value
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(10_000, condition)
    private fun waitForText(text: String) = waitFor { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Takes the first clickable node with the text, because a label can show both as a title and
     * as a button; scrolling is tried and ignored when it fails.
     */
    private fun click(text: String) = compose.onAllNodesWithText(text).filter(hasClickAction()).onFirst().also { runCatching { it.performScrollTo() } }.performClick()
    /**
     * Clears the field first so typing replaces any earlier value.
     */
    private fun type(label: String, text: String) = compose.onNodeWithText(label).also { it.performTextClearance() }.performTextInput(text)
    /**
     * Uses the latest challenge for this email, since each Send code makes a new one.
     */
    private fun code(email: String) = controlPlane.challenges().last { it.subject == email }.code
    /**
     * Checks only that the accessToken key exists, not its value.
     */
    private fun tokenSaved() = compose.activity.getSharedPreferences("tata_anytls_secret_v2", 0).contains("accessToken")
    private fun openSignIn() { click("Account"); click("Sign in or register"); waitForText("Email") }

    @Test
    fun registerLoginWrongPasswordResetAndSecurity() {
        openSignIn()
        // The first Register click opens the registration form; later Register clicks submit it.
        click("Register")
        type("Email", "new@example.test")
        click("Send code")
        waitForText("Verification code")
        type("Verification code", code("new@example.test"))
        type("Password", "correct-horse-1")
        // Mismatched passwords must be rejected on screen before anything is registered.
        type("Confirm password", "correct-horse-2")
        click("Register")
        waitForText("The passwords do not match")
        type("Confirm password", "correct-horse-1")
        click("Register")
        waitFor { state.signedIn && tokenSaved() }
        assertEquals("new@example.test", state.email)

        // Signing out must clear both the signed-in state and the stored token.
        click("Sign out")
        waitFor { !state.signedIn && !tokenSaved() }
        openSignIn()
        type("Email", "new@example.test")
        type("Password", "wrong-horse-1")
        click("Log in")
        waitForText("Wrong email or password")
        // The reset form keeps the email already typed, so only Send code is needed.
        click("Forgot password?")
        click("Send code")
        waitForText("Verification code")
        type("Verification code", code("new@example.test"))
        type("Password", "correct-horse-3")
        type("Confirm password", "correct-horse-3")
        click("Reset password")
        waitFor { state.signedIn && tokenSaved() }
        assertEquals("correct-horse-3", controlPlane.users().single().password)

        click("Sign out")
        openSignIn()
        type("Email", "new@example.test")
        type("Password", "correct-horse-3")
        click("Log in")
        waitFor { state.signedIn && tokenSaved() }

        click("Account security")
        type("Current password", "correct-horse-3")
        type("New password", "correct-horse-4")
        type("Confirm password", "correct-horse-4")
        click("Change password")
        waitForText("Password changed")
        type("New email", "moved@example.test")
        click("Send code")
        waitForText("Verify email")
        type("Verification code", code("moved@example.test"))
        click("Verify email")
        waitForText("Email changed")
        assertEquals("correct-horse-4" to "moved@example.test", controlPlane.users().single().let { it.password to it.email })
        click("Show my login QR")
        // The only user here has account number 100000, which the QR screen shows.
        waitForText("Account 100000")
    }

    /** Picks a PNG of the given modules (8 px each) in the scanner's image picker. */
    private fun pickImage(modules: Array<BooleanArray>) {
        // Each module becomes an 8 by 8 block: a 45-module matrix gives a 360 by 360 image, and
        // pixel (x, y) takes module [y / 8][x / 8].
        val bitmap = Bitmap.createBitmap(modules.size * 8, modules.size * 8, Bitmap.Config.ARGB_8888)
        for (y in 0 until bitmap.height) for (x in 0 until bitmap.width)
            bitmap.setPixel(x, y, if (modules[y / 8][x / 8]) Color.BLACK else Color.WHITE)
        val png = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        // The content hash keeps URIs apart between picks, so a second pick does not reuse the
        // first registration.
        val uri = Uri.parse("content://media/picked/${png.contentHashCode()}")
        shadowOf(RuntimeEnvironment.getApplication().contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(png) }
        click("Choose QR image")
        // The picker launch is only recorded, so its result is fed back on the UI thread with the
        // registered URI as data.
        compose.runOnUiThread {
            val activity = shadowOf(compose.activity)
            activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
    }

    @Test
    fun qrLoginFromPickedImage() {
        controlPlane.addUser("qr@example.test", "correct-horse-1")
        openSignIn()
        type("Email", "qr@example.test")
        type("Password", "correct-horse-1")
        click("Log in")
        waitFor { state.signedIn }
        // Taken while signed in, then used after sign-out as the image to scan.
        val own = runBlocking { compose.activity.accountRepository.accountQrCode() }
        click("Sign out")
        openSignIn()
        click("QR login")
        // Robolectric offers no camera, so the scanner falls back to the image picker.
        waitForText("The camera is unavailable; pick an image instead")
        // Size 0 by 0 lets the writer choose its minimal size; rows are built as other[x, y] for
        // each y, and a code holding non-account text must be rejected.
        val other = QRCodeWriter().encode("not an account", BarcodeFormat.QR_CODE, 0, 0)
        pickImage(Array(other.height) { y -> BooleanArray(other.width) { x -> other[x, y] } })
        waitForText("No valid account QR code found")
        pickImage(own.modules())
        waitForText("Log in to account ${own.accountNumber}?")
        // The confirm button shares the QR login label; click takes the first clickable match.
        click("QR login")
        waitFor { state.signedIn && tokenSaved() }
        assertEquals("qr@example.test", state.email)
    }

    @Test
    fun inviteLinkOfferedAndAppliedAfterSignIn() {
        controlPlane.addUser("inviter@example.test", "correct-horse-1")
        val inviter = controlPlane.users().single()
        // The code is lower-cased in the path; the app must still store it in its upper-case form.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://invite.example/r/${inviter.referralCode.lowercase()}"))
        // onNewIntent as Android delivers a later link; the launch intent is put back, since a torn-down
        // activity whose intent still holds the link never idles under Robolectric.
        compose.runOnUiThread {
            val launch = compose.activity.intent
            // onNewIntent is protected, so it is invoked by reflection.
            MainActivity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java).apply { isAccessible = true }.invoke(compose.activity, link)
            compose.activity.intent = launch
        }
        // The invite code is stored before any sign-in happens.
        assertEquals(inviter.referralCode, PendingReferralStore(compose.activity).load())
        openSignIn()
        click("Use a device account")
        waitForText("Apply the invite code ${inviter.referralCode} to your account?")
        // Only the offer is shown; no account token exists until the user answers.
        assertTrue(!tokenSaved())
        click("Apply")
        waitFor { tokenSaved() }
        assertEquals(inviter.id, controlPlane.users().last().invitedBy)
        assertNull(PendingReferralStore(compose.activity).load())
        // A configuration change recreates an activity that a link started with its saved state and the same
        // intent (built apart from the rule's activity, whose scenario tracks it by its launch intent).
        val recreated = Robolectric.buildActivity(MainActivity::class.java, link).create(Bundle()).start().resume().visible()
        compose.waitForIdle()
        // The recreated activity still carries the link, yet must neither store the code again nor
        // offer the invite again.
        assertNull(PendingReferralStore(compose.activity).load())
        assertTrue(compose.onAllNodesWithText("Apply the invite code ${inviter.referralCode} to your account?").fetchSemanticsNodes().isEmpty())
        // Tears down the separately built activity so it does not outlive the test.
        recreated.pause().stop().destroy()
    }

    @Test
    fun logoutQueuedOfflineIsRetriedOnResumeWhileSignedOut() {
        controlPlane.addUser("away@example.test", "correct-horse-1")
        openSignIn()
        type("Email", "away@example.test")
        type("Password", "correct-horse-1")
        click("Log in")
        // Waiting for exactly one session makes the later empty check mean that the logout reached
        // the server.
        waitFor { state.signedIn && controlPlane.sessions().size == 1 }
        val port = Uri.parse(System.getProperty("pelrobex.controlPlaneUrl")).port
        controlPlane.stop()
        click("Sign out")
        // Sign-out succeeds locally while the server is down and queues the logout.
        waitFor { !state.signedIn && compose.activity.accountRepository.pendingLogouts.all().isNotEmpty() }
        controlPlane.start(port)
        // Moving to STARTED and back to RESUMED runs onResume again, which retries the queued
        // logouts.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        waitFor { controlPlane.sessions().isEmpty() && compose.activity.accountRepository.pendingLogouts.all().isEmpty() }
    }
}

/**
 * Runs without Robolectric or an activity; the rules under test take plain strings.
 */
class SignInRulesTest {
    @Test
    fun referralCodeFromLinkRules() {
        val base = "https://invite.example"
        // The host matches ignoring case, the default port 443 and a trailing slash are accepted,
        // and the code comes back upper-cased.
        assertEquals("AB12CD34", referralCodeFromLink("https://INVITE.example:443/r/ab12cd34/", base))
        // Rejected: null, non-links, http, other hosts, other ports, user info, a query, a
        // fragment, another path prefix, a code containing G and extra path segments.
        listOf(
            null, "not a link", "http://invite.example/r/AB12CD34", "https://other.example/r/AB12CD34",
            "https://invite.example:8443/r/AB12CD34", "https://u@invite.example/r/AB12CD34", "https://invite.example/r/AB12CD34?x=1",
            "https://invite.example/r/AB12CD34#x", "https://invite.example/x/AB12CD34", "https://invite.example/r/AB12CD3G",
            "https://invite.example/r/AB12CD34/more",
        ).forEach { assertNull(it, referralCodeFromLink(it, base)) }
        // The base must be a bare https origin; http, a path or a query makes every link fail.
        for (badBase in listOf("http://invite.example", "https://invite.example/base", "https://invite.example?q=1"))
            assertNull(badBase, referralCodeFromLink("https://invite.example/r/AB12CD34", badBase))
    }

    @Test
    fun accountQrParseAndModulesDecode() {
        // Forty characters from the repeat plus three gives a 43-character secret.
        val secret = "a1_-".repeat(10) + "xyw"
        // Covers the six-digit 100000 and Long.MAX_VALUE, the largest number a Long holds.
        for (number in listOf("100000", "9223372036854775807")) {
            val text = "kiki:1:$number:$secret"
            val code = AccountQrCode.parse(text)!!
            assertEquals(number to secret, code.accountNumber to code.code)
            val modules = code.modules()
            // 45 modules are a 37-module symbol plus a 4-module quiet zone on each side (37 + 2 ×
            // 4); row 3 and column 41 fall inside that zone and must be light.
            assertEquals(45, modules.size)
            assertTrue(modules.all { it.size == 45 } && (0 until 45).all { !modules[3][it] && !modules[it][41] })
            // Copies the inner 37 by 37 modules, offset by 4, into a BitMatrix for ZXing's
            // decoder.
            val symbol = BitMatrix(37).apply { for (y in 0 until 37) for (x in 0 until 37) if (modules[y + 4][x + 4]) set(x, y) }
            assertEquals(text, Decoder().decode(symbol).text)
        }
        // Rejected: a leading zero, five digits, format 2, a changed last secret character, a
        // trailing =, and a 20-digit number beyond the Long range.
        listOf("kiki:1:012345:$secret", "kiki:1:12345:$secret", "kiki:2:123456:$secret", "kiki:1:123456:${secret.dropLast(1)}x",
            "kiki:1:123456:$secret=", "kiki:1:12345678901234567890:$secret").forEach { assertNull(it, AccountQrCode.parse(it)) }
        // fromServer fails with the message InvalidQRLoginCode when the account id is usr_1, which
        // is not a number.
        assertEquals("InvalidQRLoginCode", runCatching { AccountQrCode.fromServer("usr_1", secret) }.exceptionOrNull()?.message)
    }
}
