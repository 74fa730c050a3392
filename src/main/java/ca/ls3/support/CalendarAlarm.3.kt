package ca.ls3.support

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Calendar sync warning card: its message, the sign-in or settings button, and the remind-later button.
@Composable
private fun SyncCard(c: CalConnection, strong: Boolean, fix: () -> Unit, later: () -> Unit) {
    val p = LocalPalette.current
    val shape = RoundedCornerShape(20.dp)
    // Order matters: shadow precedes clip so the shadow isn't cut off, clip precedes background so
    // the fill follows the rounded shape, and padding comes last so it only insets content. A
    // strong card gets a deeper shadow and a 2dp accent border instead of a 1dp line.
    Column(
        Modifier
            .fillMaxWidth()
            .shadow(if (strong) 24.dp else 16.dp, shape)
            .clip(shape)
            .background(p.card)
            .border(if (strong) 2.dp else 1.dp, if (strong) p.accent else p.line, shape)
            .padding(start = 18.dp, top = 14.dp, end = 12.dp, bottom = 10.dp)
    ) {
        // An 11dp corner on a 22dp-high row is half the height, so the badge has fully round ends.
        Row(
            Modifier
                .height(22.dp)
                .clip(RoundedCornerShape(11.dp))
                .background(p.accentTint)
                .padding(horizontal = 9.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(Modifier.size(6.dp).clip(CircleShape).background(p.accent))
            Text("Calendar not syncing", Modifier.padding(start = 6.dp), color = p.accent,
                fontSize = 12.sp, fontWeight = Wt.bold, maxLines = 1)
        }
        Text(
            syncProblemText(c),
            Modifier.padding(top = 8.dp, end = 6.dp),
            color = p.ink, fontSize = 15.sp, lineHeight = 21.sp
        )
        Row(Modifier.fillMaxWidth().padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            // The weight gives this button all width left after the Later button; clickable
            // follows clip so the ripple stays inside the corners.
            Row(
                Modifier.weight(1f).height(46.dp)
                    .clip(RoundedCornerShape(14.dp)).background(p.fill)
                    .clickable(role = Role.Button, onClick = fix),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Only the exact status "signin" shows the sign-in label; every other status shows
                // Open settings.
                Text(
                    if (c.status == "signin") "Sign in again" else "Open settings",
                    color = p.onFill, fontSize = 15.sp, fontWeight = Wt.bold, maxLines = 1
                )
            }
            // The start padding sits before the clickable, so the 6dp gap isn't tappable. The 44dp
            // minimum height keeps the tap target usable, and the click label gives screen readers
            // a fuller action than "Later".
            Box(
                Modifier.heightIn(min = 44.dp).padding(start = 6.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .clickable(onClickLabel = "Remind me later", role = Role.Button, onClick = later)
                    .padding(horizontal = 12.dp),
                contentAlignment = Alignment.Center
            ) { Text("Later", color = p.muted, fontSize = 13.sp, fontWeight = Wt.semiBold, maxLines = 1) }
        }
    }
}
