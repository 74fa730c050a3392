/*
 * Renders an open chat room: ChannelView shows nothing unless a channel and a client exist, and
 * then stacks the header, a timeline laid out in reverse, notes for typing and errors, and either
 * the composer or a notice that posting is limited, with a members panel beside them in wide
 * layouts. The reply and edit targets live in ChannelView and reach the timeline as callbacks;
 * picking one clears the other, and editing copies the message text into the shared draft that the
 * composer sends. Each message row reads its reaction aggregate from the client and opens a menu
 * for reactions, reply, edit, save and delete. Server work runs on state.scope coroutines and
 * reports failures through sendError or fileNotice. Files that are picked, pasted, dropped,
 * photographed or sent from a choice button all go through sendPicked, which checks the size and
 * relay limits before it uploads.
 */
package ca.ls3.support

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.connect2x.trixnity.client.MatrixClient
import de.connect2x.trixnity.client.room
import de.connect2x.trixnity.client.room.getTimelineEventReactionAggregation
import de.connect2x.trixnity.core.model.EventId
import de.connect2x.trixnity.core.model.RoomId
import de.connect2x.trixnity.core.model.UserId
import io.ktor.http.ContentType
import io.ktor.http.decodeURLPart
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch

/**
 * The reactions at the top of every message menu. Tapping one toggles it, using the user's own
 * entries for that key from the message's reaction aggregate.
 */
private val QUICK_REACTIONS = listOf("👍", "❤️", "😄", "🎉", "👀")

/** The open conversation: its header, the timeline, who is typing, and the composer; files drop onto it. */
@Composable
internal fun ChannelView(state: AppState, wide: Boolean, header: Boolean = true) {
    // c is the client that every child below uses for server calls, so nothing renders until it
    // exists.
    val room = state.openChannel ?: return
    val c = state.client ?: return
    val p = LocalPalette.current
    // replyTo and editing are keyed on the room, so switching rooms drops a pending reply or edit.
    // The timeline callbacks keep at most one of the two set.
    var replyTo by remember(room) { mutableStateOf<Message?>(null) }
    var editing by remember(room) { mutableStateOf<Message?>(null) }
    // Not keyed on the room, so the panel stays toggled across rooms. It only shows in wide
    // layouts.
    var members by remember { mutableStateOf(false) }
    var dragging by remember { mutableStateOf(false) }
    // Where the platform has no fileDrop the modifier is plain. The first callback sets dragging,
    // which tints the background. The second sends each dropped file through sendPicked.
    val drop = Platform.fileDrop?.invoke({ dragging = it }, { fs -> fs.forEach { state.sendPicked(c, room, it) } }) ?: Modifier
    Row(Modifier.fillMaxSize().then(drop).background(if (dragging) p.accentTint else p.ground)) {
        Column(Modifier.weight(1f).fillMaxHeight()) {
            if (header) ChannelHeader(state, c, room, wide) { members = !members }
            // Replying clears editing. Editing clears replyTo and loads the message text into
            // state.draft, so the composer starts from the old text.
            Timeline(state, c, room, Modifier.weight(1f), { replyTo = it; editing = null }) {
                editing = it; replyTo = null; state.draft = it.text
            }
            // The typing flow is remembered per room and collected with "" as its first value, so
            // no note shows until it emits non-empty text.
            val typing by remember(room) { TypingLineFlow(typingLine(c.room.usersTyping, room, c), state, c, room.full) }.collectAsState("")
            if (typing.isNotEmpty()) Note(typing)
            // Tapping an error or file notice clears it.
            state.sendError?.let { Note(it, p.bad, Modifier.clickable { state.sendError = null }.padding(horizontal = 16.dp, vertical = 4.dp)) }
            state.fileNotice?.let { Note(it, null, Modifier.clickable { state.fileNotice = null }.padding(horizontal = 16.dp, vertical = 4.dp)) }
            val ch = state.channel(room)
            // A missing postable entry counts as not allowed, because only a value of true passes.
            // A room without a channel always gets the composer.
            if (ch != null && state.isAnnouncements(ch) && state.postable[room] != true) Note("Only admins post in this channel.")
            else Composer(state, c, room, replyTo, editing) { replyTo = null; editing = null }
        }
        // Needs both the toggle and a wide layout. Narrow headers have no Members button either.
        if (members && wide) MembersPanel(state, room, Modifier.width(250.dp))
    }
}

