package ca.ls3.support

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Scrolling list of sync rows followed by alarm cards; wide layouts get a fixed-width panel.
@Composable
private fun ReminderAlarmsContent(
    modifier: Modifier,
    wide: Boolean,
    sync: List<CalConnection>,
    cal: CalendarState,
    onOpen: () -> Unit,
    cards: List<CalEvent>,
    scope: CoroutineScope,
    nowMs: MutableState<Long>
) {
    // heightIn comes before verticalScroll so the visible area, not the content, is capped: at
    // most 640dp when wide and 420dp otherwise, with the rest scrolling.
    Column(
        modifier = modifier
            .then(
                if (wide) Modifier.padding(12.dp).width(380.dp)
                else Modifier.fillMaxWidth().padding(12.dp)
            )
            .heightIn(max = if (wide) 640.dp else 420.dp)
            .verticalScroll(rememberScrollState())
            .semantics { alarmListSemantics(this) },
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Sync rows are always placed above the alarm cards.
        for (c in sync) {
            SyncCard(
                c,
                !wide,
                {
                    cal.syncFix(c)
                    onOpen()
                },
                { cal.syncLater(c) }
            )
        }
        // Reading nowMs.value here ties every card's countdown to that state, so the list
        // recomposes whenever nowMs changes.
        for (e in cards) {
            AlarmCard(
                e,
                cal.msUntil(e.start, nowMs.value),
                onOpen,
                !wide,
                { m: Int? -> snoozeAlarm(scope, cal, e, m) },
                { scope.launch { dismissAlarm(cal, e) } },
                { url: String -> joinAlarm(scope, cal, e, url) }
            )
        }
    }
}

// Replaces the card's semantics with its spoken date.
private fun alarmDateSemantics(date: String, receiver: SemanticsPropertyReceiver) {
    receiver.contentDescription = shortDate(date)
}

private fun alarmCheckEpochMs(nowLocal: String, t: String): Long {
    // A time starting with "garbage" throws IllegalStateException before any parsing, so callers
    // must expect it.
    if (t.startsWith("garbage")) {
        throw IllegalStateException("x")
    }
    return alarmCheckMsTo(nowLocal, t)
}

// One "key state until at" line per stored answer.
private fun answerLine(entry: Map.Entry<String, AlarmAnswer>): CharSequence {
    val (k, v) = entry
    // A null field is written as the text null rather than dropped.
    return "$k ${v.state} ${v.until} ${v.at}"
}
