/*
 * Hosts the account sign-in flows and the security settings for MainActivity, which it reaches
 * through LocalContext. Server calls made from here through runAccountAction run in a composable's
 * coroutine scope and report failures by writing an error code into
 * accountRepository.mutableState, where AccountMessage shows it. SignInHost drives a full-screen
 * form whose mode and code-sent steps decide which fields appear. It then holds the new session's
 * access token until any pending invite code is applied or declined. SecuritySection changes the
 * password and the email, and fetches a login QR code that AccountQrImage draws module by module.
 */
package com.pelrobex.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.pelrobex.app.BindReferralCoroutine
import com.pelrobex.app.LoginAction
import com.pelrobex.app.MainActivity
import com.pelrobex.app.R
import com.pelrobex.app.account.AccountQrCode
import com.pelrobex.app.account.AccountUiState
import com.pelrobex.app.account.accountErrorCode
import com.pelrobex.app.register
import com.pelrobex.app.requestPasswordResetCode
import com.pelrobex.app.requestRegistrationCode
import com.pelrobex.app.resetPassword
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Runs an account action; a failure shows as the account state's message (its stable code). */
internal fun MainActivity.runAccountAction(scope: CoroutineScope, block: suspend CoroutineScope.() -> Unit, onSuccess: () -> Unit = {}) {
    // The block is launched rather than run inline, so button handlers return at once. onSuccess
    // runs in the same coroutine, and only after block finishes without throwing.
    scope.launch {
        try {
            block()
            onSuccess()
        } catch (error: CancellationException) {
            // Cancellation is rethrown so that a scope leaving composition ends the job quietly
            // instead of reporting it as an account error.
            throw error
        } catch (error: Throwable) {
            // Any other failure, including one thrown by onSuccess, becomes the state's message as
            // the code that accountErrorCode derives. Nothing else in the state changes.
            accountRepository.mutableState.update { it.copy(message = accountErrorCode(error)) }
        }
    }
}

/** A new password and its confirmation, or the state's message naming what validateNewPassword refused. */
private fun MainActivity.checkedPassword(password: String, confirmation: String): Boolean {
    val result = validateNewPassword(password, confirmation)
    // A refused pair writes "Password" followed by the enum constant's name, so renaming a
    // PasswordValidation constant changes the message key that is shown.
    if (result != PasswordValidation.Valid) accountRepository.mutableState.update { it.copy(message = "Password${result.name}") }
    // True only for Valid, so callers can skip the server request on a local refusal.
    return result == PasswordValidation.Valid
}

/**
 * Login needs only the email and the password. Register and Reset both first send a code, then
 * take the code and a new password.
 */
private enum class SignInMode { Login, Register, Reset }

@Composable
private fun Field(label: Int, value: MutableState<String>, secret: Boolean = false) {
    // The field writes straight into the caller's MutableState, so the caller owns the text and
    // its button handlers read it at click time. When secret is true, the text is masked.
    OutlinedTextField(
        value.value, { value.value = it }, Modifier.fillMaxWidth(), label = { Text(stringResource(label)) },
        visualTransformation = if (secret) PasswordVisualTransformation() else androidx.compose.ui.text.input.VisualTransformation.None,
    )
}

/**
 * The sign-in that the guest account page's sign-in button opens, shown over the screen: log in, register with the
 * emailed code, reset the password, the automatic device account and the QR login. After each
 * sign-in a pending invite code is offered (applied or declined), then onAuthenticated gets the
 * session's access token. A pending code that arrives while signed in is offered the same way.
 */
