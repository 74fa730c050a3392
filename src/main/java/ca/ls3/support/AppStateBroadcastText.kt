/*
 * Message-builder callback that fills a message with the plain text it was constructed with.
 */
package ca.ls3.support

import de.connect2x.trixnity.client.room.message.MessageBuilder
import de.connect2x.trixnity.client.room.message.text

internal class AppStateBroadcastText(private val t: String) : suspend (MessageBuilder) -> Unit {
    override suspend operator fun invoke(builder: MessageBuilder) {
        builder.text(t)
    }
}
