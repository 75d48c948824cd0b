/*
 * Checks OnlineUpdater's release rules: signature and field checks in verify, file checks in
 * matches, ABI choice in architecture, and the stored rollout bucket. manifest builds a complete
 * valid JSON manifest whose fields a caller overrides through edit. signed pairs that exact text
 * with an Ed25519 signature in a ReleaseView. accepts counts any exception from verify as a
 * rejection. Each refused case changes one field of the valid manifest, so a failing assertion
 * points at the one rule that should have refused it.
 */
package com.pelrobex.app.account

import android.content.Context
import java.io.File
import java.security.MessageDigest
import java.util.Base64
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OnlineUpdaterRulesTest {
    /**
     * The private key comes from a fixed seed, so signatures repeat from run to run. key is its
     * Base64 public key, and otherKey is derived from a different seed and must not verify on its
     * own.
     */
    private val signer = Ed25519PrivateKeyParameters(ByteArray(32) { 7 }, 0)
    private val key = Base64.getEncoder().encodeToString(signer.generatePublicKey().encoded)
    private val otherKey = Base64.getEncoder().encodeToString(Ed25519PrivateKeyParameters(ByteArray(32) { 9 }, 0).generatePublicKey().encoded)
    /**
     * now is the clock value handed to verify; every expiresAt below is an offset from it.
     */
    private val now = 1_000_000L
    /**
     * A 64-character lowercase hex digest, which the download URL also carries as a path segment.
     */
    private val sha = "ab".repeat(32)

    private fun manifest(edit: JSONObject.() -> Unit = {}) = JSONObject().put("schema", 1).put("edition", "anytls")
        .put("environment", "sandbox").put("channel", "beta").put("platform", "android").put("architecture", "universal")
        .put("packageId", "com.pelrobex.app.anytls.sandbox").put("build", 13).put("minimumBuild", 1).put("minimumOs", 26)
        .put("size", 5).put("sha256", sha).put("expiresAt", now + 86_400)
        .put("downloadUrl", "https://www.mirror-one.example/updates/$sha/a.apk").apply(edit).toString()

    /**
     * Signs the UTF-8 bytes of the exact manifest string, so any text change made after signing
     * invalidates the signature.
     */
    private fun signed(text: String) = ReleaseView("", "", "", "", text, Base64.getEncoder().encodeToString(
        Ed25519Signer().run { init(true, signer); text.toByteArray().let { update(it, 0, it.size) }; generateSignature() }))

    /**
     * Passes now, 35 and the architecture to verify. With these values, the default minimumOs 26
     * is accepted and 36 is refused.
     */
    private fun accepts(release: ReleaseView, keys: String = key, architecture: String = "x86_64") =
        runCatching { OnlineUpdater.verify(release, keys, now, 35, architecture) }.isSuccess

    @Test
    fun verifyTakesOnlyASignedManifestForThisBuild() {
        val good = signed(manifest())
        assertTrue(accepts(good))
        // A comma-separated key list with a space after the comma is accepted when one of its keys
        // matches.
        assertTrue(accepts(good, "$otherKey, $key"))
        // A bad signature: another key, one changed manifest byte, a truncated signature, three keys.
        assertFalse(accepts(good, otherKey))
        assertFalse(accepts(good.copy(manifest = good.manifest.replace("\"build\":13", "\"build\":14"))))
        assertFalse(accepts(good.copy(signature = good.signature.drop(4))))
        assertFalse(accepts(good, "$otherKey,$otherKey,$key"))
        // These limits still pass: architecture x86_64 matching the device instead of universal,
        // expiresAt exactly now + 366 * 86_400, and size exactly 1L shl 30.
        assertTrue(accepts(signed(manifest { put("architecture", "x86_64"); put("expiresAt", now + 366 * 86_400); put("size", 1L shl 30) })))
        // Each pair below overrides one field and must be refused. The values include build 12 and
        // 2_100_000_001L, minimumBuild 14 above build 13, size 0 and one byte over 1L shl 30,
        // expiresAt equal to now or one past the accepted limit, and an uppercase sha256. The
        // assertion message names any pair that wrongly passes.
        val url = "https://www.mirror-one.example/updates/$sha/a.apk"
        // Each URL differs from the accepted one in one way: http, another host, an explicit port,
        // user info, a query, a fragment, a percent-escape, another directory, a path segment
        // other than the sha, a .. segment, or another extension.
        val urls = listOf(url.replace("https", "http"), url.replace("one", "three"), url.replace("e/u", "e:443/u"), url.replace("//", "//u@"),
            "$url?x", "$url#x", url.replace("a.apk", "a%2E.apk"), url.replace("updates", "files"), url.replace("/$sha/", "/x/"),
            url.replace("/a", "/../a"), url.replace("apk", "zip"))
        (listOf("schema" to 2, "edition" to "x", "environment" to "production", "channel" to "stable", "platform" to "ios",
            "architecture" to "arm64-v8a", "packageId" to "x", "build" to 12, "build" to 2_100_000_001L, "minimumBuild" to 14,
            "minimumOs" to 36, "size" to 0, "size" to (1L shl 30) + 1, "expiresAt" to now, "expiresAt" to now + 366 * 86_400 + 1,
            "sha256" to sha.uppercase()) + urls.map { "downloadUrl" to it })
            .forEach { (name, value) -> assertFalse("$name $value", accepts(signed(manifest { put(name, value) }))) }
    }

    @Test
    fun matchesArchitectureAndBucket() {
        // The temp file starts empty. The sibling path with .missing appended is never created, so
        // matches has to return false for an absent file.
        val file = File.createTempFile("update", ".apk")
        val bytes = "12345".toByteArray()
        // The manifest's sha256 is the lowercase hex digest of 12345 and size stays 5. Only 12345
        // matches: 1234 has the wrong length, and 12346 has the right length but a different hash.
        val manifest = JSONObject(manifest { put("sha256", MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }) })
        assertFalse(OnlineUpdater.matches(File(file.path + ".missing"), manifest))
        for (content in listOf("1234", "12346", "12345")) {
            file.writeText(content)
            assertEquals(content == "12345", OnlineUpdater.matches(file, manifest))
        }

        // armeabi-v7a is picked even though x86 comes first and arm64-v8a is also listed. A list
        // of only x86 and mips, or null, gives universal.
        assertEquals("armeabi-v7a", OnlineUpdater.architecture(arrayOf("x86", "armeabi-v7a", "arm64-v8a")))
        assertEquals("universal", OnlineUpdater.architecture(arrayOf("x86", "mips")))
        assertEquals("universal", OnlineUpdater.architecture(null))

        val context: Context = RuntimeEnvironment.getApplication()
        // Opens the preferences file that bucket uses, so the test can plant values under its
        // bucket key.
        val preferences = context.getSharedPreferences("pelrobex-online-update", Context.MODE_PRIVATE)
        val drawn = OnlineUpdater.bucket(context)
        // The first call draws and stores a value in 0..99, and a second call must return that
        // same value.
        assertTrue(drawn in 0..99 && drawn == OnlineUpdater.bucket(context))
        preferences.edit().putInt("bucket", 42).apply()
        assertEquals(42, OnlineUpdater.bucket(context))
        // A stored 100 is out of range, so bucket returns a value in 0..99 and writes it back in
        // place of the 100.
        preferences.edit().putInt("bucket", 100).apply()
        assertTrue(OnlineUpdater.bucket(context) in 0..99 && preferences.getInt("bucket", -1) in 0..99)
    }
}
