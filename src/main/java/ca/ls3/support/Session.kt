package ca.ls3.support

import de.connect2x.trixnity.client.CryptoDriverModule
import de.connect2x.trixnity.client.MatrixClient
import de.connect2x.trixnity.client.MediaStoreModule
import de.connect2x.trixnity.client.RepositoriesModule
import de.connect2x.trixnity.client.create
import de.connect2x.trixnity.client.cryptodriver.vodozemac.vodozemac
import de.connect2x.trixnity.client.media.okio.okio
import de.connect2x.trixnity.client.store.repository.room.room
import de.connect2x.trixnity.clientserverapi.client.MatrixClientAuthProviderData
import de.connect2x.trixnity.core.model.RoomId
import de.connect2x.trixnity.core.model.events.m.space.ChildEventContent

import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.plugins.HttpTimeout
import io.ktor.http.Url

import kotlin.time.TimeSource
import kotlinx.coroutines.sync.Mutex

import okio.Path.Companion.toPath

object Session {
    val baseUrl = Url("https://support.helpdesk.example")
    val PRIVATE_ID = RoomId("!private:ls3.local")
    val INBOX_ID = RoomId("!inbox:ls3.local")
    const val COMPANY_STATE = "ca.ls3.company"
    var client: MatrixClient? = null
        private set

    private var heldBack: Set<String> = emptySet()

    private var heldRuns: Long = 0L

    private var heldShown: Long = 0L

    private val heldLock = Mutex()

    const val GROUP_STATE = "ca.ls3.group"

    /**
     * Group kinds ("", "public" or "private") read from groupkinds.txt, one
     * tab-separated pair per line; empty when the file cannot be read.
     */
    private val groupKind: HashMap<String, String> by lazy {
        runCatching {
            // The !! throw on a missing file is caught by runCatching, giving an empty map. Lines
            // without exactly one tab are dropped, and a repeated key keeps its last line.
            Platform.readText("groupkinds.txt")!!.lines()
                .mapNotNull { it.split('\t').takeIf { p -> p.size == 2 }?.let { p -> p[0] to p[1] } }
                .filter { it.second in setOf("", "public", "private") }
                .toMap(HashMap())
        }.getOrElse { hashMapOf() }
    }
    private val groupKindLock = Mutex()
    const val DM_STATE = "ca.ls3.dm"

    private val dmCompanies: HashMap<String, String> = hashMapOf()

    private val childLock = Mutex()
    private val childAsked =
        HashMap<String, Pair<TimeSource.Monotonic.ValueTimeMark, Map<String, ChildEventContent>>>()

    /** Runs [call] on a short-lived client; the client and its engine are closed afterwards. */
    private suspend fun <T> portalHttp(
        connectMs: Long,
        requestMs: Long,
        call: suspend (HttpClient) -> T,
    ): T {
        val engine = Platform.httpEngine?.invoke()
        val cfg: HttpClientConfig<*>.() -> Unit = {
            install(HttpTimeout) {
                connectTimeoutMillis = connectMs
                requestTimeoutMillis = requestMs
            }
        }
        val http = if (engine != null) HttpClient(engine, cfg) else HttpClient(cfg)
        try {
            // The finally block closes both even when call throws or is cancelled.
            return call(http)
        } finally {
            http.close()
            // A client built from a supplied engine leaves that engine open, so it is closed here
            // too; with the default engine it is null.
            engine?.close()
        }
    }

    private val dbPath: String
        get() = Platform.dataDir.trimEnd('/', '\\') + "/chat.db"

    private val mediaPath: String
        get() = Platform.dataDir.trimEnd('/', '\\') + "/media"

    private suspend fun create(auth: MatrixClientAuthProviderData?): Result<MatrixClient> =
        MatrixClient.create(
            RepositoriesModule.room(Platform.roomDatabase(dbPath)),
            MediaStoreModule.okio(mediaPath.toPath()),
            CryptoDriverModule.vodozemac(),
            auth,
        ) { }

    suspend fun restore(): MatrixClient? {
        // Without stored chat data, no client is created and client is left unchanged.
        if (!Platform.hasChatData()) return null
        // A store that cannot be opened is discarded.
        val c = create(null).getOrElse {
            wipe()
            return null
        }
        // Sync starts before the client is published, so client stays null if startSync throws.
        c.startSync()
        client = c
        return c
    }
}
