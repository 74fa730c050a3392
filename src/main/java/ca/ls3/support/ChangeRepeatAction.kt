package ca.ls3.support

import androidx.compose.runtime.MutableState

/** Applies a new repeat choice through the editor's changeRepeat. */
internal class ChangeRepeatAction(
    private val repeatDay: String,
    private val startDay: String,
    private val repeatState: MutableState<RepeatChoice>,
    private val movedToState: MutableState<String?>,
    private val startState: MutableState<String>,
    private val endState: MutableState<String>,
) : (RepeatChoice) -> Unit {
    /**
     * The new choice goes last, after the captured days and states. Both days are Strings, so
     * swapping them would still compile.
     */
    override fun invoke(v: RepeatChoice) {
        changeRepeat(repeatDay, startDay, repeatState, movedToState, startState, endState, v)
    }
}

/**
 * Takes [v] as the event's repeat. A weekly choice without days repeats on [repeatDay], the start's
 * weekday; one whose days leave out the start moves the event to the next of them after [startDay]
 * and names that day in [movedTo].
 */
internal fun changeRepeat(repeatDay: String, startDay: String, repeat: MutableState<RepeatChoice>,
                          movedTo: MutableState<String?>, start: MutableState<String>, end: MutableState<String>, v: RepeatChoice) {
    val c = if (v.freq == "WEEKLY" && v.days.isEmpty()) v.copy(days = setOf(repeatDay)) else v
    repeat.value = c
    movedTo.value = null
    if (c.freq != "WEEKLY" || repeatDay in c.days || runCatching { epochDay(startDay) }.isFailure) return
    val to = (1..6).map { addDays(startDay, it) }.first { weekdayOf(it) in c.days }
    val n = (epochDay(to) - epochDay(startDay)).toInt()
    fun moved(t: String) = if (t.length >= 10) addDays(t.take(10), n) + t.drop(10) else t
    start.value = moved(start.value); end.value = moved(end.value)
    movedTo.value = to
}
