/*
 * Creates an encrypted direct room that invites one person. When a company is given, the room also
 * gets a custom DM_STATE state event with the company's space id. On success it records the
 * person's name for the room, closes the picker, opens the room and moves the list view to match.
 * On failure it sets a retry message. The busy flag is cleared once the create call returns,
 * before either branch runs.
 */
package ca.ls3.support

import de.connect2x.trixnity.client.MatrixClient
import de.connect2x.trixnity.clientserverapi.model.room.CreateRoom
import de.connect2x.trixnity.core.model.events.InitialStateEvent
import de.connect2x.trixnity.core.model.events.UnknownEventContent
import de.connect2x.trixnity.core.model.events.block.EventContentBlocks
import de.connect2x.trixnity.core.model.events.m.room.EncryptionEventContent
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * Creates an encrypted direct room with the person, tagged with the company when
 * there is one, and opens it once created.
 */
internal suspend fun AppState.startDmRequest(client: MatrixClient, person: AppState.Person, home: Company?) {
    val result = client.api.room.createRoom(
        invite = setOf(person.id),
        initialState = listOfNotNull(
            InitialStateEvent(EncryptionEventContent(), ""),
            home?.let {
                // This is only built when home is not null; listOfNotNull then drops the null,
                // leaving just the encryption event.
                InitialStateEvent(
                    UnknownEventContent(
                        buildJsonObject { put("company", JsonPrimitive(it.spaceId.full)) },
                        EventContentBlocks(),
                        Session.DM_STATE
                    ),
                    ""
                )
            }
        ),
        preset = CreateRoom.Request.Preset.TRUSTED_PRIVATE,
        isDirect = true
    )
    // This is cleared before the result is checked, so it resets on both success and failure.
    busy = false
    result.onSuccess { roomId ->
        dmNames[roomId.full] = person.name
        // The name is stored under the full room id and then saved, so the direct room keeps its
        // label.
        saveDmNames()
        dmPickerOpen = false
        openFromList(roomId)
        // The tab is only switched to private when the inbox tab is not the one showing.
        if (!inboxTab) {
            privateTab = true
        }
        home?.let { openCompany = it.spaceId }
    }.onFailure {
        dmError = "Could not send the request. Check your connection and try again."
        // When the picker is already closed, the same text is also put into sendError.
        if (!dmPickerOpen) sendError = dmError
    }
}
