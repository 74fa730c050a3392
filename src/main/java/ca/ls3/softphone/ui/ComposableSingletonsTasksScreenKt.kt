package ca.ls3.softphone.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * One shared item lambda; add it last so the list ends with 72dp of blank space.
 */
internal object ComposableSingletonsTasksScreenKt {
    /** A list item holding only 72dp of vertical space. */
    val bottomSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(72.dp))
    }
}
