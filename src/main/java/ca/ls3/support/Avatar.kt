/*
 * Draws the small pictures beside people and companies. Avatar shows a person's initials in a
 * tinted circle, or the team's "LS3" tile with colours swapped for the dark palette. CompanyTile
 * shows a company's cached logo and falls back to its initials on the company colour when there
 * are no bytes or they fail to decode.
 */
package ca.ls3.support

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp

/** A person's initials in a circle; the support team shows as a dark "LS3" tile. */
@Composable
fun Avatar(name: String, team: Boolean, size: Dp) {
    val p = LocalPalette.current
    // The team tile is white on a dark palette and ink on a light one, and its text takes the
    // opposite colour.
    val fill = if (team) { if (p.dark) Color.White else p.ink } else p.accentTint
    Box(Modifier.size(size).clip(if (team) RoundedCornerShape(size * 0.28f) else CircleShape).background(fill), contentAlignment = Alignment.Center) {
        // Text size follows the tile size: for 40dp the team label is 11.2sp and the initials are
        // 15.2sp.
        Text(if (team) "LS3" else initials(name), color = if (team) (if (p.dark) p.ground else Color.White) else p.accent,
            fontSize = (size.value * if (team) 0.28f else 0.38f).sp, fontWeight = Wt.bold, maxLines = 1)
    }
}

/** A company's logo, or its initials on its colour while there is no logo. */
@Composable
fun CompanyTile(state: AppState, co: Company, size: Dp) {
    // Only logo bytes that are already cached and not empty count as a logo.
    val logo = co.logoMxc?.let { state.logos[it] }?.takeIf { it.isNotEmpty() }
    // Decodes again only when the bytes change; a failed decode shows the initials tile instead.
    val img = remember(logo) { logo?.let { runCatching { Platform.decodeImage(it) }.getOrNull() } }
    val shape = RoundedCornerShape(size * 0.25f)
    if (img != null) Image(img, co.name, Modifier.size(size).clip(shape), contentScale = ContentScale.Crop)
    else Box(Modifier.size(size).clip(shape).background(hexColor(co.color)), contentAlignment = Alignment.Center) {
        Text(initials(co.name), color = Color(0xFF1B1F24), fontSize = (size.value * 0.36f).sp, fontWeight = Wt.bold, maxLines = 1)
    }
}
