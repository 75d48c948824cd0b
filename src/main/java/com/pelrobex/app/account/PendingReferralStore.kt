package com.pelrobex.app.account

import android.content.Context

/** The invite code waiting to be offered after sign-in, kept across process restarts. */
class PendingReferralStore(context: Context) {
    private val preferences = context.getSharedPreferences("pelrobex-pending-referral", Context.MODE_PRIVATE)

    fun load(): String? = normalizeReferralCode(preferences.getString("code", null))

    fun save(code: String) {
        normalizeReferralCode(code)?.let { preferences.edit().putString("code", it).apply() }
    }

    /** Clears the stored code only if it is still the one consumed. */
    fun clear(code: String) {
        if (load() == normalizeReferralCode(code)) clearPending()
    }

    fun clearPending() {
        preferences.edit().remove("code").apply()
    }
}
