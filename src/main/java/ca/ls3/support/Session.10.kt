package ca.ls3.support

import de.connect2x.trixnity.client.MatrixClient
import de.connect2x.trixnity.client.MatrixClientConfiguration
import de.connect2x.trixnity.client.getMedia
import de.connect2x.trixnity.client.store.Room
import de.connect2x.trixnity.core.model.events.ClientEvent
import de.connect2x.trixnity.core.model.events.m.ReactionEventContent
import de.connect2x.trixnity.core.model.events.m.room.RedactionEventContent
import de.connect2x.trixnity.core.model.events.m.space.ChildEventContent
import de.connect2x.trixnity.utils.RetryFlowDelayConfig
import io.ktor.client.HttpClientConfig
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.HttpTimeoutConfig
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlin.time.Duration

object Session {
    sealed interface Activation {
        data class Connected(val client: MatrixClient) : Activation
        data class NeedEmailCode(val challenge: String, val email: String, val minutes: Int) : Activation
    }
    /**
     * A missing or non-primitive field gives null.
     */
    private fun activateStringField(json: JsonObject, k: String): String? =
        (json[k] as? JsonPrimitive)?.content

    private fun portalSignInStringField(json: JsonObject, k: String): String? =
        (json[k] as? JsonPrimitive)?.content

    private fun HttpTimeoutConfig.portalHttpTimeoutConfig(connectMs: Long, requestMs: Long) {
        connectTimeoutMillis = connectMs
        requestTimeoutMillis = requestMs
    }

    private fun HttpClientConfig<*>.portalHttpConfig(connectMs: Long, requestMs: Long) {
        // Non-2xx responses are returned to the caller instead of being thrown.
        expectSuccess = false
        install(HttpTimeout) {
            portalHttpTimeoutConfig(connectMs, requestMs)
        }
    }

    private fun ClientEvent.RoomEvent.isMessageNotReactionOrRedaction(): Boolean =
        this is ClientEvent.RoomEvent.MessageEvent &&
            content !is ReactionEventContent &&
            content !is RedactionEventContent

    private fun MatrixClientConfiguration.createConfig() {
        // The client engine is replaced only when the platform supplies a factory; otherwise the
        // library default stays.
        Platform.httpEngine?.invoke()?.let { httpClientEngine = it }
        // Sent outbox messages are removed 60 seconds after sending.
        deleteSentOutboxMessageDelay = Duration.parse("60s")
        syncErrorDelayConfig = RetryFlowDelayConfig(
            scheduleLimit = Duration.parse("10s")
        )
        // Only messages other than reactions and redactions count as relevant events.
        lastRelevantEventFilter = { it.isMessageNotReactionOrRedaction() }
    }

    private var client: MatrixClient? = null

    /** Sort key from the space child order; children without an order sort last. */
    private fun Channel.childOrder(children: Map<String, ChildEventContent>): String =
        children[roomId.full]?.order ?: "\uFFFF"

    private fun Channel.name(): String = name

    private fun Company.hasParent(): Boolean = parentId.isNotEmpty()

    /**
     * Companies without a parent name sort under their own name, ignoring case.
     */
    private fun Company.parentNameSortKey(): String =
        (parentName.ifEmpty { name }).lowercase()

    private fun Company.nameSortKey(): String = name.lowercase()

    /**
     * Rooms without an explicit name show their full room ID.
     */
    fun displayName(r: Room): String = r.name?.explicitName ?: r.roomId.full

    suspend fun image(c: MatrixClient, mxc: String, size: Long = 96): ByteArray? =
        runCatching {
            // The same 4,000,000-byte cap goes to the server request and to the local read, so an
            // oversized body fails here and comes back as null.
            val bytes = 4_000_000L
            c.media.getThumbnail(mxc, size, size, bytes).getOrThrow().toByteArray(sizeLimit = bytes)
        }.getOrNull()

}
