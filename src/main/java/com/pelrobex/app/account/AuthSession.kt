/*
 * Holds an access and a refresh token, each paired with an expiry string, plus user and device
 * ids.
 */
package com.pelrobex.app.account

data class AuthSession(
    val accessToken: String,
    val accessExpiresAt: String,
    val refreshToken: String,
    val refreshExpiresAt: String,
    val userId: String,
    val deviceId: String,
    val email: String,
    val referralCode: String
)
