package ca.ls3.softphone.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.Dp

import ca.ls3.softphone.core.ChatMessage
import ca.ls3.softphone.core.Conversation

/**
 * Renders one message of the thread as a bubble, preceded by a day divider when the message
 * falls on a different day than the one before it.
 */
class ThreadItemContent(
    private val items: List<Any>,
    private val messages: List<ChatMessage>,
    private val state: AppState,
    private val chat: ChatState,
    private val conv: Conversation,
    private val me: String,
    private val bubbleMax: Dp,
    private val heldDraftState: MutableState<String>,
    private val editingState: MutableState<ChatMessage?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Every index must hold a ChatMessage; any other item makes this cast throw.
        val m = items[index] as ChatMessage
        // The neighbour comes from messages, so items and messages must share indices; index 0
        // yields null and thus a divider.
        val previous = messages.getOrNull(index - 1)
        val isNewDay = previous == null ||
            Platform.startOfDay(previous.sentAt) != Platform.startOfDay(m.sentAt)
        // Messages without a send time get no divider
        if (isNewDay && m.sentAt > 0L) {
            DayDivider(state, m.sentAt)
        }
        // Editing keeps the current draft aside and loads the message body into the composer
        val onEdit = remember(heldDraftState, chat, conv, editingState) {
            { target: ChatMessage ->
                heldDraftState.value = chat.draft(conv.id)
                editingState.value = target
                chat.setDraft(conv.id, target.body)
            }
        }
        // Quoting appends the message, prefixed line by line with "> ", to the current draft
        val onQuote = remember(me, chat, conv) {
            { target: ChatMessage ->
                val who = if (target.isMine(me)) "You"
                    else target.senderName.ifBlank { chat.nameFor(target.senderExtension) }
                // A body of "a\nb" becomes "> a\n> b".
                val quoted = target.body.lines().joinToString("\n") { "> $it" }
                val prior = chat.draft(conv.id).trimEnd()
                // A blank draft gets no separator, so the quote starts the draft.
                val head = if (prior.isBlank()) "" else "$prior\n\n"
                chat.setDraft(conv.id, "$head$who wrote:\n$quoted\n\n")
            }
        }
        MessageBubble(state, chat, conv, m, me, bubbleMax, onEdit, onQuote)
    }
}
