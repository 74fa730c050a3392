package ca.ls3.support

import de.connect2x.trixnity.client.MatrixClient
import de.connect2x.trixnity.clientserverapi.model.push.SetPushRule
import de.connect2x.trixnity.core.model.push.PushRuleKind
import kotlin.jvm.internal.Ref

/**
 * applied tracks only rules the server accepted, so failed rooms stay in the diff and are retried
 * next call.
 */
internal suspend fun AppState.watchMuteRules(
    quiet: Set<String>,
    applied: Ref.ObjectRef<Set<String>>,
    client: MatrixClient,
    kind: PushRuleKind,
) {
    // Does nothing while all() is empty.
    if (all().isEmpty()) return
    for (room in quiet - applied.element) {
        client.api.push.setPushRule("global", kind, room, SetPushRule.Request(emptySet()))
            .onSuccess {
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
