package ca.ls3.softphone.ui

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.indication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ca.ls3.softphone.core.epochDay
import ca.ls3.softphone.core.localDateOf

object TasksScreenKt {
  @Composable
  private fun Button(
    text: String,
    background: Color,
    foreground: Color,
    enabled: Boolean = true,
    onClick: () -> Unit
  ) {
    // A corner radius of 22dp is half the 44dp minimum height, so at that height the button is a
    // full pill. The 0.5 alpha comes after background in the chain, so it dims the label but not
    // the fill. Clicks are off while disabled.
    Box(
      modifier = Modifier
        .heightIn(min = 44.dp)
        .clip(shape = RoundedCornerShape(size = 22.dp))
        .background(color = background)
        .alpha(alpha = if (enabled) 1f else 0.5f)
        .clickable(enabled = enabled, onClick = onClick)
        .padding(horizontal = 18.dp),
      contentAlignment = Alignment.Center
    ) {
      Text(
        text = text, color = foreground, fontSize = 14.sp,
        fontWeight = FontWeight.Bold, fontFamily = sans, maxLines = 1
      )
    }
  }

  @Composable
  private fun Choice(c: SoftphoneColors, text: String, on: Boolean, onClick: () -> Unit) {
    // The outer selectable draws no indication; the shared interaction source
    // drives the indication on the clipped chip instead, so the touch feedback
    // follows the chip's rounded shape.
    val press = remember { MutableInteractionSource() }
    // The 44dp minimum height gives a touch target taller than the padded chip drawn inside it.
    Box(
      modifier = Modifier
        .heightIn(min = 44.dp)
        .selectable(
          selected = on, interactionSource = press, indication = null,
          role = Role.RadioButton, onClick = onClick,
        ),
      contentAlignment = Alignment.Center
    ) {
      // Clipping comes before the indication so the press feedback stays inside the rounded chip.
      Text(
        text = text,
        modifier = Modifier
          .clip(RoundedCornerShape(15.dp))
          .indication(press, LocalIndication.current)
          .background(
            if (on) c.chipBackground else c.surface,
            RoundedCornerShape(15.dp)
          )
          .border(
            1.dp, if (on) c.chipBorder else c.border,
            RoundedCornerShape(15.dp)
          )
          .padding(horizontal = 12.dp, vertical = 6.dp),
        color = if (on) c.accent else c.text,
        fontSize = 13.sp,
        fontWeight = if (on) FontWeight.SemiBold else FontWeight.Normal,
        fontFamily = sans,
        maxLines = 1
      )
    }
  }

  /**
   * Converts the shifted day count to milliseconds at 86,400,000 per day, so day 0 plus 1 passes
   * 86,400,000. A negative days value moves the date backward.
   */
  private fun plusDays(date: String, days: Int): String =
    localDateOf((epochDay(date) + days) * 86_400_000L)
}
