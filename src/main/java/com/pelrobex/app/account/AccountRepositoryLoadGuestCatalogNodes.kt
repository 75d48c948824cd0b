package com.pelrobex.app.account

/** Reads the AnyTLS nodes for the guest catalog. */
@Suppress("TooGenericExceptionCaught") // Any failure degrades to an empty node list.
internal fun AccountRepository.loadGuestCatalogNodes(): List<NodeView> =
    runCatching { requireNotNull(anyTLSClient).anyTLSNodes() }.getOrDefault(emptyList())
