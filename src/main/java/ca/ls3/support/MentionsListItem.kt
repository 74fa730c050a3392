/*
 * Draws the lazy-list row at index as a ChatRow; clicking it opens the mention for that channel's
 * room.
 */
package ca.ls3.support

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class MentionsListItem(private val items: List<Any>, private val state: AppState) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Every item must be a Pair, or this cast throws.
        @Suppress("UNCHECKED_CAST")
        val m = items[index] as Pair<Company, Channel>
        val (co, ch) = m
        ChatRow(state, co, ch, onClick = { state.openMention(ch.roomId) })
    }
}
