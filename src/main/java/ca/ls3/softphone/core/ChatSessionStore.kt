package ca.ls3.softphone.core

import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import java.io.File

/** Chat sessions kept across runs, so a restart does not sign in again: one token per server and extension. */
interface ChatSessionStore {
    fun load(key: String): String?

    /** A null [token] forgets the key. */
    fun save(key: String, token: String?)
}

/** [ChatSessionStore] in `chat-sessions.json` under [dir]. */
class JvmChatSessionStore(dir: File = defaultConfigDir) : ChatSessionStore {
    private val file = File(dir, "chat-sessions.json")
    private val map = MapSerializer(String.serializer(), String.serializer())

    private fun all(): Map<String, String> =
        if (!file.exists()) emptyMap() else runCatching { Json.decodeFromString(map, file.readText()) }.getOrDefault(emptyMap())

    override fun load(key: String): String? = synchronized(storeLock) { all()[key] }

    override fun save(key: String, token: String?) = synchronized(storeLock) {
        val now = all()
        if (now[key] != token) writeAtomic(file, Json.encodeToString(map, if (token == null) now - key else now + (key to token)))
    }
}
