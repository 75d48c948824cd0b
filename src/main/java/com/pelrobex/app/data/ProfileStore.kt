/*
 * Keeps a single profile JSON string in private preferences and returns it either raw or parsed
 * into a LabProfile.
 */
package com.pelrobex.app.data

import android.content.Context

class ProfileStore(context: Context) {
    private val preferences = context.getSharedPreferences("pelrobex_profile", Context.MODE_PRIVATE)

    fun saveProfile(json: String) {
        preferences.edit().putString("profile_json", json).apply()
    }

    fun loadProfileJson(): String? = preferences.getString("profile_json", null)

    /** Names the stored profile after the selected node and returns it parsed, or null without one. */
    fun updateSelectedNode(nodeId: String, displayName: String): LabProfile? {
        val json = loadProfileJson() ?: return null
        // Malformed stored JSON throws here, whereas loadProfile returns null for it.
        saveProfile(org.json.JSONObject(json).put("id", nodeId).put("displayName", displayName).toString())
        return loadProfile()
    }

    fun loadProfile(): LabProfile? {
        val json = preferences.getString("profile_json", null) ?: return null
        // Any parse failure, including an unsupported schema version, becomes null.
        return runCatching { LabProfile.parse(json) }.getOrNull()
    }
}
