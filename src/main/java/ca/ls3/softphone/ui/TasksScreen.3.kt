package ca.ls3.softphone.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Round avatar with the speaker's initials, tinted by a colour picked from the name's hash.
@Composable
private fun Face(c: SoftphoneColors, name: String, size: Int, modifier: Modifier = Modifier) {
    // floorMod keeps the index in range even when hashCode is negative; an empty speakers list
    // throws. The same name always maps to the same tone.
    val tone = c.speakers[Math.floorMod(name.hashCode(), c.speakers.size)]
    // Surface is painted first so the 22% tint blends over an opaque base, not over whatever lies
    // behind.
    Box(
        modifier.size(size.dp).clip(CircleShape).background(c.surface).background(tone.copy(alpha = 0.22f)),
        contentAlignment = Alignment.Center,
    ) {
        // Integer third of the avatar size, so 48 gives 16sp.
        Text(initials(name), color = tone, fontSize = (size / 3).sp, fontWeight = FontWeight.Bold, fontFamily = sans, maxLines = 1)
    }
}
