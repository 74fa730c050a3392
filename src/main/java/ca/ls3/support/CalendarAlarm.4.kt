package ca.ls3.support

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

/** One reminder card: date block, time pill, title, join button and
 *  snooze / dismiss actions. */
@Composable
private fun AlarmCard(e: CalEvent, toStart: Long,
    onOpen: () -> Unit, strong: Boolean = false,
    snooze: (Int?) -> Unit, dismiss: () -> Unit,
    join: (String) -> Unit) {
    val p = LocalPalette.current
    val shape = RoundedCornerShape(20.dp)
    val meet = meetingUrl(e.location, e.notes)
    // The date fields below assume start begins with a yyyy-MM-dd layout: year at 0–4, month at
    // 5–7, day at 8–10. A shorter or differently shaped value makes substring or toInt throw
    // during composition.
    val ds = e.start.take(10)
    // Shadow comes before clip and background, so it is drawn outside the clipped card rather than
    // cut off by it.
    Column(Modifier.fillMaxWidth()
        // Strong cards get a deeper shadow and an accent border.
        .shadow(elevation = if (strong) 24.dp else 16.dp, shape = shape)
        .clip(shape).background(p.card).border(
            if (strong) 2.dp else 1.dp,
            if (strong) p.accent else p.line, shape)
        .padding(start = 18.dp, top = 12.dp, end = 12.dp, bottom = 10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Date block — accent tile, big day number
            Column(Modifier.padding(top = 6.dp).size(width = 44.dp, height = 48.dp)
                .clip(RoundedCornerShape(12.dp)).background(p.accentTint)
                // Read the block as month and day rather than a bare digit.
                .clearAndSetSemantics {
                    // Day 1 is used only to build a valid LocalDate, since only the month name is
                    // formatted. Locale.US keeps the spoken month in English, matching the English
                    // labels elsewhere on the card.
                    val mo = ds.substring(0, 4).toInt()
                        .let { java.time.LocalDate.of(it,
                            ds.substring(5, 7).toInt(), 1)
                            .format(java.time.format.DateTimeFormatter
                                .ofPattern("MMMM", Locale.US)) }
                    // The day goes through toInt, so a zero-padded "07" is read as "7".
                    contentDescription = "$mo, ${ds.substring(8, 10).toInt()}" },
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally) {
                // Locale.ROOT keeps the upper-casing independent of the device locale.
                Text(shortDate(ds).take(3).uppercase(Locale.ROOT),
                    color = p.accent, fontSize = 10.sp, fontWeight = Wt.bold,
                    letterSpacing = .6.sp, lineHeight = 12.sp)
                // Parsing and printing drops the leading zero, so "07" shows as "7" under the
                // month.
                Text(ds.substring(8, 10).toInt().toString(), color = p.accent,
                    fontSize = 20.sp, fontWeight = Wt.bold, lineHeight = 22.sp)
            }
            // Context column — fixed 22dp time band and the span line;
            // the weight pushes the dismiss button to the right.
            Column(Modifier.weight(1f).padding(start = 12.dp, top = 6.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Time band — an accent pill with a dot and the alarm time.
                Row(Modifier.height(22.dp).clip(RoundedCornerShape(11.dp))
                    .background(p.accentTint)
                    .padding(horizontal = 9.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(6.dp).clip(CircleShape).background(p.accent))
                    Text(alarmWhen(toStart),
                        modifier = Modifier.padding(start = 6.dp),
                        color = p.accent,
                        fontSize = 12.sp, fontWeight = Wt.bold, maxLines = 1)
                }
                // A blank calendar name falls back to the owner name. When both are blank, nothing
                // is appended, so the line never ends in a dangling " · ".
                Text(alarmSpan(e) + (e.calendarName.ifBlank { e.ownerName }
                    .let { if (it.isBlank()) "" else " · $it" }),
                    color = p.muted, fontSize = 13.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // Dismiss is a 44dp tap target in the card's corner; the
            // visible control inside it is smaller and centred.
            Box(Modifier.align(Alignment.Top).size(44.dp).clip(CircleShape)
                .clickable(role = Role.Button, onClick = dismiss,
                    onClickLabel = "Dismiss reminder"),
                contentAlignment = Alignment.Center) {
                // Only the outer 44dp box is clickable; this 36dp circle is the drawn control.
                Box(Modifier.size(36.dp).clip(CircleShape).background(p.select),
                    contentAlignment = Alignment.Center) {
                    Icon(Icons.Filled.Close, contentDescription = "Dismiss reminder",
                        tint = p.muted, modifier = Modifier.size(18.dp))
                }
            }
        }
        // Title — up to two lines; tapping it opens the calendar.
        Text(e.title.ifBlank { "(No title)" },
            modifier = Modifier.padding(top = 6.dp, end = 6.dp)
                .clickable(role = Role.Button, onClick = onOpen,
                    onClickLabel = "Open calendar")
                .heightIn(min = 44.dp)
                .wrapContentHeight(Alignment.CenterVertically),
            color = p.ink, fontSize = 18.sp, fontWeight = Wt.bold,
            lineHeight = 24.sp, overflow = TextOverflow.Ellipsis, maxLines = 2)
        // Join button, shown when a meeting link is found in the
        // location or notes.
        if (meet != null) {
            // Clip precedes clickable so the press ripple follows the rounded corners. meet is
            // non-null here and is passed as-is to join.
            Row(Modifier.padding(top = 6.dp, end = 6.dp).fillMaxWidth().height(46.dp)
                .clip(RoundedCornerShape(14.dp)).background(p.fill)
                .clickable(role = Role.Button,
                    onClickLabel = "Join ${e.title}") { join(meet) },
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically) {
                // The icon has no description because the "Join meeting" text and the click label
                // already name the action.
                Icon(ChatIcons.camera, contentDescription = null,
                    tint = p.onFill, modifier = Modifier.size(18.dp))
                Text("Join meeting", modifier = Modifier.padding(start = 8.dp),
                    color = p.onFill, fontSize = 15.sp, fontWeight = Wt.bold,
                    maxLines = 1)
            }
        }
        // Snooze row — fixed snooze steps, then a text Dismiss action.
        Row(Modifier.fillMaxWidth().padding(top = 6.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Text("Snooze", color = p.muted, fontSize = 13.sp,
                modifier = Modifier.padding(end = 4.dp), maxLines = 1)
            // null stands for "at start" and is passed through to snooze unchanged; 5 and 10 are
            // minute counts.
            listOf(5, 10, null).forEach { m ->
                // "At start" needs a future start time; past it the chip
                // reads inactive and ignores taps.
                val enabled = m != null || toStart > 0L
                val chipShape = RoundedCornerShape(17.dp)
                // The outer 44dp box is the tap target and the inner 34dp box is the visible chip.
                // Both use the same shape so the ripple matches the chip.
                Box(Modifier.height(44.dp).padding(horizontal = 2.dp)
                    .clip(chipShape)
                    .clickable(enabled = enabled, role = Role.Button,
                        onClickLabel = when (m) { null -> "Snooze until it starts"
                            else -> "Snooze $m minutes" },
                        onClick = { snooze(m) }),
                    contentAlignment = Alignment.Center) {
                    Box(Modifier.height(34.dp).clip(chipShape)
                        .background(p.select).padding(horizontal = 11.dp),
                        contentAlignment = Alignment.Center) {
                        Text(when (m) {
                                null -> "At start"; else -> "$m min" },
                            color = if (enabled) p.ink else p.faint,
                            fontSize = 13.sp, fontWeight = Wt.semiBold,
                            maxLines = 1)
                    }
                }
            }
            // The weighted spacer pushes the text Dismiss action to the row's right end, whatever
            // the chip widths.
            Spacer(Modifier.weight(1f))
            // Text Dismiss action with a 44dp minimum tap height.
            Box(Modifier.heightIn(min = 44.dp)
                .clip(RoundedCornerShape(10.dp))
                .clickable(role = Role.Button, onClick = dismiss,
                    onClickLabel = "Dismiss")
                .padding(horizontal = 10.dp),
                contentAlignment = Alignment.Center) {
                Text("Dismiss", color = p.muted, fontSize = 13.sp,
                    fontWeight = Wt.semiBold, maxLines = 1)
            }
        }
    }
}
