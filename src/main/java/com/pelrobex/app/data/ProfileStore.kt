package com.pelrobex.app.data

import android.content.Context

class ProfileStore(context: Context) {
    private val preferences = context.getSharedPreferences("pelrobex_profile", Context.MODE_PRIVATE)

    fun saveProfile(json: String) {
        // The JSON is stored unvalidated, and apply writes asynchronously.
        preferences.edit().putString("profile_json", json).apply()
    }

    fun loadProfile(): LabProfile? {
        val json = preferences.getString("profile_json", null) ?: return null
        // Unparseable or unsupported JSON returns null but stays stored.
        return runCatching { LabProfile.parse(json) }.getOrNull()
    }
}
