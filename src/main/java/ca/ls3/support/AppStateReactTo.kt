/*
 * Adds a reaction with the given key to a message, found by its id.
 */
package ca.ls3.support

import de.connect2x.trixnity.client.room.message.MessageBuilder
import de.connect2x.trixnity.client.room.message.react
import de.connect2x.trixnity.core.model.EventId

suspend fun MessageBuilder.reactTo(m: Message, key: String) {
    react(EventId(m.id), key)
}