/**
 * Header bar. The title falls back from the channel name to the desk's home label and then to
 * "Conversation". For rooms that are not DMs, the subtitle joins the company name and "in <parent
 * group>" with " · " and drops whichever is missing.
 */
@Composable
private fun ChannelHeader(state: AppState, c: MatrixClient, room: RoomId, wide: Boolean, onMembers: () -> Unit) {
    val p = LocalPalette.current
    val ch = state.channel(room)
    val co = state.companyOf(room)
    // Both flags are read from state on each composition. The buttons below change the local set
    // first so the icon flips at once, and then persist the new value, !fav or !muted, in a
    // coroutine.
    val fav = room.full in state.favourites
    val muted = state.isMuted(room)
    var menu by remember { mutableStateOf(false) }
    Row(Modifier.fillMaxWidth().background(p.card).padding(horizontal = 6.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        if (!wide) IconButton(state::closeChannel) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = p.ink) }
        Column(Modifier.weight(1f).padding(start = 8.dp)) {
            Text(ch?.name ?: state.desk.homeIn(room)?.label ?: "Conversation", color = p.ink, fontSize = 16.sp, fontWeight = Wt.semiBold, maxLines = 1)
            Text(if (state.isDm(room)) "Direct message" else listOfNotNull(co?.name, state.groups.parentOf(room)?.let { "in ${it.name}" }).joinToString(" · "),
                color = p.muted, fontSize = 12.sp, maxLines = 1)
        }
        IconButton({
            state.favourites = if (fav) state.favourites - room.full else state.favourites + room.full
            state.scope.launch { state.toggleFavourite(!fav, c, room.full) }
        }) { Icon(if (fav) Icons.Default.Star else Icons.Default.StarBorder, if (fav) "Remove from favourites" else "Add to favourites", tint = if (fav) p.notice else p.muted) }
        IconButton({
            state.muted = if (muted) state.muted - room.full else state.muted + room.full
            state.scope.launch { state.toggleMute(!muted, c, room.full) }
        }) { Icon(if (muted) Icons.Default.NotificationsOff else Icons.Default.Notifications, if (muted) "Unmute" else "Mute", tint = p.muted) }
        // Call buttons appear only when the app profile lists calls. Iterating false and then true
        // yields a voice button followed by a video button. callBusy is set before the request
        // launches and disables both buttons until it is cleared again.
        if (!state.appProfile?.calls.isNullOrEmpty()) listOf(false, true).forEach { video ->
            IconButton({
                state.callBusy = true
                state.scope.launch { state.startCallRequest(room, co?.spaceId?.full.orEmpty(), video, c) }
            }, enabled = !state.callBusy) { Icon(if (video) Icons.Default.Videocam else Icons.Default.Call, if (video) "Video call" else "Call", tint = p.muted) }
        }
        if (wide) IconButton(onMembers) { Icon(Icons.Default.Group, "Members", tint = p.muted) }
        Box {
            IconButton({ menu = true }) { Icon(Icons.Default.MoreVert, "More", tint = p.muted) }
            // The menu sits in the same Box as the More button so the dropdown anchors to it.
            RoomMenu(state, c, room, menu) { menu = false }
        }
    }
}

/** Group actions for a group room, leaving for a direct conversation. */
@Composable
private fun RoomMenu(state: AppState, c: MatrixClient, room: RoomId, open: Boolean, close: () -> Unit) {
    val g = state.groups
    // A non-null info means a group room. canManage decides whether add, rename and remove
    // sub-group are offered.
    val info = g.info(room)
    // null means the rename popup is closed. Otherwise it holds the name being edited.
    var renaming by remember { mutableStateOf<String?>(null) }
    DropdownMenu(open, close, containerColor = LocalPalette.current.card) {
        if (info != null) {
            if (info.canManage) {
                MenuItem("Add people", close) { g.openAdd(room) }
                MenuItem("Rename", close) { renaming = info.name }
            }
            if (g.canAddSub(room)) MenuItem("New sub-group", close) { g.subFor = room }
            if (g.isSub(room) && info.canManage) MenuItem("Remove sub-group", close) { g.removeSub(room) }
            MenuItem("Leave group", close) { g.leave(room) }
        }
        // The channel is closed before the leave request runs, so the view no longer shows the
        // room while it is being left.
        if (state.isDm(room)) MenuItem("Leave conversation", close) {
            state.closeChannel()
            state.scope.launch { leaveDm(c, room) }
        }
        MenuItem("Mark as read", close) { state.markRead(room) }
    }
    // The rename popup is a second dropdown that stays open while renaming is non-null. Dismissing
    // it resets renaming to null.
    renaming?.let { name ->
        DropdownMenu(true, { renaming = null }, containerColor = LocalPalette.current.card) {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                PlainField(name, { renaming = it }, "Group name", Modifier.width(240.dp))
                // Disabled for a blank name or while the groups state is busy. g.rename receives a
                // callback that closes the popup.
                PlainButton("Rename", { g.rename(room, name) { renaming = null } }, name.isNotBlank() && !g.busy, strong = true)
            }
        }
    }
}

