package ca.ls3.support

import de.connect2x.trixnity.client.room.message.MessageBuilder
import de.connect2x.trixnity.client.room.message.mentions
import de.connect2x.trixnity.client.room.message.reply
import de.connect2x.trixnity.client.room.message.text
import de.connect2x.trixnity.core.model.EventId
import de.connect2x.trixnity.core.model.UserId

/**
 * A message that tags someone carries an `org.matrix.custom.html`
 * formatted body next to the untouched plain body. With an empty tag map
 * this is the ordinary message.
 */
class SendTaggedTextBuilderAction(
    private val answering: String?,
    private val tagged: Map<String, Set<UserId>>,
    private val text: String,
) {
    suspend operator fun MessageBuilder.invoke() {
        // The reply relation is set only when answering holds an event id.
        answering?.let { reply(EventId(it), null) }
        if (tagged.isEmpty()) {
            text(text)
        } else {
            // Only the first user of each tag's set is linked in the HTML body, but mentions lists
            // every user.
            @Suppress("DEPRECATION")
            text(
                text,
                "org.matrix.custom.html",
                mentionHtml(text, tagged.mapValues { it.value.first() }),
            )
            // Every tagged user is also listed in the message's mentions.
            mentions(tagged.values.flatten().toSet())
        }
    }
}
