/*
 * Keeps the call log as one JSON array in a file that each change rewrites whole; reads and writes
 * hold storeLock, which the chat session store shares.
 */
package ca.ls3.softphone.core

import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import java.io.File

/** One call in the log; [duration] in seconds, [company] the line's label. */
@Serializable
data class CallLogEntry(
    val timestamp: Long,
    val direction: String,
    val name: String,
    val number: String,
    val answered: Boolean,
    val duration: Int,
    val company: String = "",
    val queue: String? = null,
    val answeredBy: String? = null,
)

/** The call log under [dir], newest first. */
class CallLogStore(dir: File = defaultConfigDir) {
    private val file = File(dir, "calllog.json")
    private val list = ListSerializer(CallLogEntry.serializer())

    fun all(): List<CallLogEntry> = synchronized(storeLock) {
        if (!file.exists()) return emptyList()
        // A missing or malformed file reads as an empty log; unknown keys are ignored.
        runCatching { json.decodeFromString(list, file.readText()) }.getOrDefault(emptyList())
    }

    fun replaceAll(entries: List<CallLogEntry>) = synchronized(storeLock) {
        writeAtomic(file, json.encodeToString(list, entries))
    }

    /**
     * Prepends, keeping newest first; the nested locks are fine because monitors are reentrant.
     */
    fun add(entry: CallLogEntry) = synchronized(storeLock) { replaceAll(listOf(entry) + all()) }

    private companion object {
        val json = Json { ignoreUnknownKeys = true }
    }
}
