/*
 * Keeps server room push rules in step with the app's muted channels. It seeds the applied set
 * from existing action-less room rules, then, on each change of muted rooms, adds rules for newly
 * muted rooms and deletes rules for unmuted ones.
 */
package ca.ls3.support

import androidx.compose.runtime.snapshotFlow
import de.connect2x.trixnity.client.MatrixClient
import de.connect2x.trixnity.clientserverapi.model.push.SetPushRule
import de.connect2x.trixnity.core.model.push.PushRuleKind
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.collectLatest

/**
 * Loads the rooms whose push rule currently mutes them (a room rule with no
 * actions), then applies mute rules again whenever the set of muted channels
 * changes.
 */
internal suspend fun AppState.watchMuteRules(c: MatrixClient) {
    val muteKind = PushRuleKind.ROOM
    val applied = Ref.ObjectRef<Set<String>>()
    // A failed or empty push-rule response seeds an empty set.
    applied.element = c.api.push.getPushRules().getOrNull()?.global?.room
        ?.filter { it.actions.isEmpty() }
        ?.map { it.roomId.full }?.toSet() ?: emptySet()
    snapshotFlow {
        all().flatMap { it.channels }.map { it.roomId }.filter { isMuted(it) }.toSet()
    }.collectLatest { applyMuteRules(it.map { id -> id.full }.toSet(), applied, c, muteKind) }
}

internal suspend fun AppState.applyMuteRules(
    quiet: Set<String>,
    applied: Ref.ObjectRef<Set<String>>,
    client: MatrixClient,
    kind: PushRuleKind,
) {
    // With no entries in all(), nothing is added or removed, so the seeded rules stay.
    if (all().isEmpty()) return
    // Example: quiet {a,b} and applied {b,c} set a rule for a, then delete c.
    for (room in quiet - applied.element) {
        client.api.push.setPushRule("global", kind, room, SetPushRule.Request(emptySet()))
            .onSuccess {
                // A failed call leaves applied unchanged, so that room is retried on the next
                // emission.
                applied.element = applied.element + room
            }
    }
    for (room in applied.element - quiet) {
        client.api.push.deletePushRule("global", kind, room)
            .onSuccess {
                applied.element = applied.element - room
            }
    }
}
