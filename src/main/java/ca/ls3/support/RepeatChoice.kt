package ca.ls3.support

/**
 * Only freq is required; every other field has a default.
 */
data class RepeatChoice(
    val freq: String, val interval: Int = 1,
    val days: Set<String> = emptySet(),
    val until: String? = null,
    val count: Int? = null,
    val custom: Boolean = false,
)

/** The weekday codes of a rule, Monday first. */
val WEEK_DAYS = listOf("MO", "TU", "WE", "TH", "FR", "SA", "SU")

/** The weekday code ("MO".."SU") of a yyyy-MM-dd date. */
fun weekdayOf(date: String): String = WEEK_DAYS[(((epochDay(date) + 3) % 7 + 7) % 7).toInt()]

/** The choice a stored rule stands for; parts the editor cannot show make it [RepeatChoice.custom]. */
fun repeatOf(rrule: String): RepeatChoice {
    if (rrule.isBlank()) return RepeatChoice("NONE")
    val m = rrule.removePrefix("RRULE:").split(';').associate { it.substringBefore('=').uppercase() to it.substringAfter('=', "") }
    val until = m["UNTIL"]?.take(8)?.takeIf { it.length == 8 }?.let { "${it.take(4)}-${it.substring(4, 6)}-${it.drop(6)}" }
    return RepeatChoice(m["FREQ"] ?: "NONE", m["INTERVAL"]?.toIntOrNull() ?: 1,
        m["BYDAY"]?.split(',')?.filter { it in WEEK_DAYS }?.toSet() ?: emptySet(), until, m["COUNT"]?.toIntOrNull(),
        custom = m["FREQ"] !in listOf("DAILY", "WEEKLY", "MONTHLY", "YEARLY") || (m.keys - setOf("FREQ", "INTERVAL", "BYDAY", "UNTIL", "COUNT")).isNotEmpty())
}

/** The rule for this choice, "" for none; a weekly rule without days repeats on [day]. */
fun RepeatChoice.rrule(day: String): String = if (freq == "NONE") "" else buildString {
    append("FREQ=$freq")
    if (interval > 1) append(";INTERVAL=$interval")
    if (freq == "WEEKLY") append(";BYDAY=" + WEEK_DAYS.filter { it in days.ifEmpty { setOf(day) } }.joinToString(","))
    until?.let { append(";UNTIL=" + it.replace("-", "")) }
    count?.let { append(";COUNT=$it") }
}

/** A rule in words: "Every 2 weeks on Mon, Wed until Dec 31, 2026". */
fun repeatText(rrule: String): String {
    val r = repeatOf(rrule)
    if (r.freq == "NONE") return "Does not repeat"
    if (r.custom) return "Repeats (custom)"
    val unit = mapOf("DAILY" to "day", "WEEKLY" to "week", "MONTHLY" to "month", "YEARLY" to "year")[r.freq]
    val names = listOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun")
    return (if (r.interval > 1) "Every ${r.interval} ${unit}s" else "Every $unit") +
        (if (r.days.isNotEmpty()) " on " + WEEK_DAYS.indices.filter { WEEK_DAYS[it] in r.days }.joinToString(", ") { names[it] } else "") +
        (r.until?.let { " until ${rangeText(it, it)}" } ?: "") + (r.count?.let { ", $it times" } ?: "")
}
