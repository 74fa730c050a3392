package ca.ls3.support

// `dismiss` — drop the reminder without acting on it. Forwards to CalendarState.dismiss.
suspend fun dismissReminder(cal: CalendarState, e: CalEvent) { cal.dismiss(e) }
