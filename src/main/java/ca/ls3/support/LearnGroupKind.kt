package ca.ls3.support

import de.connect2x.trixnity.client.MatrixClient
import de.connect2x.trixnity.core.model.events.UnknownEventContent

import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

import kotlin.jvm.internal.Ref

/**
 * Fetches one room's `ca.ls3.group` state event, waiting at most five seconds, and, when
 * [Session.kindFrom] yields a kind for it, records it in [Session.groupKind] and flips [learned].
 */
internal suspend fun learnGroupKind(client: MatrixClient, room: String, learned: Ref.BooleanRef) {
    // A timeout gives null, which is treated the same as having no content and no error.
    val event = withTimeoutOrNull(5000) { fetchGroupKind(client, room) }
    val content = event?.getOrNull() as? UnknownEventContent
    // With no kind, neither the map nor learned changes.
    val kind = Session.kindFrom(content?.raw, Session.noMarker(event?.exceptionOrNull())) ?: return
    // This shares a lock with saveGroupKinds, so a save sees the entry and the flag together.
    Session.groupKindLock.withLock {
        Session.groupKind[room] = kind
        learned.element = true
    }
}
