/*
 * Signs in with a password and the email's device public key, then remembers the key, saves the
 * session, marks it authenticated and refreshes the dashboard.
 */
package com.pelrobex.app.account

internal suspend fun AccountRepository.login(email: String, password: String) {
    // Trims user-entered whitespace before performing a network-bound operation.
    val normalizedEmail = email.trim()
    mutableState.value = mutableState.value.copy(
        email = normalizedEmail,
    )
    val devicePublicKey = sessions.publicKey(normalizedEmail)
    val session = client.passwordLogin(normalizedEmail, password, devicePublicKey)
    sessions.rememberDeviceKey(session, devicePublicKey)
    val generatedPassword = sessions.generatedPassword(session.userId)
    // A stored generated password is forgotten once the user signs in with a different password.
    if (generatedPassword != null && generatedPassword != password) sessions.forgetGeneratedPassword(session.userId)
    saveSession(session)
    markAuthenticated(session)
    refreshDashboard(session)
}
