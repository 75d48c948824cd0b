package com.pelrobex.app.account

import org.json.JSONObject

object ChallengeFlow {
    /**
     * A missing, null, blank or whitespace-only developmentCode field yields null.
     */
    fun developmentCode(response: JSONObject): String? =
        response.optString("developmentCode").takeIf { it.isNotBlank() && !response.isNull("developmentCode") }
}
