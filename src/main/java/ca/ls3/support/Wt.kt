package ca.ls3.support

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontWeight

/**
 * Font weights for emphasis; in dark mode each weight steps down one level.
 */
internal object Wt {
    /**
     * This is Compose state, so composables that read these weights recompose when dark changes.
     */
    internal var dark by mutableStateOf(false)

    val medium: FontWeight get() = if (dark) FontWeight.Normal else FontWeight.Medium
    val semiBold: FontWeight get() = if (dark) FontWeight.Medium else FontWeight.SemiBold
    val bold: FontWeight get() = if (dark) FontWeight.SemiBold else FontWeight.Bold
}
