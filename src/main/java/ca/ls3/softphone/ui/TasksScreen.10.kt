package ca.ls3.softphone.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun Field(
    value: String,
    onChange: (String) -> Unit,
    placeholder: String,
    c: SoftphoneColors,
    error: String? = null,
    lines: Int = 1,
    focus: FocusRequester? = null,
) {
    Column {
        // One line when lines is 1; otherwise the field starts at lines rows and grows to 6, so
        // lines must stay within 1..6 or minLines would exceed maxLines.
        BasicTextField(
            value = value, onValueChange = onChange, singleLine = lines == 1,
            maxLines = if (lines == 1) 1 else 6, minLines = lines,
            textStyle = TextStyle(color = c.text, fontSize = 15.sp, fontFamily = sans),
            cursorBrush = SolidColor(c.accent),
            modifier = Modifier.fillMaxWidth().then(if (focus != null) Modifier.focusRequester(focus) else Modifier)
                .background(c.inputBackground, RoundedCornerShape(10.dp))
                .border(
                    if (error != null) 2.dp else 1.dp,
                    if (error != null) c.danger else c.borderSoft,
                    RoundedCornerShape(10.dp),
                )
                .padding(horizontal = 14.dp, vertical = 12.dp),
            decorationBox = { inner ->
                if (value.isEmpty()) Text(placeholder, color = c.textDisabled, fontSize = 15.sp, fontFamily = sans)
                inner()
            },
        )
        // Any non-null error, even an empty one, gives the field a 2dp danger border; an empty
        // error just adds a blank line.
        if (error != null) {
            Text(error, color = c.danger, fontSize = 12.sp, fontFamily = sans,
                modifier = Modifier.padding(top = 4.dp, start = 4.dp))
        }
    }
}

/** Compose's `Modifier.clickable` with a null indication, so panel content swallows taps. */
@Composable
private fun Modifier.keepTaps(): Modifier {
    // Remembered so the same source survives recomposition.
    val source = androidx.compose.runtime.remember { androidx.compose.foundation.interaction.MutableInteractionSource() }
    // The no-op onClick consumes the tap, and the null indication means the card shows no ripple.
    return this.clickable(interactionSource = source, indication = null, onClick = {})
}

/** Bottom sheet scaffold: scrim + content. */
@Composable
private fun Sheet(c: SoftphoneColors, onClose: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    Scrim(c, onClose) {
        // keepTaps comes after the clip and border but before the inner padding, so the padded
        // edges of the card also swallow taps.
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
            modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(horizontal = 10.dp).padding(bottom = 20.dp)
                .clip(RoundedCornerShape(20.dp)).background(c.surface).border(1.dp, c.border, RoundedCornerShape(20.dp))
                .keepTaps().padding(horizontal = 18.dp).padding(top = 12.dp, bottom = 20.dp),
            content = content,
        )
    }
}

/** Centered modal dialog scaffold: scrim + card. */
@Composable
private fun Dialog(c: SoftphoneColors, onClose: () -> Unit, first: androidx.compose.ui.focus.FocusRequester? = null, content: @Composable ColumnScope.() -> Unit) {
    Scrim(c, onClose, first) {
        // The card fills the width less 18dp a side but never passes 340dp. On a 400dp screen it
        // is 340dp wide and centred.
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            modifier = Modifier.align(Alignment.Center).fillMaxWidth().padding(horizontal = 18.dp).widthIn(max = 340.dp)
                .clip(RoundedCornerShape(16.dp)).background(c.surface).border(1.dp, c.border, RoundedCornerShape(16.dp))
                .keepTaps().padding(16.dp),
            content = content,
        )
    }
}
