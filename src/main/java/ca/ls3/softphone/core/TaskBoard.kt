package ca.ls3.softphone.core

import java.time.LocalDate
import kotlin.math.max
import kotlin.math.min

/** Which tasks a surface shows: today's pins, own tasks, tasks given to me, or one company list. */
sealed class ListRef {
    object Today : ListRef()
    object Mine : ListRef()
    object Given : ListRef()
    data class List(val account: String, val id: Int) : ListRef()
}

/** One company's lists as read through [account]. */
data class CompanyLists(val account: String, val company: String, val lists: List<NamedList>, val mine: Int, val given: Int)

/** A task as read through the account labelled [account] on server [host]. */
data class TaskRow(val account: String, val host: String, val task: PhoneTask) {
    val key: String get() = "$account|$host|${task.id}"
}

/**
 * What the task surfaces show: own tasks, the open list's rows, and the rows with a write in
 * flight. Every read or write takes a new [generation], so a read that lands after a newer one
 * began is dropped; a write changes the rows at once and is undone if the server refuses it.
 */
data class TaskBoard(
    val tasks: List<TaskRow> = emptyList(),
    val listTasks: List<TaskRow> = emptyList(),
    val open: ListRef.List? = null,
    val generation: Int = 0,
    val busy: Set<String> = emptySet(),
    // Where each busy row stood when its write began (own list, open list; -1 = absent).
    private val spots: Map<String, Pair<Int, Int>> = emptyMap(),
) {
    fun reading(): TaskBoard = copy(generation = generation + 1)

    /** The read asked at [asked], or null when something newer began; busy rows keep their local copies. */
    fun landed(asked: Int, own: List<TaskRow>, shown: List<TaskRow>): TaskBoard? {
        if (asked != generation) return null
        fun keep(fresh: List<TaskRow>, old: List<TaskRow>): List<TaskRow> {
            if (busy.isEmpty()) return fresh
            val local = old.filter { it.key in busy }.associateBy { it.key }
            return fresh.mapNotNull { if (it.key in busy) local[it.key] else it } +
                local.values.filter { l -> fresh.none { it.key == l.key } }
        }
        return copy(tasks = keep(own, tasks), listTasks = keep(shown, listTasks))
    }

    fun copiesOf(key: String): List<TaskRow> = (tasks + listTasks).filter { it.key == key }

    /** Marks [key] busy and applies [update] to each copy of it (null removes the row). */
    fun begin(key: String, update: (TaskRow) -> TaskRow?): TaskBoard {
        val at = spots[key] ?: (tasks.indexOfFirst { it.key == key } to listTasks.indexOfFirst { it.key == key })
        fun apply(rows: List<TaskRow>) = rows.mapNotNull { if (it.key == key) update(it) else it }
        return copy(tasks = apply(tasks), listTasks = apply(listTasks), generation = generation + 1,
            busy = busy + key, spots = spots + (key to at))
    }

    /** Puts [row] back among own tasks (and the open list when it is its list), in rank order. */
    fun put(row: TaskRow): TaskBoard {
        fun into(rows: List<TaskRow>): List<TaskRow> {
            val rest = rows.filter { it.key != row.key }
            val i = rest.indexOfFirst { it.task.rank > row.task.rank }.let { if (it < 0) rest.size else it }
            return rest.take(i) + row + rest.drop(i)
        }
        val inOpen = open != null && open.account == row.account && open.id == row.task.listId
        return copy(tasks = into(tasks), listTasks = if (inOpen) into(listTasks) else listTasks)
    }

    /** The server took the write for [key]. */
    fun done(key: String): TaskBoard = copy(busy = busy - key, spots = spots - key)

    /** The server refused the write for [key]: its rows go back to [before], where they stood. */
    fun undo(key: String, before: List<TaskRow>): TaskBoard {
        val (i, j) = spots[key] ?: (-1 to -1)
        fun back(rows: List<TaskRow>, at: Int, row: TaskRow?): List<TaskRow> {
            val rest = rows.filter { it.key != key }
            return if (at < 0 || row == null) rest else rest.take(min(at, rest.size)) + row + rest.drop(min(at, rest.size))
        }
        // copiesOf lists the own-list copy before the open-list copy.
        return copy(tasks = back(tasks, i, before.firstOrNull()), listTasks = back(listTasks, j, before.lastOrNull()),
            busy = busy - key, spots = spots - key)
    }
}

