package ca.ls3.softphone.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ca.ls3.softphone.core.TaskRow

@Composable
private fun GiveDialog(tasks: TaskState, c: SoftphoneColors, row: TaskRow, onClose: () -> Unit) {
    // The people roster, loaded once per account.
    LaunchedEffect(row.account) { tasks.loadPeople(row.account) }
    var search by remember { mutableStateOf("") }
    val people = tasks.people[row.account]
    // Focus the search field when the roster is long enough to need one.
    val first = remember { FocusRequester() }
    // The search field appears only above 8 people; a roster of exactly 8 is listed without one.
    val searching = people != null && people.size > 8
    // A focus request that fails is swallowed rather than crashing the dialog.
    LaunchedEffect(searching) { if (searching) runCatching { first.requestFocus() } }

    // The requester is handed over only when the search field that carries it is composed.
    Dialog(c, onClose, if (searching) first else null) {
        when {
            // Null means the roster is still loading; an empty list means it loaded with nobody in
            // it.
            people == null -> Text("Loading participants…", fontSize = 14.sp, color = c.dim)
            people.isEmpty() -> {
                Text("No people are associated with this task list.", fontSize = 14.sp, color = c.text)
                Spacer(Modifier.height(16.dp))
                // Give stays disabled, so Cancel is the only way out.
                DialogActions(c, onCancel = onClose, primaryLabel = "Give", primaryEnabled = false, onConfirm = {})
            }
            else -> {
                if (searching) {
                    CompactTextField("Search", search, { search = it }, c,
                        Modifier.fillMaxWidth().focusRequester(first))
                }
                // Lowercased with all whitespace removed, so typing "Jo Smith" searches for
                // "josmith" inside each person's match text.
                val needle = search.trim().lowercase().filterNot { it.isWhitespace() }
                // A blank or whitespace-only search shows the whole roster.
                val shown = if (needle.isEmpty()) people
                else people.filter { it.match.contains(needle) }
                LazyColumn(Modifier.fillMaxWidth().heightIn(max = 240.dp)) {
                    // Tapping a row gives the task to that person, then closes the dialog.
                    items(shown) { person ->
                        Column(Modifier.fillMaxWidth()
                            .clickable { tasks.giveTask(row, person); onClose() }
                            .padding(vertical = 8.dp)) {
                            // Only an empty name falls back to the email; a name of spaces is
                            // shown as is.
                            Text(person.name.ifEmpty { person.email }, fontSize = 14.sp, color = c.text,
                                maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Text(person.email, fontSize = 11.sp, color = c.dim,
                                maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    }
                }
                Spacer(Modifier.height(8.dp))
                DialogActions(c, onCancel = onClose, primaryLabel = "Close",
                    primaryEnabled = true, onConfirm = onClose, chevron = false)
            }
        }
    }
}

@Composable
private fun NewListDialog(tasks: TaskState, c: SoftphoneColors, account: String, onClose: () -> Unit) {
    val name = remember { mutableStateOf("") }
    // Uses the company of the first list on this account, or the account itself when it has no
    // lists.
    val company = tasks.lists.firstOrNull { it.account == account }?.company ?: account
    val first = remember { FocusRequester() }
    Dialog(c, onClose, first) {
        Text(company, fontSize = 11.sp, color = c.soft, maxLines = 1,
            overflow = TextOverflow.Ellipsis)
        Spacer(Modifier.height(6.dp))
        Text("New list", fontSize = 20.sp, fontWeight = FontWeight.Bold, color = c.text)
        Spacer(Modifier.height(18.dp))
        // Autofocus without summoning the soft keyboard, so the title can be typed straight away.
        CompactTextField("Title", name.value, { name.value = it }, c,
            Modifier.fillMaxWidth().focusRequester(first), autoFocus = true)
        Spacer(Modifier.height(22.dp))
        // A whitespace-only title keeps Create disabled, and the list is created with the trimmed
        // title.
        val valid = name.value.trim().isNotEmpty()
        DialogActions(c, onCancel = onClose, primaryLabel = "Create list", primaryEnabled = valid,
            onConfirm = { tasks.createList(account, name.value.trim()); onClose() }, chevron = false)
    }
}

private fun wasHiddenValue(wasHidden: MutableState<Boolean>): Boolean = wasHidden.value

private fun setWasHidden(wasHidden: MutableState<Boolean>, it: Boolean) {
    wasHidden.value = it
}