@Composable
fun SignInHost(
    account: AccountUiState,
    currentReferral: String?,
    show: MutableState<Boolean>,
    onAuthenticated: (String) -> Unit,
    onReferralCodeConsumed: (String) -> Unit,
    onReferralDeclined: () -> Unit,
    onShowRegisterChange: () -> Unit,
) {
    // The cast assumes the host is MainActivity; any other context throws ClassCastException here.
    val activity = LocalContext.current as MainActivity
    val scope = rememberCoroutineScope()
    // The access token of a finished sign-in waits here while an invite code is pending.
    var heldToken by remember { mutableStateOf<String?>(null) }
    var scanning by remember { mutableStateOf(false) }
    // Keeps the latest callback without restarting the effect below when the caller passes a new
    // lambda.
    val authenticated by rememberUpdatedState(onAuthenticated)
    // Reruns whenever the token or the pending referral changes. A token set while a referral is
    // pending waits until currentReferral turns null. The token is then cleared before the
    // callback runs, so it is delivered once.
    LaunchedEffect(heldToken, currentReferral) {
        val token = heldToken
        if (token != null && currentReferral == null) {
            heldToken = null
            authenticated(token)
        }
    }
    // A sign-in made elsewhere closes the form too, so a later sign-out does not reopen it.
    LaunchedEffect(account.signedIn) { if (account.signedIn) show.value = false }
    // Closes the form and reads the stored session. If sessions.load() returns null, no token is
    // held and onAuthenticated is not called.
    val onSignedIn = {
        show.value = false
        heldToken = activity.accountRepository.sessions.load()?.accessToken
    }
    if (scanning) {
        // While the scanner is open it replaces the form. A scanned code logs in, closes the
        // scanner and then runs the same post-sign-in step as the other routes.
        AccountQrScanner(dismiss = { scanning = false }) { code ->
            activity.accountRepository.loginWithQr(code)
            scanning = false
            onSignedIn()
        }
    }
    // The form's fields are remembered inside this branch, so closing the form, scanning or
    // signing in drops them. The next opening then starts empty in Login mode.
    if (show.value && !scanning && !account.signedIn) {
        val mode = remember { mutableStateOf(SignInMode.Login) }
        // Holds the mode whose code was last sent; the code fields appear only when it equals the
        // current mode.
        val codeSent = remember { mutableStateOf<SignInMode?>(null) }
        val email = remember { mutableStateOf("") }
        val password = remember { mutableStateOf("") }
        val confirmation = remember { mutableStateOf("") }
        val code = remember { mutableStateOf("") }
        val referral = remember { mutableStateOf("") }
        // Switching modes forgets the sent code. For example, going from Register with a code
        // already sent to Reset shows Send code again rather than the code fields.
        val switchTo = { next: SignInMode -> mode.value = next; codeSent.value = null; onShowRegisterChange() }
        // The system back gesture closes the form instead of leaving the screen.
        BackHandler { show.value = false }
        Surface(Modifier.fillMaxSize()) {
            Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.sign_in), Modifier.weight(1f), style = MaterialTheme.typography.headlineSmall)
                    TextButton({ show.value = false }) { Text(stringResource(R.string.close)) }
                }
                AccountMessage(account.message, MaterialTheme.colorScheme.error)
                Field(R.string.signin_email, email)
                when {
                    mode.value == SignInMode.Login -> {
                        Field(R.string.signin_password, password, secret = true)
                        // LoginAction receives the email and password as they read at the moment
                        // of the click.
                        Button({ activity.runAccountAction(scope, LoginAction(activity, email.value, password.value), onSignedIn) }, Modifier.fillMaxWidth()) {
                            Text(stringResource(R.string.signin_login))
                        }
                        TextButton({ switchTo(SignInMode.Register) }) { Text(stringResource(R.string.signin_register)) }
                        TextButton({ switchTo(SignInMode.Reset) }) { Text(stringResource(R.string.signin_forgot)) }
                    }
                    // In Register or Reset before a code is sent for this mode, only the send
                    // button shows. Its success records the mode, which reveals the fields below.
                    codeSent.value != mode.value -> {
                        // The mode picks which request sends the code; both take the activity and
                        // the email.
                        val send = if (mode.value == SignInMode.Register) ::requestRegistrationCode else ::requestPasswordResetCode
                        Button({ activity.runAccountAction(scope, { send(activity, email.value) }) { codeSent.value = mode.value } }, Modifier.fillMaxWidth()) {
                            Text(stringResource(R.string.signin_send_code))
                        }
                    }
                    else -> {
                        Field(R.string.signin_code, code)
                        Field(R.string.signin_password, password, secret = true)
                        Field(R.string.signin_confirm, confirmation, secret = true)
                        if (mode.value == SignInMode.Register) Field(R.string.signin_referral, referral)
                        Button({
                            // The password pair is checked locally first. On refusal no request is
                            // made, and the message names the reason.
                            if (activity.checkedPassword(password.value, confirmation.value)) activity.runAccountAction(scope, {
                                if (mode.value == SignInMode.Register) register(activity, code.value, password.value, referral.value)
                                else resetPassword(activity, code.value, password.value)
                            }, onSignedIn)
                        }, Modifier.fillMaxWidth()) {
                            Text(stringResource(if (mode.value == SignInMode.Register) R.string.signin_register else R.string.signin_reset))
                        }
                    }
                }
                if (mode.value != SignInMode.Login) TextButton({ switchTo(SignInMode.Login) }) { Text(stringResource(R.string.signin_login)) }
                // The device account is offered only when the state allows it. It passes whatever
                // the referral field holds, which is empty unless something was typed in Register
                // mode.
                if (account.automaticRegistrationAvailable) OutlinedButton({
                    activity.runAccountAction(scope, { activity.accountRepository.registerAutomatically(referral.value) }, onSignedIn)
                }, Modifier.fillMaxWidth()) { Text(stringResource(R.string.signin_device_account)) }
                OutlinedButton({ scanning = true }, Modifier.fillMaxWidth()) { Text(stringResource(R.string.qr_login)) }
            }
        }
    }
    // The invite dialog appears only while signed in, for a code that arrived either before or
    // after sign-in.
    if (account.signedIn && currentReferral != null) {
        // onDismissRequest does nothing, so the dialog stays until Apply succeeds or Decline is
        // pressed. A failed apply shows its error code in the dialog's own message line.
        AlertDialog(
            onDismissRequest = {},
            title = { Text(stringResource(R.string.signin_invite_title)) },
            text = {
                Column {
                    Text(stringResource(R.string.signin_invite_text, currentReferral))
                    AccountMessage(account.message, MaterialTheme.colorScheme.error)
                }
            },
            confirmButton = {
                TextButton({ activity.runAccountAction(scope, { BindReferralCoroutine(activity, currentReferral)() }) { onReferralCodeConsumed(currentReferral) } }) {
                    // Only a successful bind reports the code as consumed; the caller then clears
                    // currentReferral, which releases any held token.
                    Text(stringResource(R.string.signin_apply))
                }
            },
            dismissButton = { TextButton(onReferralDeclined) { Text(stringResource(R.string.signin_decline)) } },
        )
    }
}

