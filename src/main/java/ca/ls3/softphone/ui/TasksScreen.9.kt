package ca.ls3.softphone.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusGroup
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent

// Full-screen backdrop that closes on Escape and takes focus when shown.
@Composable
private fun Scrim(
    c: SoftphoneColors,
    onClose: () -> Unit,
    first: FocusRequester? = null,
    content: @Composable BoxScope.() -> Unit,
) {
    // Pull focus into the overlay when it opens: onto the caller's control if
    // one is given, otherwise onto the scrim itself.
    val focus = remember { FocusRequester() }
    // Runs once each time the scrim enters composition. requestFocus throws if the requester is
    // not yet attached to a node, and runCatching drops that so opening never crashes.
    LaunchedEffect(Unit) { runCatching { (first ?: focus).requestFocus() } }

    // Remembered so the click source survives recomposition; with indication set to null, backdrop
    // clicks show no ripple.
    val interaction = remember { MutableInteractionSource() }
    Box(
        Modifier
            .fillMaxSize()
            .background(c.inputBackground.copy(alpha = 0.6f))
            .onPreviewKeyEvent { ev ->
                if (ev.key == Key.Escape && ev.type == KeyEventType.KeyDown) {
                    // Returning true consumes Escape in the preview pass, so focused content never
                    // receives it. Only KeyDown closes; the matching KeyUp passes through.
                    onClose(); true
                } else false
            }
            // Scope all D-pad navigation to the content.
            .focusProperties { onExit = { cancelFocusChange() } }
            .focusGroup()
            .focusRequester(focus)
            .focusable() // so the scrim itself can take focus
            .clickable(interactionSource = interaction, indication = null, onClick = onClose),
        content = content,
    )
}
