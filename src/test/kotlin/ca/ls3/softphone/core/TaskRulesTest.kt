package ca.ls3.softphone.core

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The task rules the screens rest on: menus, due labels, today's pins, days and the optimistic board. */
class TaskRulesTest {
    private val today = "2025-06-20"
    private fun row(id: Int, mine: Boolean = true, pinnedOn: String? = null, pinOrder: Int? = null) =
        TaskRow("Fiberlinx", "localhost", PhoneTask(id, "Task $id", rank = id, mine = mine, pinnedOn = pinnedOn, pinOrder = pinOrder))

    @Test
    fun menusAndDueLabels() {
        val rest = listOf(TaskAction.GiveTo, TaskAction.Snooze, TaskAction.Edit, TaskAction.Delete)
        assertEquals(emptyList(), taskActions(row(1), canAct = false, pinnedToday = false, canPin = true))
        assertEquals(listOf(TaskAction.TakeOffToday) + rest, taskActions(row(1), canAct = true, pinnedToday = true, canPin = false))
        assertEquals(listOf(TaskAction.Prioritize) + rest, taskActions(row(1), canAct = true, pinnedToday = false, canPin = true))
        assertEquals(listOf(TaskAction.TodayFull) + rest, taskActions(row(1), canAct = true, pinnedToday = false, canPin = false))
        assertEquals(rest, taskActions(row(1, mine = false), canAct = true, pinnedToday = false, canPin = true))

        assertNull(dueLabel(null, today))
        assertEquals(DueLabel("3d overdue", urgent = true, overdue = true), dueLabel("2025-06-17", today))
        assertEquals(DueLabel("Yesterday", urgent = true, overdue = true), dueLabel("2025-06-19", today))
        assertEquals(DueLabel("Today", urgent = true, overdue = false), dueLabel(today, today))
        assertEquals(DueLabel("Tomorrow", urgent = false, overdue = false), dueLabel("2025-06-21", today))
        assertEquals(DueLabel("Jul 4", urgent = false, overdue = false), dueLabel("2025-07-04", today))
    }

    @Test
    fun todayPinsAndDays() {
        val rows = listOf(row(1, pinnedOn = today, pinOrder = 2), row(2, pinnedOn = "2025-06-19", pinOrder = 1), row(3, pinnedOn = today, pinOrder = 1))
        assertEquals(listOf(3, 1), todayRows(rows) { today }.map { it.task.id })
        assertTrue(canPinMore(rows) { today })
        assertFalse(canPinMore(rows + row(4, pinnedOn = today, pinOrder = 3)) { today })

        // A UTC midnight and local midnights east and west of it all name their own day.
        val day = epochDay(today) * 86_400_000L
        assertEquals(listOf(today, today, today), listOf(day, day - 5 * 3_600_000L, day + 7 * 3_600_000L).map(::localDateOf))
        assertEquals("2025-07-01", nextDay("2025-06-30"))
        assertEquals("2025-06-22", serverToday("2025-06-20", "2025-06-19", "2025-06-21"))
        assertEquals("2025-06-20", serverToday(null, null, "2025-06-20"))
    }

    @Test
    fun boardAppliesAtOnceAndUndoesRefusals() {
        val rows = listOf(row(1), row(2), row(3))
        val board = TaskBoard(tasks = rows)
        val asked = board.reading().generation
        // Completing row 2 removes it at once; a read begun before that write is dropped.
        val done = board.reading().begin(rows[1].key) { null }
        assertEquals(listOf(1, 3), done.tasks.map { it.task.id })
        assertNull(done.landed(asked, rows, emptyList()))
        // A read begun after it keeps the board's copy of the busy row.
        assertEquals(listOf(1, 3), done.reading().let { it.landed(it.generation, rows, emptyList()) }!!.tasks.map { it.task.id })
        // Refused: the row is back where it stood and no longer busy.
        val undone = done.undo(rows[1].key, board.copiesOf(rows[1].key))
        assertEquals(rows, undone.tasks)
        assertTrue(undone.busy.isEmpty())
        assertEquals(emptySet(), done.done(rows[1].key).busy)
        // Undoing a completion puts the row back; a refusal of that takes it away again.
        val back = done.done(rows[1].key).begin(rows[1].key) { it }.put(rows[1])
        assertEquals(rows, back.tasks)
        assertEquals(listOf(1, 3), back.undo(rows[1].key, emptyList()).tasks.map { it.task.id })
    }
}
