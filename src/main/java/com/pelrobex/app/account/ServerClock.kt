package com.pelrobex.app.account

import android.content.Context
import java.time.Instant

/** The device clock corrected by the offset of the last server Date header. */
class ServerClock(context: Context) {
    private val preferences = context.getSharedPreferences("pelrobex-server-clock", Context.MODE_PRIVATE)

    fun update(serverMillis: Long) {
        preferences.edit().putLong("offset", serverMillis - System.currentTimeMillis()).apply()
    }

    fun now(): Instant = Instant.ofEpochMilli(System.currentTimeMillis() + preferences.getLong("offset", 0))
}
