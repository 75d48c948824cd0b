/*
 * Keeps a caller-supplied function that takes a socket and returns a Boolean.
 */
package com.pelrobex.app.service

import java.net.Socket

internal class NodeTlsProbe(private val protect: (Socket) -> Boolean) {
    companion object
}
