package ca.ls3.support

import de.connect2x.trixnity.client.MatrixClient
import de.connect2x.trixnity.client.room
import de.connect2x.trixnity.core.model.EventId
import de.connect2x.trixnity.core.model.RoomId

/** Sends the reaction [key] to [m]; if we already reacted ([mine]), each of those is taken back instead. */
internal suspend fun toggleReaction(
	mine: List<EventId>,
	c: MatrixClient,
	room: RoomId,
	m: Message,
	key: String,
) {
	// Nothing of ours yet, so add one; otherwise redact every one of ours, duplicates included.
	if (mine.isEmpty()) {
		runCatching { c.room.sendMessage(room) { reactTo(m, key) } }
		return
	}
	// Each redaction fails alone, so the rest still go out.
	for (id in mine) runCatching { c.redactTo(room, id).getOrThrow() }
}