@Composable
private fun MenuItem(label: String, close: () -> Unit, act: () -> Unit) = DropdownMenuItem({ Text(label) }, { close(); act() })

@Composable
private fun Timeline(state: AppState, c: MatrixClient, room: RoomId, modifier: Modifier, onReply: (Message) -> Unit, onEdit: (Message) -> Unit) {
    val list = rememberLazyListState()
    val msgs = state.messages
    // Display names of the members, passed to each row's MarkdownText.
    val names = state.members.map { it.name }
    // An ISO date string in the same form as dayOf, so plain string equality tells whether a
    // message is from today.
    val today = LocalDate.now().toString()
    // Reruns when jumpTo or the message list changes. If the target is not loaded yet,
    // indexOfFirst gives -1 and nothing happens, so the jump waits for a later list that contains
    // the id.
    LaunchedEffect(state.jumpTo, msgs) {
        val i = msgs.indexOfFirst { it.id == state.jumpTo }
        if (i >= 0) { list.scrollToItem(i); state.lostJump() }
    }
    Box(modifier.fillMaxWidth()) {
        // With reverseLayout, item 0 is drawn at the bottom, so msgs is read newest first and
        // msgs[i + 1] is the next older message.
        LazyColumn(Modifier.fillMaxSize(), list, PaddingValues(12.dp), reverseLayout = true) {
            itemsIndexed(msgs, key = { _, m -> m.id }) { i, m ->
                Column {
                    val day = dayOf(m.time)
                    // A day bar is added when this is the oldest loaded message or the older
                    // neighbour falls on another day. Example: if msgs[0] is Tuesday and msgs[1]
                    // is Monday, then at i=0 the days differ and a Tuesday bar sits above msgs[0],
                    // and at i=1 the last index adds a Monday bar.
                    if (i == msgs.lastIndex || dayOf(msgs[i + 1].time) != day)
                        Note(dayBarLabel(day, today), null, Modifier.padding(vertical = 8.dp))
                    // take(i) is the messages newer than this one, so choice buttons show only
                    // while the user has sent nothing since. Example: at i=2 with msgs[0] mine,
                    // the buttons are hidden.
                    MessageRow(state, c, room, m, m.choices.isNotEmpty() && msgs.take(i).none { it.mine }, names, onReply, onEdit)
                }
            }
            // Added after all messages, so the reversed layout puts the button at the top.
            if (state.moreHistory) item { Box(Modifier.fillMaxWidth(), Alignment.Center) { PlainButton("Load older messages", state::loadOlder) } }
        }
        // Shown only on platforms that supply a scrollbar.
        Platform.chatScrollbar?.invoke(list, Modifier.align(Alignment.CenterEnd).fillMaxHeight())
    }
}

/**
 * Converts epoch milliseconds to the local-zone calendar day as a LocalDate string, so two times
 * match exactly when they fall on the same local day.
 */
