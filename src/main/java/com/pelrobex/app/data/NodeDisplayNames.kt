package com.pelrobex.app.data

private val trailingNodeNumber = Regex("""\d+\s*$""")

/** Carries the trailing number of the server's node name over to the localized default name. */
fun localizedNodeDisplayName(localizedDefault: String, serverDisplayName: String): String {
    // For example, server "Tokyo 07" with default "Node 1" gives "Node 07", keeping the leading
    // zero.
    val operatorNumber = trailingNodeNumber.find(serverDisplayName)?.value?.trim().orEmpty()
    if (operatorNumber.isEmpty()) return localizedDefault
    return if (trailingNodeNumber.containsMatchIn(localizedDefault)) {
        // The pattern is anchored at the end, so only the trailing number is replaced.
        localizedDefault.replace(trailingNodeNumber, operatorNumber)
    } else {
        "$localizedDefault $operatorNumber"
    }
}
