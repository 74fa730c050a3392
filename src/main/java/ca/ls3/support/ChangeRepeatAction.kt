package ca.ls3.support

import androidx.compose.runtime.MutableState

/** Applies a new repeat choice through the editor's changeRepeat. */
private class ChangeRepeatAction(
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
