package ca.ls3.support

import androidx.compose.runtime.snapshotFlow
import de.connect2x.trixnity.client.MatrixClient
import de.connect2x.trixnity.core.model.push.PushRuleKind
import kotlinx.coroutines.flow.collectLatest

/**
 * Loads the rooms whose push rule currently mutes them (a room rule with no
 * actions), then applies mute rules again whenever the set of muted channels
 * changes.
 */
internal suspend fun AppState.watchMuteRules(c: MatrixClient) {
    val muteKind = PushRuleKind.ROOM
    // Rooms already muted on the server at start; an empty set if fetching the push rules fails.
    val applied = c.api.push.getPushRules().getOrNull()?.global?.room
        ?.filter { it.actions.isEmpty() }
        ?.map { it.roomId }?.toSet() ?: emptySet()
    // collectLatest cancels an unfinished apply as soon as a newer muted set arrives.
    snapshotFlow {
        all().flatMap { it.channels }.map { it.roomId }.filter { isMuted(it) }.toSet()
    }.collectLatest { applyMuteRules(this, applied, c, muteKind, it) }
}
