package ca.ls3.softphone.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// This file holds one part of the tasks screen: the body of the "New list" dialog,
// which lays out the title, the subtitle, the name field and the Cancel and Create buttons.
// Members used here and declared in other parts of this file:
//   private fun Field(value: String, onChange: (String) -> Unit, placeholder: String, c: SoftphoneColors, error: String?, lines: Int, focus: FocusRequester)
//   private fun Button(text: String, background: Color, foreground: Color, enabled: Boolean, onClick: () -> Unit)
//   private fun newListDialogName(nameState: MutableState<String>): String
//   private fun newListNameChanged(nameState: MutableState<String>, value: String)
//   private fun newListSubmit(tasks: TaskState, account: String, onClose: () -> Unit, nameState: MutableState<String>)

@Composable
private fun ColumnScope.newListDialogContent(
    c: SoftphoneColors,
    company: String,
    first: FocusRequester,
    nameState: MutableState<String>,
    onClose: () -> Unit,
    tasks: TaskState,
    account: String,
) {
    Text("New list", color = c.text, fontSize = 18.sp, fontWeight = FontWeight.Bold, fontFamily = sans)
    Text("Shared with everyone at $company", color = c.muted, fontSize = 13.sp, fontFamily = sans)
    Spacer(Modifier.height(12.dp))
    // The field reads and writes the same nameState that the Create button checks.
    Field(newListDialogName(nameState), { newListNameChanged(nameState, it) }, "List name", c, focus = first)
    Spacer(Modifier.height(18.dp))
    // Modifier.align(Alignment.End) comes from ColumnScope, which is why this is an extension on
    // it.
    Row(
        Modifier.align(Alignment.End),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Cancel only closes and leaves nameState as it is.
        Button("Cancel", c.surface, c.text, onClick = onClose)
        // Create stays disabled while the name is empty or only whitespace, so newListSubmit is
        // reached from here only with a non-blank name. It gets onClose so it can close the dialog
        // itself.
        Button(
            "Create",
            c.fill,
            c.onFill,
            enabled = newListDialogName(nameState).isNotBlank(),
            onClick = { newListSubmit(tasks, account, onClose, nameState) },
        )
    }
}
