package ca.ls3.support

/** Someone who shares calendars with the signed-in user, and the calendars shared. */
data class SharedOwner(val owner: Int, val ownerName: String, val calendars: List<CalCalendar>)
