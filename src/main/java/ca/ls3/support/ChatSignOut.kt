/*
 * Shows the account part of settings according to state.phase. A signed-in user sees their name
 * and id and a two-step sign-out kept in a local ask flag. A signed-out user gets SignIn, which
 * has three modes. A pending e-mail step asks for the mailed code. The link mode takes a connect
 * link or code through openLink. Otherwise an e-mail and password form calls portalSignIn. Link
 * and code errors come from state.connectError, and password errors from the form's own error.
 */
package ca.ls3.support

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/** The account part of the host's settings: sign out when signed in, the sign-in form when not. */
@Composable
fun ChatSignOut(state: AppState) = LS3Theme(state.theme) {
    val p = LocalPalette.current
    // ask goes true on the first button and back to false on either confirm button.
    var ask by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        when (state.phase) {
            Phase.Loading -> Text("Loading…", color = p.muted)
            Phase.SignedOut -> SignIn(state, Modifier)
            Phase.SignedIn -> {
                // A blank userName falls back to the userId.
                Text("Signed in as ${state.userName.ifBlank { state.userId }}", color = p.ink, fontSize = 15.sp)
                Text(state.userId, color = p.muted, fontSize = 12.sp)
                // signingOut is checked first, so the confirm prompt is replaced by "Signing out…"
                // even while ask is still true.
                when {
                    state.signingOut -> Text("Signing out…", color = p.muted)
                    ask -> {
                        Text("Sign out and remove this account's chats from this device?", color = p.ink, fontSize = 14.sp)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // ask is cleared before signOut runs, so the prompt does not return if
                            // the phase comes back to SignedIn.
                            PlainButton("Sign out", { ask = false; state.signOut() }, strong = true, danger = true)
                            PlainButton("Cancel", { ask = false })
                        }
                    }
                    else -> PlainButton("Sign out of support chat", { ask = true })
                }
            }
        }
    }
}

/** Sign-in with e-mail and password, or activation with a connect link or code and the e-mailed code. */
@Composable
internal fun SignIn(state: AppState, modifier: Modifier) {
    val p = LocalPalette.current
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // The link field starts from state.connectInput only when first composed; later changes to
    // connectInput do not reach it.
    var link by remember { mutableStateOf(state.connectInput) }
    var code by remember { mutableStateOf("") }
    var withLink by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // A non-null emailStep takes priority over both the link mode and the password form.
    val step = state.emailStep
    val full = Modifier.fillMaxWidth()
    Column(modifier.widthIn(max = 380.dp).padding(24.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Sign in to support chat", color = p.ink, fontSize = 20.sp, fontWeight = Wt.semiBold)
        if (state.deactivated) Text("$DEACTIVATED_START. Ask your administrator to turn it back on.", color = p.bad, fontSize = 13.sp)
        when {
            step != null -> {
                Text("We sent a code to ${step.email}. It works for ${step.minutes} minutes.", color = p.muted, fontSize = 13.sp)
                PlainField(code, { code = it }, "Code from the e-mail", full, onEnter = { state.confirmEmailCode(code) })
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    PlainButton("Confirm", { state.confirmEmailCode(code) }, code.isNotBlank(), strong = true)
                    // A new code is sent by reopening state.connectInput, not the local link
                    // field.
                    PlainButton("Send a new code", { state.openLink(state.connectInput) })
                }
            }
            withLink -> {
                PlainField(link, { link = it }, "Connect link or code", full, onEnter = { state.openLink(link) })
                PlainButton("Connect", { state.openLink(link) }, link.isNotBlank(), strong = true)
            }
            else -> {
                // go sets busy and clears the old error, then stores portalSignIn's returned
                // message, where null means none, and clears busy; the final Unit makes the lambda
                // return Unit rather than the launched Job.
                val go = {
                    busy = true; error = null
                    state.scope.launch { error = state.portalSignIn(email.trim(), password); busy = false }
                    Unit
                }
                PlainField(email, { email = it }, "E-mail", full)
                PlainField(password, { password = it }, "Password", full, secret = true, onEnter = go)
                // The password is not trimmed, so a password of spaces still enables the button,
                // while the e-mail must have non-blank text.
                PlainButton(if (busy) "Signing in…" else "Sign in", go, !busy && email.isNotBlank() && password.isNotEmpty(), strong = true)
            }
        }
        (if (withLink || step != null) state.connectError else error)?.let { Text(it, color = p.bad, fontSize = 13.sp) }
        // The mode switch is hidden during the code step, so that step can only end through the
        // state.
        if (step == null) PlainButton(if (withLink) "Sign in with e-mail instead" else "Use a connect link or code", { withLink = !withLink })
    }
}