/** The security section: change the password, change the email (code sent, then verified), and one's own login QR. */
@Composable
fun ColumnScope.SecuritySection(account: AccountUiState, actions: AccountFeatureActions) {
    // Same cast as in SignInHost: the section works only inside MainActivity.
    val activity = LocalContext.current as MainActivity
    val scope = rememberCoroutineScope()
    val current = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val confirmation = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    var qr by remember { mutableStateOf<AccountQrCode?>(null) }
    // Shows the email, or the user id when no email is set.
    Text(account.email.ifEmpty { account.userId })
    AccountMessage(account.message, MaterialTheme.colorScheme.primary)
    Field(R.string.security_current_password, current, secret = true)
    Field(R.string.security_new_password, password, secret = true)
    Field(R.string.signin_confirm, confirmation, secret = true)
    // The local check runs first; actions.changePassword is called only for a valid pair and gets
    // the current and the new password.
    Button({ if (activity.checkedPassword(password.value, confirmation.value)) actions.changePassword(current.value, password.value) }, Modifier.fillMaxWidth()) {
        Text(stringResource(R.string.security_change_password))
    }
    Field(R.string.security_new_email, email)
    // The state's challenge id decides the step. Empty means no code has been sent, so the send
    // button shows; once it is set, the code field and the verify button replace it.
    if (account.emailChangeChallengeId.isEmpty()) {
        Button({ actions.requestEmailChange(email.value) }, Modifier.fillMaxWidth()) { Text(stringResource(R.string.signin_send_code)) }
    } else {
        Field(R.string.signin_code, code)
        Button({ actions.verifyEmailChange(code.value) }, Modifier.fillMaxWidth()) { Text(stringResource(R.string.security_verify_email)) }
    }
    // The fetched code is kept in local state, so it stays shown until the section leaves
    // composition. A failure goes to the message instead.
    OutlinedButton({ activity.runAccountAction(scope, { qr = activity.accountRepository.accountQrCode() }) }, Modifier.fillMaxWidth()) {
        Text(stringResource(R.string.security_show_qr))
    }
    qr?.let { shown ->
        Text(stringResource(R.string.qr_account, shown.accountNumber))
        AccountQrImage(shown)
    }
}

/** The code's modules, dark on white, the quiet border included. */
@Composable
fun AccountQrImage(code: AccountQrCode) {
    // Modules are recomputed only when the code object changes, not on every redraw.
    val modules = remember(code) { code.modules() }
    // The white background serves as every light module, so only dark ones are drawn.
    Canvas(Modifier.size(225.dp).background(Color.White)) {
        // Cells are square and share the canvas width evenly, taking the row count as the column
        // count too. For example, a 450 px wide canvas with 25 rows gives 18 px cells, and module
        // (3, 2) is drawn at (54, 36).
        val cell = size.width / modules.size
        modules.forEachIndexed { y, row ->
            row.forEachIndexed { x, dark -> if (dark) drawRect(Color.Black, Offset(x * cell, y * cell), Size(cell, cell)) }
        }
    }
}
