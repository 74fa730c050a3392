package ca.ls3.softphone.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import javax.swing.SwingUtilities

/** Holds the toast currently shown in the app. */
object MessageToast {
    class Toast(
        val id: Long,
        val title: String,
        val body: String,
        val calendar: Boolean,
        val key: Int,
        val secs: Int,
        // An announcement is never displaced by a plain toast.
        val announcement: Boolean = false,
    )

    /**
     * Compose state, so readers recompose whenever the toast is replaced or cleared.
     */
    var current: Toast? by mutableStateOf(null)

    fun show(
        title: String,
        body: String,
        calendar: Boolean = false,
        key: Int = 0,
        secs: Int = 8,
        announcement: Boolean = false,
    ) {
        // Toast changes run on the EDT.
        SwingUtilities.invokeLater {
            // Only another announcement replaces an announcement; setting current directly still
            // clears it.
            if (!announcement && current?.announcement == true) {
                return@invokeLater  // Never overwrite an announcement.
            }
            // nanoTime gives each toast a fresh id, even when the title and body repeat.
            current = Toast(System.nanoTime(), title, body, calendar, key, secs, announcement)
        }
    }
}
