package ca.ls3.support

import de.connect2x.trixnity.client.MatrixClient
import de.connect2x.trixnity.core.model.RoomId
import de.connect2x.trixnity.core.model.UserId
import de.connect2x.trixnity.core.model.events.m.TypingEventContent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Who else is typing in [room]. The SDK reports every room; this extracts one, drops ourselves, and
 * orders the rest by user id.
 */
internal fun typingLine(
	flow: Flow<Map<RoomId, TypingEventContent>>,
	room: RoomId,
	c: MatrixClient,
): Flow<List<UserId>> =
	flow.map { all ->
		val users = all[room]?.users.orEmpty()
		// A room missing from the map gives an empty list; sorting keeps the order the same across
		// updates.
		users.filter { it != c.userId }.sortedBy { it.full }
	}
