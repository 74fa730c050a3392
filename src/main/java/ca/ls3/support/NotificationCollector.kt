package ca.ls3.support

import de.connect2x.trixnity.client.MatrixClient
import de.connect2x.trixnity.client.room
import de.connect2x.trixnity.client.store.TimelineEvent
import de.connect2x.trixnity.client.store.type
import de.connect2x.trixnity.core.model.events.m.RelatesTo
import de.connect2x.trixnity.core.model.events.m.room.RoomMessageEventContent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.first

/** Collects incoming timeline events into notifications and bookkeeping. */
internal class NotificationCollector(
    private val state: AppState,
    private val client: MatrixClient,
    private val scope: CoroutineScope,
) : FlowCollector<TimelineEvent> {

    override suspend fun emit(te: TimelineEvent) {
        val roomId = te.event.roomId
        state.indexEvent(client, roomId, te)    // index every event first
        if (te.event.sender == client.userId) return  // never ping ourselves for our own messages
        val content = te.content?.getOrNull()
        val msg = content as? RoomMessageEventContent ?: return
        if (msg.relatesTo is RelatesTo.Replace) return  // ignore edit events
        // A direct mention of the user: remember the event id and time for this room.
        val mentioned = (msg as? RoomMessageEventContent.TextBased.Text)
            ?.mentions?.users?.contains(client.userId) == true
        if (mentioned) {
            state.mentionAt[roomId] = te.event.id to te.event.originTimestamp
            state.saveMentions()
        }

        // A fresh incoming call (under 45 s old). DM call = ring; a group call in a small
        // group (up to 8 people) = a notice plus a ring card; bigger groups = a plain
        // notification to open and join. The allowlist gates both; mute gates group calls.
        if (msg is RoomMessageEventContent.Unknown && msg.type == CALL_TYPE &&
            Platform.now() - te.event.originTimestamp < RING_MS) {
            val callInfo = callOf(msg.raw)?.takeIf { state.callAllowed(it) }
            val group = state.channel(roomId)?.takeIf { it.group.isNotEmpty() }
            if (callInfo != null && (state.isDm(roomId) || group != null)) {
                val who = state.nameOf(client, roomId, te.event.sender)
                val memberCount = if (group == null) 2
                    else runCatching { client.room.getById(roomId).first()?.name
                        ?.let { it.heroes.size + it.otherUsersCount + 1 } }.getOrNull() ?: Int.MAX_VALUE
                val kind = if (callInfo.video) "video call" else "call"
                state.noteOpen { state.openFromList(roomId) }
                if (group == null) {
                    state.ringing = Ringing(roomId, who, callInfo, Platform.now())
                    Platform.notify(if (callInfo.video) "$who is video calling you" else "$who is calling you",
                                    "Open to join", state.soundOn)
                } else if (!state.isMuted(roomId)) {
                    if (memberCount <= GROUP_RING) {
                        state.ringing = Ringing(roomId, who, callInfo, Platform.now(), group = group.name)
                        Platform.notify("$who is calling ${group.name}", "Open to join the $kind",
                                        state.soundOn)
                    } else {
                        Platform.notify(group.name, "$who started a $kind. Open to join.", state.soundOn)
                    }
                }
                return
            }
        }

        if (state.chatVisible(roomId)) return           // you're reading this room
        if (!state.worthAPopUp(te)) return

        state.newCount[roomId] = (state.newCount[roomId] ?: 0) + 1
        val deskRoute = state.desk.isSessionRoom(roomId) || runCatching {
            client.room.getById(roomId).first()?.type?.name in SUPPORT_ROOM_TYPES
        }.getOrDefault(false)
        if (!deskRoute) {
            // Team-channel route: muted rooms stay silent unless you're mentioned. Private
            // companies are titled by channel name, others by "Company · channel".
            val ch = state.channel(roomId)
            val co = state.companyOf(roomId)
            if (!mentioned && state.isMuted(roomId)) return
            if (ch != null && state.isAnnouncements(ch)) {
                // Announcements get their own title and, where the platform offers one,
                // their own notifier.
                state.noteOpen { state.openFromList(roomId) }
                val who = state.nameOf(client, roomId, te.event.sender)
                val body = "$who: ${msg.body.take(180)}"
                val title = "Announcement" + (co?.name?.let { " · $it" } ?: "")
                (Platform.notifyAnnouncement ?: { t, b, s -> Platform.notify(t, b, s) }).invoke(title, body, state.soundOn)
                return
            }
            val title = if (co?.`private` == true) ch?.name ?: "Private message"
                else listOfNotNull(co?.name, ch?.let { if (it.group.isNotEmpty()) it.name else "#${it.name}" })
                    .joinToString(" · ").ifBlank { "LS3 Support" }
            val who = state.nameOf(client, roomId, te.event.sender)
            state.noteOpen { state.openFromList(roomId) }
            Platform.notify(title, (if (mentioned) "$who mentioned you: " else "$who: ") + msg.body.take(180), state.soundOn)
            return
        }

        // Customer support: notify only for rooms the desk takes notifications for;
        // otherwise just refresh the queue.
        if (state.desk.notifies(roomId)) {
            val s = state.desk.homeIn(roomId) ?: return
            state.noteOpen { state.openSupport(); state.desk.session(s.id)?.let { ss -> state.desk.open(ss) } }
            Platform.notify("Customer support · ${s.label}", msg.body.take(180), state.soundOn)
        } else {
            state.desk.refreshSoon()
        }
    }

}
