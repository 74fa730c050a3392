package ca.ls3.softphone.ui

import ca.ls3.softphone.core.ListRef
import ca.ls3.softphone.core.TaskBoard

// Switch the shown list; the board follows the choice. Choosing a list, or switching
// while a load is running, refreshes.
fun TaskState.select(ref: ListRef) {
    // Picking the current choice again changes nothing and does not refresh.
    if (ref == selected) return
    selected = ref
    board = TaskBoard(tasks = board.tasks, open = ref as? ListRef.List, generation = board.generation + 1)
    if (ref is ListRef.List || loading) refresh()
}
