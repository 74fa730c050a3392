package ca.ls3.support

import kotlinx.coroutines.flow.FlowCollector

/** Pushes each emitted form into [cal]. */
private class EditorFormCollector(
    private val cal: CalendarState,
) : FlowCollector<EditorForm?> {
    /**
     * A null is passed through too, so it clears the form.
     */
    override suspend fun emit(v: EditorForm?) {
        cal.form = v
    }
}
