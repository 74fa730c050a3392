package ca.ls3.support

import kotlinx.coroutines.sync.withLock

import kotlin.jvm.internal.Ref

/**
 * Writes [Session.groupKind] to `groupkinds.txt`, one tab-separated entry per line, but only
 * when [learned] is set. A write failure is ignored.
 */
internal suspend fun saveGroupKinds(learned: Ref.BooleanRef) {
    // Holding the lock through the write stops parallel learners from changing the map while it is
    // joined.
    Session.groupKindLock.withLock {
        if (learned.element) {
            runCatching {
                Platform.writeText(
                    "groupkinds.txt",
                    Session.groupKind.entries.joinToString("\n") { (id, kind) -> "$id\t$kind" },
                )
            }
        }
    }
}
