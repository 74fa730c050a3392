/*
 * Small shared controls styled from LocalPalette: a text button, a choice pill, a text field with
 * a placeholder and Enter handling, a pane title row with a close button, and a line of small
 * text. Each draws a Text or BasicTextField decorated with modifiers, and holds no state beyond
 * what the caller passes in.
 */
package ca.ls3.support

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** A text button: outlined, or filled when [strong]; [danger] paints it in the warning colour. */
@Composable
internal fun PlainButton(text: String, onClick: () -> Unit, enabled: Boolean = true, strong: Boolean = false, danger: Boolean = false) {
    val p = LocalPalette.current
    val shape = RoundedCornerShape(8.dp)
    // Colour precedence: a disabled button is always faint; otherwise strong and danger gives
    // white, strong alone gives onFill, danger alone gives bad, and anything else gives accent.
    val fg = when { !enabled -> p.faint; strong && danger -> Color.White; strong -> p.onFill; danger -> p.bad; else -> p.accent }
    // Only an enabled strong button is filled. Anything else is transparent with a 1 dp outline,
    // so a disabled strong button looks outlined.
    Text(text, Modifier.clip(shape).background(if (strong && enabled) (if (danger) p.bad else p.fill) else Color.Transparent)
        .then(if (strong && enabled) Modifier else Modifier.border(1.dp, p.line, shape))
        .clickable(enabled = enabled, onClick = onClick).padding(horizontal = 12.dp, vertical = 7.dp),
        color = fg, fontSize = 13.sp, fontWeight = Wt.medium, maxLines = 1)
}

/** A choice chip; [on] marks the chosen one. */
@Composable
internal fun Pill(text: String, on: Boolean, onClick: () -> Unit) {
    val p = LocalPalette.current
    // The end padding comes before clip and background, so it leaves a gap outside the chip rather
    // than inside it.
    Text(text, Modifier.padding(end = 6.dp).clip(RoundedCornerShape(14.dp)).background(if (on) p.accentTint else p.well)
        .clickable(onClick = onClick).padding(horizontal = 10.dp, vertical = 5.dp),
        color = if (on) p.accent else p.muted, fontSize = 12.sp, fontWeight = if (on) Wt.semiBold else null, maxLines = 1)
}

/** A text field with [hint] as placeholder and accessible name; Enter runs [onEnter] (Shift+Enter types a new line). */
@Composable
internal fun PlainField(
    value: String, onChange: (String) -> Unit, hint: String, modifier: Modifier = Modifier,
    secret: Boolean = false, singleLine: Boolean = true, onEnter: (() -> Unit)? = null,
) {
    val p = LocalPalette.current
    val shape = RoundedCornerShape(8.dp)
    BasicTextField(value, onChange,
        modifier.semantics { contentDescription = hint }.clip(shape).background(p.well).border(1.dp, p.line, shape)
            .padding(horizontal = 10.dp, vertical = 8.dp)
            .onPreviewKeyEvent {
                // Preview handling sees Enter before the field does. Returning true swallows it,
                // so a plain Enter never types a newline, while Shift+Enter, or any Enter in a
                // field without onEnter, passes through.
                if (onEnter != null && it.key == Key.Enter && it.type == KeyEventType.KeyDown && !it.isShiftPressed) { onEnter(); true } else false
            },
        singleLine = singleLine, maxLines = if (singleLine) 1 else 6,
        textStyle = TextStyle(color = p.ink, fontSize = 14.sp), cursorBrush = SolidColor(p.accent),
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
        decorationBox = { inner -> Box { if (value.isEmpty()) Text(hint, color = p.faint, fontSize = 14.sp, maxLines = 1); inner() } })
}

/** A pane's title row with a close button. */
@Composable
internal fun PaneHeader(title: String, onClose: () -> Unit) {
    val p = LocalPalette.current
    Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 4.dp, top = 6.dp, bottom = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(title, Modifier.weight(1f), color = p.ink, fontSize = 17.sp, fontWeight = Wt.semiBold)
        IconButton(onClose) { Icon(Icons.Default.Close, "Close", tint = p.muted) }
    }
}

/** A line of small text, in [color] or muted. */
@Composable
internal fun Note(text: String, color: Color? = null, modifier: Modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) =
    Text(text, modifier.fillMaxWidth(), color = color ?: LocalPalette.current.muted, fontSize = 12.sp)
