/*
 * Opens one encrypted response per instance, using a fresh P-256 key pair and a random 32-byte
 * salt made at construction. Call apply to put the public key and salt on the request, then call
 * decrypt once for its response. Decrypt checks the status and scheme, derives an AES-256 key
 * through ECDH and HMAC-SHA256 extract and expand, and opens AES-GCM bound to the request and both
 * keys. All failures surface as IllegalStateException.
 */
package com.pelrobex.app.account

import java.security.InvalidAlgorithmParameterException
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

import okhttp3.Request

import org.json.JSONObject

/**
 * Construction throws if the provider lacks EC key generation or the secp256r1 curve.
 */
internal class ResponseEncryption @Throws(InvalidAlgorithmParameterException::class, NoSuchAlgorithmException::class) constructor() {
    private val pair = KeyPairGenerator.getInstance("EC")
        .apply { initialize(ECGenParameterSpec("secp256r1")) }
        .generateKeyPair()
    /**
     * These bytes are the HKDF salt and, Base64-encoded, the nonce header and an AAD field.
     */
    private val salt = ByteArray(32).also(SecureRandom()::nextBytes)
    private val publicKey = Base64.getEncoder().encodeToString(pair.public.encoded)
    private val nonce = Base64.getEncoder().encodeToString(salt)
    private var consumed = false

    /**
     * Does not touch consumed, so every request built here carries the same key and nonce.
     */
    fun apply(builder: Request.Builder): Request = builder
        .header("X-Pelrobex-Response-Encryption", SCHEME)
        .header("X-Pelrobex-Response-Key", publicKey)
        .header("X-Pelrobex-Response-Nonce", nonce)
        .build()

    @Synchronized
    fun decrypt(
        request: Request,
        status: Int,
        version: String?,
        readEnvelope: () -> String
    ): String {
        // The flag is set before any check, so even a rejected response uses up the instance.
        check(!consumed) { "ControlPlaneEncryptionError" }
        consumed = true
        // For example, status 503 with no version header reports ControlPlaneUnavailable rather
        // than an encryption error.
        if (version == null && status in 502..504) error("ControlPlaneUnavailable")
        // Informational, 204 and 304 responses carry no body to decrypt.
        if (version != SCHEME || status < 200 || status == 204 || status == 304) {
            error("ControlPlaneEncryptionError")
        }
        // The body is read only after the header checks pass.
        val body = readEnvelope()
        return try {
            val envelope = JSONObject(body)
            require(envelope.getString("encryption") == SCHEME)
            val serverPublic = envelope.getString("key")
            require(serverPublic.length <= 128)
            val remoteKey = KeyFactory.getInstance("EC")
                .generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(serverPublic)))
                as ECPublicKey
            val localKey = pair.public as ECPublicKey
            // The server key must use the same curve parameters as the local key.
            val sameCurve = remoteKey.params.run {
                curve == localKey.params.curve && generator == localKey.params.generator &&
                    order == localKey.params.order && cofactor == localKey.params.cofactor
            }
            require(sameCurve)
            val shared = KeyAgreement.getInstance("ECDH").run {
                init(pair.private)
                doPhase(remoteKey, true)
                generateSecret()
            }
            // HKDF-SHA256: extract with the nonce as salt, then a single expand block.
            val prk = Mac.getInstance("HmacSHA256").run {
                init(SecretKeySpec(salt, "HmacSHA256"))
                // The raw ECDH secret is zeroed once extracted.
                doFinal(shared).also { shared.fill(0) }
            }
            val aesKey = Mac.getInstance("HmacSHA256").run {
                init(SecretKeySpec(prk, "HmacSHA256"))
                // The info is the scheme bytes followed by counter byte 1, and one HMAC block
                // gives 32 bytes, an AES-256 key.
                doFinal(SCHEME.toByteArray(Charsets.UTF_8) + byteArrayOf(1)).also { prk.fill(0) }
            }
            val iv = Base64.getDecoder().decode(envelope.getString("iv"))
            val sealed = Base64.getDecoder().decode(envelope.getString("ciphertext"))
            // The IV must be 12 bytes, and the ciphertext must hold at least the 16-byte tag and
            // at most 16 MiB plus the tag.
            require(iv.size == 12 && sealed.size in 16..(16 * 1024 * 1024 + 16))
            // The associated data binds the response to this request and key exchange.
            val target = request.url.encodedPath + (request.url.encodedQuery?.let { "?$it" }.orEmpty())
            // The server must join these same fields in this order with newlines, or the tag check
            // fails.
            val aad = listOf(SCHEME, request.method, target, status.toString(), nonce, publicKey, serverPublic)
                .joinToString("\n").toByteArray(Charsets.UTF_8)
            val plain = Cipher.getInstance("AES/GCM/NoPadding").run {
                init(Cipher.DECRYPT_MODE, SecretKeySpec(aesKey, "AES"), GCMParameterSpec(128, iv))
                updateAAD(aad)
                aesKey.fill(0)
                // A tag mismatch throws here and becomes the wrapped encryption error.
                doFinal(sealed)
            }
            String(plain, Charsets.UTF_8)
        } catch (e: Exception) {
            throw IllegalStateException("ControlPlaneEncryptionError", e)
        }
    }

    private companion object {
        /**
         * The scheme is the request header, must match the response version and envelope, and is
         * the HKDF info and first AAD field.
         */
        const val SCHEME = "p256-hkdf-sha256-aes256gcm-v1"
    }
}
