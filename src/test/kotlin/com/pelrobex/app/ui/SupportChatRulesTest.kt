/*
 * Plain JUnit checks of supportOrigin, which must reduce an https URL to its scheme, lowercased
 * host and any non-default port, and of supportResourceAllowed, which decides what the support
 * chat page may load from the page and chat origins.
 */
package com.pelrobex.app.ui

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SupportChatRulesTest {
    @Test
    fun originsAndAllowedResources() {
        // Default port 443 is dropped, the host is lowercased, and the path and query are
        // discarded.
        assertEquals("https://chat.vendor.example", supportOrigin("HTTPS://Chat.Vendor.Example:443/path?q=1"))
        assertEquals("https://chat.vendor.example:8443", supportOrigin("https://chat.vendor.example:8443/"))
        // Each of these must give null: http, user info, a fragment, an underscore in the host,
        // port 0, a non-http scheme and unparsable text. The URL also serves as the assertion
        // message.
        listOf("http://chat.vendor.example", "https://user@chat.vendor.example", "https://chat.vendor.example/#x",
            "https://bad_host.example", "https://chat.vendor.example:0", "data:text/html,x", "not a url").forEach { assertNull(it, supportOrigin(it)) }

        val page = "https://api.vendor.example"
        val chat = "https://chat.vendor.example"
        assertTrue(supportResourceAllowed("https://chat.vendor.example/widget.js", page, chat))
        assertTrue(supportResourceAllowed("https://api.vendor.example/support/chat", page, chat))
        // WebSockets are allowed only to the chat origin; the same path on the page origin is
        // refused.
        assertTrue(supportResourceAllowed("wss://chat.vendor.example/cable", page, chat))
        assertFalse(supportResourceAllowed("wss://api.vendor.example/cable", page, chat))
        assertFalse(supportResourceAllowed("http://chat.vendor.example/widget.js", page, chat))
        assertFalse(supportResourceAllowed("https://elsewhere.example/", page, chat))
    }
}
