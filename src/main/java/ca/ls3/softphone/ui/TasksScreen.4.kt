package ca.ls3.softphone.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Centered, muted label with a faint notice-coloured edge drawn behind it.
@Composable
private fun Spot(c: SoftphoneColors, text: String, modifier: Modifier) {
    val edge = c.notice.copy(alpha = 0.35f)
    // drawBehind comes before padding, so the 1dp outline follows the caller's bounds and the text
    // sits 12dp inside it.
    Box(
        modifier
            .drawBehind { drawRect(color = edge, style = Stroke(width = 1.dp.toPx())) }
            .padding(12.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Box centres the text block, while TextAlign.Center also centres each wrapped line within
        // it.
        Text(
            text = text,
            color = c.muted,
            fontSize = 13.sp,
            fontFamily = sans,
            textAlign = TextAlign.Center,
        )
    }
}
