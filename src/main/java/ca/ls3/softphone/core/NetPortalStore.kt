package ca.ls3.softphone.core

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.io.File

/** What is paired with the network portal and what was last seen there. */
interface NetPortalStore {
    /** The first paired host and its token. */
    var host: String
    var token: String
    /** The first paired network's company name. */
    var portalUser: String
    var pollSeconds: Int
    /** Every paired network, as [encodeNetworks] writes them. */
    var networksJson: String
    /** The last reading, "time|total|down". */
    var lastSnapshot: String
    /** [seenKey]s of the alerts already announced. */
    var announced: Set<Int>
}

/** [NetPortalStore] in `netportal.json` under [dir], with the desktop alarm's settings. */
class JvmNetPortalStore(dir: File = defaultConfigDir) : NetPortalStore {
    private val file = File(dir, "netportal.json")

    @Serializable
    private data class Saved(
        val host: String = "",
        val token: String = "",
        val portalUser: String = "",
        val pollSeconds: Int = 60,
        val networks: String = "",
        val lastSnapshot: String = "",
        val announced: Set<Int> = emptySet(),
        val alarmOnCritical: Boolean = true,
        val alarmToneId: String = "",
    )

    private fun read(): Saved = synchronized(storeLock) {
        if (!file.exists()) return Saved()
        runCatching { json.decodeFromString(Saved.serializer(), file.readText()) }.getOrDefault(Saved())
    }

    private fun write(change: Saved.() -> Saved) = synchronized(storeLock) {
        writeAtomic(file, json.encodeToString(Saved.serializer(), read().change()))
    }

    override var host: String get() = read().host; set(v) = write { copy(host = v) }
    override var token: String get() = read().token; set(v) = write { copy(token = v) }
    override var portalUser: String get() = read().portalUser; set(v) = write { copy(portalUser = v) }
    override var pollSeconds: Int get() = read().pollSeconds; set(v) = write { copy(pollSeconds = v) }
    override var networksJson: String get() = read().networks; set(v) = write { copy(networks = v) }
    override var lastSnapshot: String get() = read().lastSnapshot; set(v) = write { copy(lastSnapshot = v) }
    override var announced: Set<Int> get() = read().announced; set(v) = write { copy(announced = v) }
    /** Sound the alarm while a critical alert is open. */
    var alarmOnCritical: Boolean get() = read().alarmOnCritical; set(v) = write { copy(alarmOnCritical = v) }
    /** The alarm's tone; empty for the default. */
    var alarmToneId: String get() = read().alarmToneId; set(v) = write { copy(alarmToneId = v) }

    private companion object {
        val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    }
}
