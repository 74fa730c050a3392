package ca.ls3.support

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Runs the editor's save with the captured editor state. */
private class SaveEventAction(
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
    /**
     * The MutableState fields are read when the save runs, not when this action is built, while
     * the plain values stay as captured. Many arguments share a type, so a swapped pair here would
     * still compile.
     */
    override fun invoke() {
        save(startDay, repeatable, scope, titleState, allDayState, endState, startState, repeatState, repeatDay, errorState, busyState, cal, draft, ownReminder, toRemote, one, onDone, calendarState, locationState, notesState, reminderState)
    }
}
