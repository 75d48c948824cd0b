package com.pelrobex.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.pelrobex.stub.ControlPlaneStandIn
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (host code, not a test of its own; its name keeps it out of `mvn test`):
 *   mvn -B -o test -Dtest=MainLauncher
 * Starts the control-plane stand-in on 127.0.0.1, gives the host an online network and the proxy
 * core in nativeLibraryDir (TestHost, as Android would), points the app's control-plane setting at it,
 * launches MainActivity under Robolectric as Android would, writes the screen to
 * target/screenshots/main.png and prints the texts on it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi", shadows = [ShadowHostNetwork::class, ShadowTunBuilder::class])
class MainLauncher {
    @Test
    fun start() {
        val controlPlane = ControlPlaneStandIn()
        System.setProperty("pelrobex.controlPlaneUrl", controlPlane.start())
        TestKeyStore.install()
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        TestHost.online(app)
        TestHost.installProxyCore(app)
        try {
            val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
            // Android recreates the activity in the per-app language the app set; Robolectric only records it.
            val language = androidx.appcompat.app.AppCompatDelegate.getApplicationLocales()[0]
            if (language != null) {
                org.robolectric.RuntimeEnvironment.setQualifiers("+" + language.language + (language.country.takeIf { it.isNotEmpty() }?.let { "-r$it" } ?: ""))
                controller.recreate()
            }
            val activity = controller.get()
            val screen = settle(activity.window.decorView)
            println("Screen written to ${screen.absolutePath}")
            println("Texts on screen:")
            texts(activity.window.decorView).forEach { println("  $it") }
        } finally {
            controlPlane.stop()
        }
    }

    companion object {
        /** Lets the account load (it runs on IO threads) reach the screen, then draws it to a PNG. */
        fun settle(view: View, name: String = "main"): File {
            repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); Thread.sleep(50) }
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            return File("target/screenshots/$name.png").apply {
                parentFile.mkdirs()
                outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
        }

        private fun View.composeRoot(): ViewRootForTest? {
            if (this is ViewRootForTest) return this
            if (this is ViewGroup) for (i in 0 until childCount) getChildAt(i).composeRoot()?.let { return it }
            return null
        }

        private fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }

        fun texts(view: View): List<String> = requireNotNull(view.composeRoot()) { "no Compose root" }
            .semanticsOwner.unmergedRootSemanticsNode.all()
            // Only what lies on the window counts as visible; composed but off-screen content is left out.
            .filter { it.boundsInRoot.run { width > 0 && height > 0 && right > 0 && bottom > 0 && left < view.width && top < view.height } }
            .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.map { it.text }
    }
}
