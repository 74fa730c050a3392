/*
 * Turns the editor's typed fields into a saved event: SaveEventAction holds the editor's state
 * holders and hands them to save as a no-argument callback. save first normalizes and checks the
 * typed times and repeat end, and writes any problem to the error state. If there is none, it
 * builds a copy of the draft and launches cal.save on the given scope. The busy state is set
 * before launch and cleared in finally, so at most one save from this callback runs at a time.
 */
package ca.ls3.support

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Runs the editor's save with the captured editor state. */
internal class SaveEventAction(
    private val startDay: String,
    private val repeatable: Boolean,
    private val scope: CoroutineScope,
    private val titleState: MutableState<String>,
    private val allDayState: MutableState<Boolean>,
    private val endState: MutableState<String>,
    private val startState: MutableState<String>,
    private val repeatState: MutableState<RepeatChoice>,
    private val repeatDay: String,
    private val errorState: MutableState<String>,
    private val busyState: MutableState<Boolean>,
    private val cal: CalendarState,
    private val draft: EventDraft,
    private val ownReminder: Boolean,
    private val toRemote: Boolean,
    private val one: Boolean,
    private val onDone: () -> Unit,
    private val calendarState: MutableState<Int>,
    private val locationState: MutableState<String>,
    private val notesState: MutableState<String>,
    private val reminderState: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        save(startDay, repeatable, scope, titleState, allDayState, endState, startState, repeatState, repeatDay, errorState, busyState, cal, draft, ownReminder, toRemote, one, onDone, calendarState, locationState, notesState, reminderState)
    }
}

/**
 * Needs exactly minutes precision with two-digit fields, so a time like 2026-10-20T9:00 is
 * rejected.
 */
private val TIMED = Regex("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}")

/**
 * Checks the editor's values and saves them as [draft]'s event, then calls [onDone]. Times are typed
 * as "yyyy-MM-dd HH:mm"; an all-day end is typed as its last day. [one] saves only this occurrence,
 * which carries no rule; without [repeatable] the draft's rule stays. Reminders are the person's own
 * to set only with [ownReminder]; a linked calendar ([toRemote]) reminds by the lead instead.
 */
internal fun save(startDay: String, repeatable: Boolean, scope: CoroutineScope, title: MutableState<String>,
                  allDay: MutableState<Boolean>, end: MutableState<String>, start: MutableState<String>,
                  repeat: MutableState<RepeatChoice>, repeatDay: String, error: MutableState<String>,
                  busy: MutableState<Boolean>, cal: CalendarState, draft: EventDraft, ownReminder: Boolean,
                  toRemote: Boolean, one: Boolean, onDone: () -> Unit, calendar: MutableState<Int>,
                  location: MutableState<String>, notes: MutableState<String>, reminder: MutableState<Int>) {
    // Ignores taps while a save launched here is still running.
    if (busy.value) return
    val ad = allDay.value
    // Returns null for unreadable input; a timed date with no time gets the default hour, e.g.
    // "2026-10-20" with "09:00" becomes "2026-10-20T09:00".
    fun norm(t: String, h: String): String? {
        val v = t.trim().replace(' ', 'T')
        val r = if (ad) v.take(10) else if (v.length == 10) "${v}T$h" else v.take(16)
        return r.takeIf { if (ad) runCatching { java.time.LocalDate.parse(it) }.isSuccess
            else TIMED.matches(it) && runCatching { java.time.LocalDateTime.parse(it) }.isSuccess }
    }
    val s = norm(start.value, "09:00")
    // An all-day end is moved one day on with addDays, so a one-day event still passes the e <= s
    // check.
    val e = norm(end.value, "10:00")?.let { if (ad) addDays(it, 1) else it }
    val r = repeat.value
    error.value = when {
        s == null || e == null -> "Write the times as 2026-10-20 09:00" + if (ad) ", or the day alone." else "."
        // Plain string order works because both values share the same fixed-width ISO layout.
        e <= s -> "The event ends before it starts."
        repeatable && r.freq != "NONE" && r.until != null && r.until < startDay -> "The repeat ends before the event starts."
        else -> ""
    }
    // Repeats the null checks so s and e can be used as non-null below.
    if (s == null || e == null || error.value.isNotEmpty()) return
    // The rule is empty for one occurrence, the draft's own rule for custom or non-repeatable
    // events, and otherwise is rebuilt from the choice.
    val d = draft.copy(calendar = calendar.value, title = title.value.trim(), start = s, end = e, allDay = ad,
        location = location.value.trim(), notes = notes.value.trim(),
        rrule = when { one -> ""; !repeatable || r.custom -> draft.rrule; else -> r.rrule(repeatDay) },
        reminder = when { toRemote -> null; ownReminder -> reminder.value.takeIf { it > 0 }; else -> draft.reminder })
    busy.value = true
    scope.launch {
        try {
            cal.save(d, if (one) "one" else "all")
            onDone()
        } catch (x: AppState.PortalError) {
            // Only portal errors are shown here; busy is reset in finally for any outcome.
            error.value = x.message ?: "Could not save the event."
        } finally { busy.value = false }
    }
}
