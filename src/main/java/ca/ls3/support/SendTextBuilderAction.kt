/*
 * Adds plain text to a message builder, as a receiver-scoped action used by SendTextLauncher.
 */
package ca.ls3.support

import de.connect2x.trixnity.client.room.message.MessageBuilder
import de.connect2x.trixnity.client.room.message.text

class SendTextBuilderAction(private val text: String) {
    operator fun MessageBuilder.invoke() {
        text(text)
    }
}