private fun dayOf(ms: Long) = Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).toLocalDate().toString()

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun MessageRow(
    state: AppState, c: MatrixClient, room: RoomId, m: Message, unanswered: Boolean, names: List<String>,
    onReply: (Message) -> Unit, onEdit: (Message) -> Unit,
) {
    val p = LocalPalette.current
    // Ids starting with "tx-" mark messages that exist only locally. They get no reactions and no
    // menu, because the click handler below is disabled for them.
    val real = !m.id.startsWith("tx-")
    var menu by remember { mutableStateOf(false) }
    var person by remember { mutableStateOf(false) }
    // Remembered per message id. Local messages get a single empty list instead of a client query.
    val reactions by remember(m.id) {
        if (real) ReactionsFlow(c.room.getTimelineEventReactionAggregation(room, EventId(m.id)), c, state, room.full) else flowOf(emptyList())
    }.collectAsState(emptyList())
    Column(Modifier.fillMaxWidth().padding(vertical = 3.dp), horizontalAlignment = if (m.mine) Alignment.End else Alignment.Start) {
        // The sender line shows only on other people's messages. Tapping it opens PersonMenu: one
        // callback aims the DM popup at the sender, and the other starts a DM from the room's
        // company space.
        if (!m.mine) Box {
            Text(m.senderName, Modifier.clickable { person = true }, color = p.muted, fontSize = 12.sp, fontWeight = Wt.medium)
            PersonMenu(state, person, m.senderName, { person = false }, {
                state.dmPopupName = m.senderName; state.dmTarget = DmTarget.Reply(m.sender)
            }, {
                val home = state.companyOf(room)?.spaceId?.full.orEmpty()
                state.scope.launch { startSenderDm(m, state, home, c) }
            }, m.sender)
        }
        // The quote shows only when the replied-to message is among the loaded messages. Otherwise
        // nothing is drawn.
        m.replyTo?.let { r -> state.messages.firstOrNull { it.id == r } }?.let {
            Text("↪ ${it.senderName}: ${it.text}", Modifier.widthIn(max = 480.dp), color = p.faint, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Box {
            val ink = if (m.mine) p.onBubbleMine else p.ink
            Column(Modifier.widthIn(max = 520.dp).clip(RoundedCornerShape(12.dp)).background(if (m.mine) p.bubbleMine else p.card)
                .then(if (m.mentionsMe) Modifier.border(1.dp, p.notice, RoundedCornerShape(12.dp)) else Modifier)
                .combinedClickable(enabled = real, onLongClick = { menu = true }, onClick = { menu = true }).padding(horizontal = 12.dp, vertical = 7.dp)) {
                val a = m.attachment
                if (a != null) AttachmentView(state, c, m, a)
                // The text is skipped when it only repeats the attachment's file name.
                if (a == null || m.text != a.name) MarkdownText(m.text, names, ink, if (m.mine) ink else p.accent, p)
                // A shared-file link in the text asks for its card once per ref. The card appears
                // when files.cards holds it.
                fileRefIn(m.text)?.let { ref ->
                    LaunchedEffect(ref) { state.files.loadCard(ref) }
                    state.files.cards[ref]?.let { e -> FileCard(e) { state.files.preview(e) } }
                }
            }
            MessageMenu(state, c, room, m, menu, reactions, { menu = false }, onReply, onEdit)
        }
        // "scan" and "photo" use the platform hooks and do nothing where these are missing. Any
        // other action sends the choice label as text.
        if (unanswered) Row(Modifier.horizontalScroll(rememberScrollState()).padding(top = 4.dp)) {
            m.choices.forEach { ch ->
                Pill(ch.label, false) {
                    when (ch.action) {
                        "scan" -> Platform.scanLabel?.invoke { state.sendText(it) }
                        "photo" -> Platform.takePhoto?.invoke { f -> f?.let { state.sendPicked(c, room, it) } }
                        else -> state.sendText(ch.label)
                    }
                }
            }
        }
        // The join button appears only for calls that callAllowed accepts.
        m.call?.takeIf(state::callAllowed)?.let { call ->
            Box(Modifier.padding(top = 4.dp)) { PlainButton(if (call.video) "Join the video call" else "Join the call", { state.joinCall(call) }, strong = true) }
        }
        // A pill is highlighted when the user has their own entries for that key, and tapping it
        // passes those entries to toggleReaction.
        if (reactions.isNotEmpty()) Row(Modifier.padding(top = 3.dp)) {
            reactions.forEach { r ->
                Pill("${r.key} ${r.count}", r.mine.isNotEmpty()) { state.scope.launch { toggleReaction(r.mine, c, room, m, r.key) } }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The first matching case wins, so failed outranks pending and pending outranks
            // edited.
            val tail = when { m.failed -> " · Not sent"; m.pending -> " · Sending…"; m.edited -> " · edited"; else -> "" }
            Text(messageTime(m.time) + tail, color = if (m.failed) p.bad else p.faint, fontSize = 11.sp)
            // Retry is offered only for failed messages and resends them in a coroutine.
            if (m.failed) Text("Retry", Modifier.padding(start = 8.dp).clickable { state.scope.launch { retrySend(c, room, m) } },
                color = p.accent, fontSize = 11.sp, fontWeight = Wt.semiBold)
        }
    }
}

@Composable
private fun MessageMenu(
    state: AppState, c: MatrixClient, room: RoomId, m: Message, open: Boolean, reactions: List<Reacted>,
    close: () -> Unit, onReply: (Message) -> Unit, onEdit: (Message) -> Unit,
) {
    DropdownMenu(open, close, containerColor = LocalPalette.current.card) {
        Row(Modifier.padding(horizontal = 8.dp)) {
            QUICK_REACTIONS.forEach { key ->
                Text(key, Modifier.clip(RoundedCornerShape(6.dp)).clickable {
                    close()
                    // Passes the user's own entries for this key from the aggregate, or an empty
                    // list when the message has no reaction with this key.
                    state.scope.launch { toggleReaction(reactions.firstOrNull { it.key == key }?.mine.orEmpty(), c, room, m, key) }
                }.padding(6.dp), fontSize = 18.sp)
            }
        }
        MenuItem("Reply", close) { onReply(m) }
        // Edit is offered only for the user's own text messages, while Platform.now() minus the
        // message time is under EDIT_WINDOW_MS.
        if (m.mine && m.attachment == null && Platform.now() - m.time < EDIT_WINDOW_MS) MenuItem("Edit", close) { onEdit(m) }
        m.attachment?.let { a ->
            MenuItem("Save file", close) {
                state.scope.launch {
                    // fileNotice receives whatever openAttachmentSave returns, or a load-failure
                    // message when fetching the bytes throws. On platforms without saveFile the
                    // save callback raises an error.
                    state.fileNotice = runCatching { state.attachmentBytes(c, a) }.fold({ b ->
                        openAttachmentSave({ n, mime, d -> Platform.saveFile?.invoke(n, mime, d) ?: error("saving is not available here") }, a, b)
                    }, { "Could not load ${a.name}." })
                }
            }
        }
        if (m.mine) MenuItem("Delete", close) {
            // Delete is offered only on the user's own messages. getOrThrow inside runCatching
            // turns both a failed result and a thrown error into the same sendError.
            state.scope.launch { runCatching { c.redactTo(room, EventId(m.id)).getOrThrow() }.onFailure { state.sendError = "Could not delete it. Try again." } }
        }
    }
}

/** A picture as a thumbnail that opens full size, or a file to open or save. */
@Composable
private fun AttachmentView(state: AppState, c: MatrixClient, m: Message, a: Attachment) {
    val p = LocalPalette.current
    // The preview loader returns null instead of throwing when the bytes cannot be fetched.
    val open = {
        state.preview = FilePreview(a.name, a.mime, a.size, m.senderName) { runCatching { state.attachmentBytes(c, a) }.getOrNull() }
    }
    if (a.image) {
        // Picture bytes are cached per message id. The effect downloads only when the cache is
        // empty and ignores failures, which leaves the file row in place.
        val bytes = state.pictures[m.id]
        LaunchedEffect(m.id) {
            if (state.pictures[m.id] == null) runCatching { loadPictureBytes(state, c, a) }.getOrNull()?.let { state.putPicture(m.id, it) }
        }
        // Decoding is remembered per byte array. When bytes are absent or decoding yields null,
        // the code falls through to the file row.
        val img = remember(bytes) { bytes?.let(::decodeThumbnail) }
        // The early return draws only the thumbnail and skips the file row below.
        if (img != null) return Image(img, a.name, Modifier.widthIn(max = 320.dp).heightIn(max = 240.dp).clip(RoundedCornerShape(8.dp)).clickable(onClick = open))
    }
    Row(Modifier.clip(RoundedCornerShape(8.dp)).background(p.well).clickable(onClick = open).padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Default.AttachFile, null, tint = p.muted)
        // The size suffix appears only when the size is known.
        Text(a.name + (a.size?.let { " · " + sizeText(it) } ?: ""), color = p.ink, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

@Composable
private fun Composer(state: AppState, c: MatrixClient, room: RoomId, replyTo: Message?, editing: Message?, done: () -> Unit) {
    val p = LocalPalette.current
    // Maps each display name inserted from a suggestion to its user ids. It resets per room.
    var tagged by remember(room) { mutableStateOf(mapOf<String, Set<UserId>>()) }
    // The time of the last typing notice. 0 means the next keystroke sends one.
    var lastTyped by remember(room) { mutableStateOf(0L) }
    val send = {
        val text = tidyMessage(state.draft.trim())
        if (text.isNotBlank()) {
            // Only tags whose "@name" still appears in the final text are sent. Tagging Anna and
            // then deleting "@Anna" drops her.
            val tags = tagged.filterKeys { "@$it" in text }
            // The draft, tags and typing timer are cleared, and done() runs, before the coroutine
            // starts, so the composer empties at once. The coroutine keeps the captured text, tags
            // and targets.
            state.draft = ""; tagged = emptyMap(); lastTyped = 0
            done()
            state.scope.launch {
                stopTyping(c, room.full)
                // An edit sends sendEdit and reports failure through sendError. Otherwise the
                // tagged send carries the reply id, if there is one.
                if (editing != null) runCatching { c.room.sendMessage(room) { sendEdit(text, editing) } }
                    .onFailure { state.sendError = "The edit did not go out. Try again." }
                else SendTaggedTextLauncher(c, room, replyTo?.id, tags, text).send()
            }
        }
    }
    Column(Modifier.fillMaxWidth().background(p.card).padding(8.dp)) {
        (editing ?: replyTo)?.let { m ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text((if (editing != null) "Editing your message" else "Replying to ${m.senderName}: ${m.text}"), Modifier.weight(1f),
                    color = p.muted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Cancelling an edit also clears the copied text. Cancelling a reply keeps the
                // draft.
                Text("Cancel", Modifier.clickable { if (editing != null) state.draft = ""; done() }.padding(6.dp), color = p.accent, fontSize = 12.sp)
            }
        }
        // Shows "Loading…" while items is null and a notice when the list is empty. Tapping a card
        // sends its link.
        if (state.files.picking) Column(Modifier.heightIn(max = 220.dp).verticalScroll(rememberScrollState())) {
            val items = state.files.items
            if (items == null) Note("Loading…") else if (items.isEmpty()) Note("No files to share.")
            items.orEmpty().forEach { e -> FileCard(e) { state.files.sendLink(e) } }
        }
        // Captures the word characters after an "@" at the very end of the draft. For "hi @an" it
        // gives "an", and a lone "@" gives "", which matches every member.
        val token = Regex("@(\\w*)$").find(state.draft)?.groupValues?.get(1)
        if (token != null) Row(Modifier.horizontalScroll(rememberScrollState())) {
            // Suggestions exclude the user, match the token as a case-insensitive prefix, and stop
            // at six.
            state.members.filter { it.id.full != state.userId && it.name.startsWith(token, true) }.take(6).forEach { mb ->
                Pill(mb.name, false) {
                    // Replaces the token after the "@". For example, "hi @an" with Anna picked
                    // becomes "hi @Anna ".
                    state.draft = state.draft.dropLast(token.length) + mb.name + " "
                    tagged = tagged + (mb.name to setOf(mb.id))
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(2.dp)) {
            Platform.pickFile?.let { pick ->
                IconButton({ pick { f -> f?.let { state.sendPicked(c, room, it) } } }) { Icon(Icons.Default.AttachFile, "Attach a file", tint = p.muted) }
            }
            // Opening the picker also loads the "recent" quick view.
            IconButton({ state.files.picking = !state.files.picking; if (state.files.picking) state.files.open(FilesView.Quick("recent")) }) {
                Icon(Icons.Default.Folder, "Share from Files", tint = p.muted)
            }
            Platform.takePhoto?.let { take ->
                IconButton({ take { f -> f?.let { state.sendPicked(c, room, it) } } }) { Icon(Icons.Default.PhotoCamera, "Take a photo", tint = p.muted) }
            }
            PlainField(state.draft, {
                state.draft = it
                val now = Platform.now()
                // Sends a typing notice for non-empty text at most once every 20 seconds.
                // lastTyped starts at 0, so the first keystroke always sends, and resetting it on
                // send does the same for the next message.
                if (it.isNotEmpty() && now - lastTyped > 20_000) { lastTyped = now; state.scope.launch { typed(c, room) } }
            }, "Write a message", Modifier.weight(1f).onPreviewKeyEvent {
                // Ctrl or Cmd+V is consumed only when pasteFile exists and returns true. Otherwise
                // the normal text paste goes ahead.
                val paste = it.type == KeyEventType.KeyDown && it.key == Key.V && (it.isCtrlPressed || it.isMetaPressed)
                paste && Platform.pasteFile?.invoke { f -> f?.let { state.sendPicked(c, room, it) } } == true
            }, singleLine = false, onEnter = send)
            // Disabled for a blank draft. Enter also calls send, which checks again after tidying.
            IconButton(send, enabled = state.draft.isNotBlank()) { Icon(Icons.AutoMirrored.Filled.Send, "Send", tint = if (state.draft.isNotBlank()) p.accent else p.faint) }
        }
    }
}

/** The ref of the first shared-file link in [text], as [fileLink] writes it. */
private fun fileRefIn(text: String): String? =
    Regex(Regex.escape("${Session.baseUrl}/f/") + "(\\S+)").find(text)?.groupValues?.get(1)?.decodeURLPart()

/** A file from Files: its name, size and company. */
@Composable
private fun FileCard(e: FileEntry, onClick: () -> Unit) {
    val p = LocalPalette.current
    Row(Modifier.padding(vertical = 2.dp).clip(RoundedCornerShape(8.dp)).background(p.well).clickable(onClick = onClick).padding(8.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Default.Folder, null, tint = p.muted)
        // Blank parts are dropped, so a file without a company shows as "name · size".
        Text(listOf(e.name, sizeText(e.size), e.companyName).filter { it.isNotBlank() }.joinToString(" · "), color = p.ink, fontSize = 13.sp,
            maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** Sends a picked, pasted, dropped or photographed file to [room], within the size and customer-app limits. */
internal fun AppState.sendPicked(c: MatrixClient, room: RoomId, f: PickedFile) {
    // The limit is the smaller of MAX_UPLOAD and the platform's maxUpload.
    if (f.size > minOf(MAX_UPLOAD, Platform.maxUpload)) { fileNotice = "${f.name} is too large to send (the limit is 100 MB)."; return }
    // Relay rooms accept only the listed picture and video types.
    if (desk.isRelay(room) && f.mime !in RELAY_PICTURES && f.mime !in RELAY_VIDEOS) { fileNotice = NOT_FOR_CUSTOMER; return }
    // An unparsable mime type falls back to application/octet-stream.
    val type = runCatching { ContentType.parse(f.mime) }.getOrDefault(ContentType.Application.OctetStream)
    val image = f.mime.startsWith("image/")
    scope.launch {
        // Image dimensions are measured only for images.
        val bmp = if (image) imageSizeOf(f) else null
        // On success the bytes are cached under "tx-" plus the returned id, the form of id that
        // local messages carry, so AttachmentView can find them by message id.
        runCatching { c.room.sendMessage(room) { sendFile(image, bmp, f.name, f, type, f.mime.startsWith("video/")) } }
            .onSuccess { tx -> if (image) putPicture("tx-$tx", f.bytes) }
            .onFailure { sendError = "${f.name} did not go out. Try again." }
    }
}

@Composable
private fun MembersPanel(state: AppState, room: RoomId, modifier: Modifier) {
    val p = LocalPalette.current
    // Non-null only for group rooms the user can manage. It enables the Add people button.
    val group = state.groups.info(room)?.takeIf { it.canManage }?.room
    // Everyone who is not Offline is listed first, followed by an Offline section.
    val (on, off) = state.members.partition { it.seen != AppState.Seen.Offline }
    val onRow = MembersPanelItem(on, state, group, p, true)
    val offRow = MembersPanelItem(off, state, group, p, false)
    LazyColumn(modifier.fillMaxHeight().background(p.card)) {
        // The count covers both online and offline members.
        item { Note("Members · ${state.members.size}", null, Modifier.padding(16.dp, 12.dp)) }
        // Rows are keyed by full user id, so they keep their identity when presence moves members
        // between sections.
        items(on.size, { on[it].id.full }) { onRow(this, it) }
        if (off.isNotEmpty()) item { Note("Offline", null, Modifier.padding(16.dp, 10.dp)) }
        items(off.size, { off[it].id.full }) { offRow(this, it) }
        if (group != null) item { Box(Modifier.padding(16.dp)) { PlainButton("Add people", { state.groups.openAdd(room) }) } }
    }
}
