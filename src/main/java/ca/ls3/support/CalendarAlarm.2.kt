package ca.ls3.support

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

// Shows the calendar's alarms and sync warnings under the app theme and keeps the current time
// updated every second. Draws nothing when there are neither alarms nor sync warnings.
@Composable
fun ReminderAlarms(
    state: AppState,
    wide: Boolean,
    onOpen: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    val cal = state.calendar
    val cards = cal.alarms
    val sync = cal.syncWarnings
    // Returning before the clock is set up means no per-second timer runs while there are neither
    // alarms nor sync warnings.
    if (cards.isEmpty() && sync.isEmpty()) return
    var nowMs by remember { mutableStateOf(Platform.now()) }
    // Keyed on Unit, so the loop starts once when this content enters composition and is cancelled
    // when it leaves.
    LaunchedEffect(Unit) {
        while (true) {
            nowMs = Platform.now()
            // Each tick updates nowMs, which recomposes every AlarmCard with the new time.
            delay(1000)
        }
    }
    // One scope is shared by all cards, and its work is cancelled when this composable leaves
    // composition.
    val scope = rememberCoroutineScope()
    LS3Theme(state.theme) {
        Column(
            verticalArrangement = Arrangement.spacedBy(6.dp),
            modifier = modifier,
        ) {
            for (s in sync) {
                val e = LocalErgonomics.current
                val c = LocalColors.current
                val f = LocalFonts.current
                // Clipping comes before the background so the fill is rounded, and clickable comes
                // before padding so the padded area is tappable. Only warnings with a feedSourceId
                // respond to taps.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(e.radius))
                        .background(c.surface)
                        .border(1.dp, c.warn.copy(alpha = 0.55f), RoundedCornerShape(e.radius))
                        .then(
                            if (s.feedSourceId != null) Modifier.clickable { onOpen() } else Modifier,
                        )
                        .padding(horizontal = 14.dp, vertical = 10.dp)
                        .padding(end = 30.dp),
                ) {
                    Icon(
                        Icons.Filled.Warning,
                        contentDescription = null,
                        tint = c.warn,
                        modifier = Modifier.size(14.dp),
                    )
                    Text(
                        s.label,
                        color = c.ink,
                        fontFamily = f.ui,
                        fontSize = 13.sp,
                        lineHeight = 17.sp,
                        maxLines = 2,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
            for (a in cards) {
                AlarmCard(onOpen, a, scope, wide, nowMs)
            }
        }
    }
}