/** A task menu's entries, in menu order. */
enum class TaskAction { Prioritize, TakeOffToday, TodayFull, GiveTo, Snooze, Edit, Delete }

/** How many tasks can be pinned for one day. */
private const val TODAY_LIMIT = 3

/** The menu for [row]: nothing where the server takes no actions; pinning only on own tasks. */
fun taskActions(row: TaskRow, canAct: Boolean, pinnedToday: Boolean, canPin: Boolean): List<TaskAction> {
    if (!canAct) return emptyList()
    val pin = when {
        !row.task.mine -> null
        pinnedToday -> TaskAction.TakeOffToday
        canPin -> TaskAction.Prioritize
        else -> TaskAction.TodayFull
    }
    return listOfNotNull(pin, TaskAction.GiveTo, TaskAction.Snooze, TaskAction.Edit, TaskAction.Delete)
}

/** Rows pinned for their account's day, in pin order. */
fun todayRows(tasks: List<TaskRow>, todayOf: (TaskRow) -> String): List<TaskRow> =
    tasks.filter { it.task.pinnedOn != null && it.task.pinnedOn == todayOf(it) }.sortedBy { it.task.pinOrder ?: Int.MAX_VALUE }

fun canPinMore(tasks: List<TaskRow>, todayOf: (TaskRow) -> String): Boolean = todayRows(tasks, todayOf).size < TODAY_LIMIT

/** Own tasks someone else gave me. */
fun givenToMe(tasks: List<TaskRow>): List<TaskRow> = tasks.filter { it.task.mine && it.task.givenBy != null && !it.task.given }

/** Only own tasks get a tick box. */
fun canTick(row: TaskRow): Boolean = row.task.mine

/** A due date as shown beside a task. */
data class DueLabel(val text: String, val urgent: Boolean, val overdue: Boolean)

/** Due text against [today] (both `YYYY-MM-DD`); null for no date. */
fun dueLabel(dueOn: String?, today: String): DueLabel? {
    if (dueOn.isNullOrBlank()) return null
    val due = runCatching { LocalDate.parse(dueOn) }.getOrNull() ?: return DueLabel(dueOn, false, false)
    val days = runCatching { due.toEpochDay() - LocalDate.parse(today).toEpochDay() }.getOrNull()
        ?: return DueLabel(dueOn, false, false)
    return when {
        days == -1L -> DueLabel("Yesterday", true, true)
        days < 0 -> DueLabel("${-days}d overdue", true, true)
        days == 0L -> DueLabel("Today", true, false)
        days == 1L -> DueLabel("Tomorrow", false, false)
        else -> DueLabel(MONTHS[due.monthValue - 1] + " " + due.dayOfMonth, false, false)
    }
}

private val MONTHS = listOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")

/**
 * The day that starts at [millis], whether that is a local midnight or a UTC one: the UTC date
 * twelve hours later (right for offsets from -12 h to +12 h).
 */
fun localDateOf(millis: Long): String = LocalDate.ofEpochDay(Math.floorDiv(millis + 43_200_000L, 86_400_000L)).toString()

/** Days since 1970-01-01; throws on a date that does not parse. */
fun epochDay(date: String): Long = LocalDate.parse(date).toEpochDay()

/** The day after [day]; throws on a date that does not parse. */
fun nextDay(day: String): String = LocalDate.parse(day).plusDays(1).toString()

/**
 * The server's day: [serverDay] as read on device day [readOn], moved on by the device days
 * since; the device day when the server gave none.
 */
fun serverToday(serverDay: String?, readOn: String?, deviceToday: String): String {
    if (serverDay == null) return deviceToday
    if (readOn == null || readOn == deviceToday) return serverDay
    return runCatching {
        LocalDate.parse(serverDay).plusDays(max(0L, epochDay(deviceToday) - epochDay(readOn))).toString()
    }.getOrDefault(serverDay)
}

/** This many seconds, ticked forward by the whole seconds from [readAt] to [now] (ms). */
fun Int.ticked(readAt: Long, now: Long): Int = this + max(0L, (now - readAt) / 1000).toInt()
