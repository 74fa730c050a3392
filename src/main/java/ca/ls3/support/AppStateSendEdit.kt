/*
 * Builds an edit: sets the new text body, then marks it as replacing the event whose id equals the
 * message id.
 */
package ca.ls3.support

import de.connect2x.trixnity.client.room.message.MessageBuilder
import de.connect2x.trixnity.client.room.message.replace
import de.connect2x.trixnity.client.room.message.text
import de.connect2x.trixnity.core.model.EventId

suspend fun MessageBuilder.sendEdit(body: String, m: Message) {
    text(body)
    replace(EventId(m.id))
}
