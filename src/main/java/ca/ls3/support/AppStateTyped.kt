package ca.ls3.support

import de.connect2x.trixnity.client.MatrixClient
import de.connect2x.trixnity.core.model.RoomId

/** Tells the server that we are typing in [room], for up to 30 seconds. */
internal suspend fun typed(
	c: MatrixClient,
	room: RoomId,
) {
	runCatching {
		// The timeout is in milliseconds (30_000 is 30 s), and failures are ignored.
		c.api.room.setTyping(
			room,
			c.userId,
			typing = true,
			timeout = 30_000,
		)
	}
}
