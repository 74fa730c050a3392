package ca.ls3.softphone.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.IntOffset

import ca.ls3.softphone.core.TaskRow

/** The Tasks page's transient UI state: the open menu, sheets and dialogs.
 *
 *  [menu], [menuOwner] and [menuAt] are set together by [openMenu];
 *  [closeMenu] clears [menu] and [menuOwner]. [closeAll] closes the menu
 *  and every sheet and dialog except [undo]. */
class TasksUi {
    /** The task whose menu is open, or null for none. */
    var menu by mutableStateOf<TaskRow?>(null)

    /** Owner key of the task in [menu]; set and cleared together with it. */
    var menuOwner by mutableStateOf<String?>(null)

    /** Position where the menu for [menu] opens. */
    var menuAt by mutableStateOf(IntOffset.Zero)

    /** The task being edited in the editor sheet. */
    var edit by mutableStateOf<TaskRow?>(null)

    /** Whether the new-task editor is open. */
    var adding by mutableStateOf(false)

    /** The task being handed over. */
    var give by mutableStateOf<TaskRow?>(null)

    /** The task awaiting deletion confirmation. */
    var delete by mutableStateOf<TaskRow?>(null)

    /** The last-deleted task. */
    var undo by mutableStateOf<TaskRow?>(null)

    /** Whether the picker is open. */
    var picker by mutableStateOf(false)

    /** The pending new-list name, or null. */
    var newListFor by mutableStateOf<String?>(null)

    /** The task view's filter. */
    var filter by mutableStateOf(Filter.Everyone)

    /**
     * Sets [menu] last so owner and position are already in place when it turns non-null. [menuAt]
     * keeps its last value after closing.
     */
    fun openMenu(owner: String, row: TaskRow, at: IntOffset) {
        menuAt = at
        menuOwner = owner
        menu = row
    }

    fun closeMenu() {
        menu = null
        menuOwner = null
    }

    /**
     * True while any menu, sheet, dialog, picker or pending list name is open; [undo] and [filter]
     * don't count.
     */
    fun anyOpen(): Boolean = menu != null || edit != null || adding ||
        give != null || delete != null || picker || newListFor != null

    /**
     * Leaves [undo] and [filter] untouched, so a pending undo outlives closing everything else.
     */
    fun closeAll() {
        closeMenu()
        edit = null
        adding = false
        give = null
        delete = null
        picker = false
        newListFor = null
    }
}
