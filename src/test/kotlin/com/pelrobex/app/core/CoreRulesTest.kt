/*
 * Checks NativeCore's profile helpers and TunnelRepository's event history, using the shared
 * LAB_PROFILE and the labProfile editor. compatibleProfile removes tls.trustCertificate from the
 * AnyTLS profile, keeps it for trojan, and returns unparseable text unchanged. validate returns an
 * empty string for a valid profile and a message otherwise. TunnelRepository is a shared object,
 * so every transition here appends to the same history.
 */
package com.pelrobex.app.core

import com.pelrobex.app.data.LAB_PROFILE
import com.pelrobex.app.data.labProfile
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CoreRulesTest {
    @Test
    fun compatibleProfileDropsAnyTlsTrustAndCoreValidates() {
        val anyTls = JSONObject(NativeCore.compatibleProfile(LAB_PROFILE)).getJSONObject("tls")
        assertFalse(anyTls.has("trustCertificate"))
        assertEquals("ab12", anyTls.getString("pinnedPeerCertSha256"))
        val trojan = labProfile { put("transportProtocol", "trojan") }
        assertEquals("PEM", JSONObject(NativeCore.compatibleProfile(trojan)).getJSONObject("tls").getString("trustCertificate"))
        assertEquals("{broken", NativeCore.compatibleProfile("{broken"))

        assertEquals("", NativeCore.validate(LAB_PROFILE))
        assertEquals("tun.mtu out of range", NativeCore.validate(labProfile { getJSONObject("tun").put("mtu", 100) }))
        assertTrue(NativeCore.validate("{broken").isNotEmpty())
    }

    @Test
    fun transitionsRecordCodesAndKeepFiftyEvents() {
        // The recorded code is the message text before its first colon.
        TunnelRepository.transition(TunnelState.Error, "TunnelStartFailed: core said no")
        assertEquals("TunnelStartFailed", TunnelRepository.snapshot.value.history.last().code)
        // A 60-character message is kept whole as the message, but its code is cut to the first 48
        // characters.
        val long = "x".repeat(60)
        TunnelRepository.transition(TunnelState.Blocked, long)
        with(TunnelRepository.snapshot.value) {
            assertEquals(listOf(TunnelState.Blocked, long, "x".repeat(48)), listOf(state, message, history.last().code))
        }
        // After 55 more events the history holds 50, because the oldest are dropped; what remains
        // runs from step 5 to step 54.
        repeat(55) { TunnelRepository.transition(TunnelState.Connecting, "step $it") }
        with(TunnelRepository.snapshot.value.history) {
            assertEquals(50, size)
            assertEquals(listOf("step 5", "step 54"), listOf(first().code, last().code))
        }
    }
}
