package ca.ls3.support

/** The values entered in the event editor, together with the draft being edited. */
data class EditorForm(
    val draft: EventDraft,
    val title: String,
    val allDay: Boolean,
    val start: String,
    val end: String,
    val calendar: Int,
    val location: String,
    val notes: String,
    val repeat: RepeatChoice,
    val reminder: Int?,
)
