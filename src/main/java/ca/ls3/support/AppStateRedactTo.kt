package ca.ls3.support

import de.connect2x.trixnity.client.room.message.MessageBuilder
import de.connect2x.trixnity.client.room.message.redact
import de.connect2x.trixnity.core.model.EventId

/**
 * Redacts event id; unlike reactTo, this takes an EventId, not a Message.
 */
suspend fun MessageBuilder.redactTo(id: EventId) {
    redact(id)
}
