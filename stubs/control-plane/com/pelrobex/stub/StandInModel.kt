// Part of the control-plane stand-in (see ControlPlaneStandIn.kt): the records it keeps in memory,
// its catalog, and the signing and verification it does for real (device-account signatures,
// ShadowTLS credentials, the signed update manifest). It grants no paid entitlement by itself.
package com.pelrobex.stub

import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.time.Instant
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.json.JSONObject

class Plan(val id: String, val displayName: String, val quotaBytes: Long?, val durationMonths: Int, val priceFen: Long, val originalPriceFen: Long)
class Node(val id: String, val displayName: String, val regionCode: String, val city: String, val status: String, val loadPercent: Int, val recommended: Boolean) {
    val address get() = "$id.nodes.control.example"
}

class User(val id: String, var email: String, var password: String, val referralCode: String, val createdAt: Instant) {
    var invitedBy: String? = null
    var planId: String? = null
    var startsAt: Instant? = null
    var endsAt: Instant? = null
    var deletionRequestedAt: Instant? = null
    val credential = token()
    val rewards = mutableListOf<Reward>()
}
class Reward(val id: String, val quotaBytes: Long, val usedBytes: Long, val expiresAt: Instant)
/** A record that belongs to one user. */
interface Owned { val userId: String }
class Device(val id: String, override val userId: String, var name: String, val platform: String, val publicKey: String, val createdAt: Instant) : Owned
class Session(val id: String, override val userId: String, val deviceId: String) : Owned {
    var accessToken = ""; var accessExpiresAt: Instant = Instant.EPOCH
    var refreshToken = ""; var refreshExpiresAt: Instant = Instant.EPOCH
}
class Challenge(val id: String, val kind: String, val subject: String, val userId: String?, val code: String, val expiresAt: Instant)
class Order(val id: String, override val userId: String, val planId: String, val priceFen: Long, val couponCode: String, val idempotencyKey: String, var status: String, val createdAt: Instant) : Owned
class Ticket(val id: String, override val userId: String, val subject: String, val category: String, val body: String, val attachmentJson: String, var status: String, var updatedAt: Instant) : Owned
class Refund(val id: String, override val userId: String, val orderId: String, val requestedFen: Long, val reason: String, val detail: String, val status: String, val createdAt: Instant) : Owned
class Notification(val id: String, override val userId: String, val kind: String, val title: String, val body: String, val action: String, val createdAt: Instant, var readAt: Instant? = null) : Owned

class ApiError(val status: Int, val code: String) : RuntimeException(code)
fun fail(status: Int, code: String): Nothing = throw ApiError(status, code)

private val random = SecureRandom()
fun randomBytes(size: Int) = ByteArray(size).also(random::nextBytes)
fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }
fun newId(prefix: String) = prefix + "_" + hex(randomBytes(8))
fun verificationCode() = "%06d".format(random.nextInt(1_000_000))
fun token(): String = Base64.getUrlEncoder().withoutPadding().encodeToString(randomBytes(32))
fun sha256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)

/** The same derivation as CredentialStore.shadowTLSCredential, which the client checks the bootstrap against. */
fun shadowTLSCredential(nodeId: String, credential: String): String {
    val salt = Mac.getInstance("HmacSHA256").run { init(SecretKeySpec(nodeId.toByteArray(), "HmacSHA256")); doFinal(credential.toByteArray()) }
    val derived = Mac.getInstance("HmacSHA256").run { init(SecretKeySpec(salt, "HmacSHA256")); doFinal("Pelrobex.SS.ShadowTLS.v3".toByteArray() + byteArrayOf(1)) }
    return Base64.getUrlEncoder().withoutPadding().encodeToString(derived)
}

private val p256 = AlgorithmParameters.getInstance("EC").apply { init(ECGenParameterSpec("secp256r1")) }.getParameterSpec(ECParameterSpec::class.java)

/** Base64 (standard) X.509 SubjectPublicKeyInfo of an EC P-256 key, or null. */
fun deviceKey(encoded: String): ECPublicKey? = runCatching {
    val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(encoded))) as ECPublicKey
    key.takeIf { it.params.order == p256.order && it.params.curve == p256.curve }
}.getOrNull()

/** signature: Base64 (standard) DER SHA256withECDSA over the UTF-8 message. */
fun deviceSignatureValid(publicKey: String, signature: String, message: String): Boolean = runCatching {
    Signature.getInstance("SHA256withECDSA").run {
        initVerify(deviceKey(publicKey) ?: return false)
        update(message.toByteArray(Charsets.UTF_8))
        verify(Base64.getDecoder().decode(signature))
    }
}.getOrDefault(false)

/**
 * The release the update feed offers: a manifest in the form OnlineUpdater.verify accepts, signed
 * with Ed25519 over its exact UTF-8 bytes. publicKey (Base64 of the raw 32-byte key) is what the
 * app's verification key must be set to. The APK bytes are served at path on the stand-in; the
 * manifest's downloadUrl names the same path under downloadOrigin, since verify accepts only https
 * on its mirror hosts.
 */
class StandInRelease(seed: ByteArray, val apk: ByteArray, downloadOrigin: String) {
    private val key = Ed25519PrivateKeyParameters(seed, 0)
    val publicKey: String = Base64.getEncoder().encodeToString(key.generatePublicKey().encoded)
    val build = 13L
    val version = "1.0.13"
    val sha256: String = hex(sha256(apk))
    val path = "/updates/$sha256/pelrobex-$version.apk"
    val manifest: String = JSONObject()
        .put("schema", 1).put("edition", "anytls").put("environment", "sandbox").put("channel", "beta")
        .put("platform", "android").put("architecture", "universal").put("packageId", "com.pelrobex.app.anytls.sandbox")
        .put("version", version).put("build", build).put("minimumSupportedVersion", "1.0.0").put("minimumBuild", 1)
        .put("minimumOs", 26).put("notes", "Stand-in release $version.").put("size", apk.size.toLong()).put("sha256", sha256)
        .put("expiresAt", Instant.now().epochSecond + 30L * 86400).put("downloadUrl", downloadOrigin.trimEnd('/') + path)
        .toString()
    val signature: String = Ed25519Signer().run {
        init(true, key)
        manifest.toByteArray(Charsets.UTF_8).let { update(it, 0, it.size) }
        Base64.getEncoder().encodeToString(generateSignature())
    }
    fun feed(): JSONObject = JSONObject(manifest).let {
        JSONObject().put("version", version).put("minimumSupportedVersion", it.getString("minimumSupportedVersion"))
            .put("notes", it.getString("notes")).put("downloadUrl", it.getString("downloadUrl"))
            .put("manifest", manifest).put("signature", signature)
    }
}
