/*
 * Pushes the state's dial number into the field, with the cursor at its end.
 */
package ca.ls3.softphone.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

internal fun keypadTabFieldSync(
    state: AppState,
    field: MutableState<TextFieldValue>,
) {
    // Leaving equal text untouched keeps the user's own cursor and selection.
    if (field.value.text != state.dialNumber) {
        field.value =
            TextFieldValue(state.dialNumber, TextRange(state.dialNumber.length))
    }
}
