package ca.ls3.support

// `snooze` — push the reminder forward by `m` minutes (null = the default).
// Forwards to CalendarState.snooze.
suspend fun snoozeReminder(cal: CalendarState, e: CalEvent, m: Int?) { cal.snooze(e, m) }
