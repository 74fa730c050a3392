/*
 * Asks the portal for a call link, announces it in the room as a custom "ca.ls3.call" message,
 * then joins the call locally. The portal reply has to carry an https link, or the request fails
 * before anything is sent. The expiry defaults to 0 when it is missing. Portal errors end up in
 * sendError, and callBusy is cleared on every exit.
 */
package ca.ls3.support

import de.connect2x.trixnity.client.MatrixClient
import de.connect2x.trixnity.client.room
import de.connect2x.trixnity.core.model.RoomId
import de.connect2x.trixnity.core.model.events.m.room.RoomMessageEventContent
import io.ktor.http.HttpMethod
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Asks the portal for a call room, posts a "ca.ls3.call" message to the room and
 *  joins the call. */
internal suspend fun AppState.startCallRequest(room: RoomId, space: String, video: Boolean, client: MatrixClient) {
    try {
        val json = portal(HttpMethod.Post, "/api/app/call", buildJsonObject {
            put("room", room.full)
            put("space", space)
            put("video", video)
        })
        // If the link is missing, is not a primitive or does not start with https, a PortalError
        // is thrown, so no message is sent and nothing is joined.
        val link = (json["link"] as? JsonPrimitive)?.content
            ?.takeIf { it.startsWith("https://") }
            ?: throw AppState.PortalError("Meet could not open a room for the call.")
        // A missing or non-numeric expiry gives 0; for example "1700" gives 1700L and "soon" gives
        // 0.
        val expires = (json["expires"] as? JsonPrimitive)?.content?.toLongOrNull() ?: 0L
        val label = if (video) "Video call" else "Call"
        val raw = buildJsonObject {
            put("msgtype", CALL_TYPE)
            put("body", "$label: $link")
            // The body keeps a plain-text "Label: link" for generic clients, while the nested
            // object under CALL_TYPE holds the structured fields.
            put(CALL_TYPE, buildJsonObject {
                put("link", link)
                put("video", video)
                put("expires", expires)
            })
        }
        client.room.sendMessage(room) {
            content(RoomMessageEventContent.Unknown(CALL_TYPE, "$label: $link", raw))
        }
        joinCall(CallInfo(link, video, expires))
    } catch (e: AppState.PortalError) {
        sendError = e.message
    } finally {
        // Runs after success, after a PortalError and after any other exception, so callBusy never
        // stays set.
        callBusy = false
    }
}
