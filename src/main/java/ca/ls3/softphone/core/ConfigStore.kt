/*
 * Keeps the stored phone lines and a flat map of string settings as two pretty-printed JSON files
 * in one folder. Nothing is cached: every read goes back to disk under the shared store lock, and
 * every write replaces the file whole through writeAtomic. Unreadable lines set lastError and
 * yield an empty list, while unreadable settings are quietly treated as empty. A flag is a setting
 * whose value is "true", and turning a flag off removes its key.
 */
package ca.ls3.softphone.core

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import java.io.File

/**
 * Settings and stored lines under [dir]. Every call reads and writes the files themselves, so
 * several instances on one folder always agree.
 */
class ConfigStore(private val dir: File = defaultConfigDir) {
    private val accountsFile = File(dir, "accounts.json")
    private val settingsFile = File(dir, "settings.json")
    private val accountList = ListSerializer(StoredAccount.serializer())
    private val settingMap = MapSerializer(String.serializer(), String.serializer())

    /** Set when the saved lines could not be read. */
    var lastError: String? = null
        private set

    init {
        // Reading once here sets lastError right away, so a damaged accounts file can be reported
        // before anyone asks for the lines.
        accounts()
    }

    fun accounts(): List<StoredAccount> = synchronized(storeLock) {
        if (!accountsFile.exists()) return emptyList()
        // A decode failure never throws to the caller: it yields an empty list and leaves its
        // message in lastError until the next good read or save.
        runCatching { json.decodeFromString(accountList, accountsFile.readText()) }
            .onSuccess { lastError = null }
            .getOrElse { lastError = "Saved phone lines could not be read: ${it.message}"; emptyList() }
    }

    fun save(accounts: List<StoredAccount>) = synchronized(storeLock) {
        writeAtomic(accountsFile, json.encodeToString(accountList, accounts))
        lastError = null
    }

    fun setting(key: String): String? = settings()[key]

    /** A null [value] removes the key. */
    fun setSetting(key: String, value: String?) = synchronized(storeLock) {
        val now = settings()
        // No write happens when nothing would change, including removing a key that is already
        // absent (null equals null).
        if (now[key] == value) return
        // The read and the write happen under one lock, which is reentrant, so two setters cannot
        // drop each other's keys.
        writeAtomic(settingsFile, json.encodeToString(settingMap, if (value == null) now - key else now + (key to value)))
    }

    fun flag(key: String): Boolean = setting(key) == "true"

    fun getFlag(key: String): Boolean = flag(key)

    fun setFlag(key: String, value: Boolean) = setSetting(key, if (value) "true" else null)

    private fun settings(): Map<String, String> = synchronized(storeLock) {
        if (!settingsFile.exists()) return emptyMap()
        // Unlike accounts(), a damaged settings file reads as empty and leaves no error behind.
        runCatching { json.decodeFromString(settingMap, settingsFile.readText()) }.getOrDefault(emptyMap())
    }

    private companion object {
        val json = Json { ignoreUnknownKeys = true; prettyPrint = true }
    }
}
