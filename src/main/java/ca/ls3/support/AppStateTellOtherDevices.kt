/*
 * Sends a private read receipt for an event in a room.
 */
package ca.ls3.support

import de.connect2x.trixnity.core.model.RoomId
import de.connect2x.trixnity.client.MatrixClient
import de.connect2x.trixnity.core.model.EventId
import de.connect2x.trixnity.core.model.events.m.ReceiptType

suspend fun AppState.tellOtherDevices(client: MatrixClient, id: String, ev: String) {
    val r = runCatching { client.api.room.setReceipt(RoomId(id), EventId(ev), ReceiptType.PrivateRead).getOrThrow() }
    // getOrThrow inside runCatching puts both a thrown call and a failed result into r, and only
    // then is the room dropped from receiptSent.
    if (r.isFailure) receiptSent.remove(id)
}
