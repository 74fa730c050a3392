/*
 * Renders one row of the new direct-message list. The item at the given index is read as a person
 * and shown as an avatar, a name and a one-line subtitle. Tapping the row runs NewDmPaneStartDm,
 * built from the shared app state and that person. The class holds the list, state and palette, so
 * a lazy list can call it once for each index.
 */
package ca.ls3.support

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class NewDmPaneItem(
    private val items: List<Any?>,
    private val state: AppState,
    private val p: Palette,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The list must hold a Person at this index, or the cast throws ClassCastException.
        val u = items[index] as AppState.Person
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(onClick = remember(state, u) { NewDmPaneStartDm(state, u) })
                .padding(horizontal = 20.dp, vertical = 9.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Avatar(u.name, u.team, 36.dp)
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text column all the width left after the 36dp avatar and the
            // 12dp spacer.
            Column(Modifier.weight(1f)) {
                Text(u.name, color = p.ink, fontSize = 14.sp, fontWeight = Wt.medium)
                // An empty shownAs and a null where are both dropped. For example, shownAs "Al"
                // with where null shows "Shown as Al". Empty shownAs with where "Lab" shows "Lab".
                Text(
                    listOfNotNull(
                        u.shownAs.takeIf(String::isNotEmpty)?.let { "Shown as $it" },
                        u.where,
                    ).joinToString(" · "),
                    color = p.muted,
                    fontSize = 12.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }
    }
}
