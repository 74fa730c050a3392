package ca.ls3.support

// `join` — open the meeting link for this reminder. Forwards to CalendarState.join.
suspend fun joinReminder(cal: CalendarState, e: CalEvent, url: String) { cal.join(e, url) }
