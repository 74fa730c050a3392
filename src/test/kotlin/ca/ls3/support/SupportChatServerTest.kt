package ca.ls3.support

import de.connect2x.trixnity.client.CryptoDriverModule
import de.connect2x.trixnity.client.MatrixClient
import de.connect2x.trixnity.client.MediaStoreModule
import de.connect2x.trixnity.client.RepositoriesModule
import de.connect2x.trixnity.client.create
import de.connect2x.trixnity.client.cryptodriver.vodozemac.vodozemac
import de.connect2x.trixnity.client.media
import de.connect2x.trixnity.client.media.inMemory
import de.connect2x.trixnity.client.room
import de.connect2x.trixnity.client.room.message.file
import de.connect2x.trixnity.client.room.message.react
import de.connect2x.trixnity.client.room.message.replace
import de.connect2x.trixnity.client.room.message.text
import de.connect2x.trixnity.client.store.repository.inMemory
import de.connect2x.trixnity.client.store.membership
import de.connect2x.trixnity.clientserverapi.client.MatrixClientAuthProviderData
import de.connect2x.trixnity.clientserverapi.client.classicLoginWithPassword
import de.connect2x.trixnity.clientserverapi.model.authentication.IdentifierType
import de.connect2x.trixnity.clientserverapi.model.room.CreateRoom
import de.connect2x.trixnity.core.model.UserId
import de.connect2x.trixnity.core.model.events.InitialStateEvent
import de.connect2x.trixnity.core.model.events.RedactedEventContent
import de.connect2x.trixnity.core.model.events.m.ReactionEventContent
import de.connect2x.trixnity.core.model.events.m.RelatesTo
import de.connect2x.trixnity.core.model.events.m.room.EncryptionEventContent
import de.connect2x.trixnity.core.model.events.m.room.Membership
import de.connect2x.trixnity.core.model.events.m.room.RoomMessageEventContent
import io.ktor.http.Url
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import stubs.StubServers
import stubs.SupportServers
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs

class SupportChatServerTest {
    @Test
    fun encryptedDirectChatBetweenTwoClients() = runBlocking {
        if (System.getenv("MX_DEBUG") != null) de.connect2x.lognity.api.backend.Backend.set(object : de.connect2x.lognity.api.backend.Backend by de.connect2x.lognity.api.backend.NoopBackend {
            override fun createLogger(name: String?, spec: de.connect2x.lognity.api.context.ContextSpec) = object : de.connect2x.lognity.api.logger.Logger {
                override val config get() = de.connect2x.lognity.api.logger.NoopLogger.config
                override val context get() = de.connect2x.lognity.api.logger.NoopLogger.context
                override var isEnabled: Boolean get() = true; set(v) {}
                override var level: de.connect2x.lognity.api.logger.Level get() = de.connect2x.lognity.api.logger.Level.DEBUG; set(v) {}
                override fun log(level: de.connect2x.lognity.api.logger.Level, fn: de.connect2x.lognity.api.ansi.AnsiScope.() -> Any) { System.err.println("[log] $level $name: " + fn(de.connect2x.lognity.api.ansi.AnsiScope)) }
                override fun log(marker: de.connect2x.lognity.api.marker.Marker?, level: de.connect2x.lognity.api.logger.Level, fn: de.connect2x.lognity.api.ansi.AnsiScope.() -> Any) = log(level, fn)
            }
        })
        val dir = Files.createTempDirectory("support").toFile()
        File("stubs/data").listFiles()!!.filter { it.name.endsWith(".json") }.forEach { it.copyTo(File(dir, it.name)) }
        StubServers.trustIn(dir)
        val servers = SupportServers(dir)
        val server = StubServers.start(dir, listOf(servers.service(0))).single()
        val base = Url("https://localhost:${StubServers.portOf(server)}")
        suspend fun client(user: String, pass: String): MatrixClient {
            val auth = MatrixClientAuthProviderData.classicLoginWithPassword(base, IdentifierType.User(user), pass).getOrThrow()
            return MatrixClient.create(RepositoriesModule.inMemory(), MediaStoreModule.inMemory(), CryptoDriverModule.vodozemac(), auth).getOrThrow()
                .also { it.startSync() }
        }
        try {
            withTimeout(120_000) { coroutineScope {
                val alice = client("alice", "alice-pass")
                val bob = client("bob", "bob-pass")
                val room = alice.api.room.createRoom(invite = setOf(bob.userId), isDirect = true, preset = CreateRoom.Request.Preset.TRUSTED_PRIVATE,
                    initialState = listOf(InitialStateEvent(EncryptionEventContent(), ""))).getOrThrow()
                bob.room.getById(room).filterNotNull().first { it.membership == Membership.INVITE }
                bob.api.room.joinRoom(room).getOrThrow()
                alice.room.getById(room).filterNotNull().first { it.membership == Membership.JOIN }
                suspend fun seen(f: (de.connect2x.trixnity.client.store.TimelineEvent) -> Boolean) =
                    bob.room.getTimelineEventsFromNowOn().first { it.event.roomId == room && f(it) }
                val hello = async { seen { (it.content?.getOrNull() as? RoomMessageEventContent.TextBased.Text)?.body == "hello" } }
                alice.room.sendMessage(room) { text("hello") }
                val first = hello.await().event.id
                val edit = async { seen { (it.content?.getOrNull()?.let { c -> (c as? RoomMessageEventContent)?.relatesTo } as? RelatesTo.Replace)?.eventId == first } }
                alice.room.sendMessage(room) { text("hello again"); replace(first) }
                edit.await()
                val react = async { seen { (it.content?.getOrNull() as? ReactionEventContent)?.relatesTo?.key == "+1" } }
                alice.room.sendMessage(room) { react(first, "+1") }
                react.await()
                alice.api.room.redactEvent(room, first).getOrThrow()
                bob.room.getTimelineEvent(room, first).filterNotNull().first { it.event.content is RedactedEventContent }
                val got = async { seen { it.content?.getOrNull() is RoomMessageEventContent.FileBased.File } }
                alice.room.sendMessage(room) { file("notes.txt", flowOf("file body".encodeToByteArray()), fileName = "notes.txt", size = 9) }
                val f = got.await().content!!.getOrThrow() as RoomMessageEventContent.FileBased.File
                val bytes = bob.media.getEncryptedMedia(f.file!!).getOrThrow().toByteArray()
                assertEquals("file body", bytes?.decodeToString())
                listOf(alice, bob).forEach { it.closeSuspending() }
            } }
        } finally {
            server.stop(0, 0)
        }
    }
}
