package ca.ls3.support

/** A 12-hour clock reading: (9, 6) is "9:06 AM", (0, 0) is "12:00 AM", (13, 30) is "1:30 PM". */
fun clock12(hour: Int, minute: Int): String =
    "${(hour + 11) % 12 + 1}:${minute.toString().padStart(2, '0')} ${if (hour < 12) "AM" else "PM"}"
