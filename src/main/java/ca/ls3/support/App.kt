/*
 * Shows the support chat inside the theme: a loading note, the sign-in form or the conversation
 * shell, chosen by the state's phase, with the ring banner, the reply popup and the file preview
 * drawn over them. ChatShell decides from the window width whether the list and the open pane sit
 * side by side or only one of them shows. Sidebar chooses which list to show from the tab flags in
 * AppState and a mentions flag kept locally. The composables read and write AppState directly and
 * launch their work on its scope. DmPopup and PreviewOverlay both sit on Scrim, which dims the
 * screen and closes on an outside tap.
 */
package ca.ls3.support

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.connect2x.trixnity.core.model.RoomId
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** The whole support chat: sign-in while signed out, else the conversations with their panes. */
@Composable
fun App(state: AppState) = LS3Theme(state.theme) {
    val p = LocalPalette.current
    Box(Modifier.fillMaxSize().background(p.ground)) {
        when (state.phase) {
            Phase.Loading -> Text("Loading…", Modifier.align(Alignment.Center), color = p.muted)
            Phase.SignedOut -> SignIn(state, Modifier.align(Alignment.Center))
            Phase.SignedIn -> ChatShell(state)
        }
        // Later children of a Box draw above earlier ones, so these overlays cover the phase
        // content and the file preview sits on top of everything else.
        state.ringing?.let { RingBanner(state, it, Modifier.align(Alignment.TopCenter)) }
        (state.dmTarget as? DmTarget.Reply)?.let { DmPopup(state, it) }
        state.preview?.let { PreviewOverlay(state, it) }
    }
}

/**
 * Two columns from 720dp wide; below that only one column shows, either the list or the right-hand
 * pane.
 */
@Composable
private fun ChatShell(state: AppState) = BoxWithConstraints(Modifier.fillMaxSize()) {
    val wide = maxWidth >= 720.dp
    var people by remember { mutableStateOf(false) }
    val g = state.groups
    // The people flag is local to this shell, so the People pane opened from the list resets
    // whenever the shell leaves composition; personOpen opens the same pane from AppState.
    val pane = state.dmPickerOpen || state.broadcastOpen || g.pane != null || g.subFor != null || people || state.personOpen != null
    // Tells whether the right side has anything to show; on a narrow window this decides whether
    // the list is hidden.
    val main = pane || state.openChannel != null || (state.supportTab && state.desk.openId != null)
    Row(Modifier.fillMaxSize()) {
        // At 600dp with a channel open, main is true and wide is false, so only the channel shows
        // and the list is hidden.
        if (wide || !main) {
            // The company rail shows only when the platform does not draw its own rail and there
            // is more than one company.
            if (!Platform.hostRail && state.companies.size > 1) CompanyRail(state, Modifier.fillMaxHeight())
            Sidebar(state, if (wide) Modifier.width(310.dp) else Modifier.weight(1f)) { people = true }
        }
        if (wide || main) Box(Modifier.weight(1f).fillMaxHeight()) {
            // The order of the branches sets the priority: an open message picker covers a
            // broadcast, a group sheet, the people pane, a desk session and an open channel.
            when {
                state.dmPickerOpen -> NewDmPane(state)
                state.broadcastOpen -> BroadcastPane(state)
                g.pane != null || g.subFor != null -> GroupSheet(state)
                people || state.personOpen != null -> PeoplePane(state) { people = false }
                state.supportTab && state.desk.openId != null -> DeskSession(state, wide)
                state.openChannel != null -> ChannelView(state, wide)
                else -> Text("Pick a conversation", Modifier.align(Alignment.Center), color = LocalPalette.current.faint)
            }
        }
    }
}

/** The list side: chats, private messages or the support desk, with search, mentions and the pane openers. */
@Composable
private fun Sidebar(state: AppState, modifier: Modifier, onPeople: () -> Unit) {
    val p = LocalPalette.current
    // Kept outside AppState; while it is on, it takes over from the Chats, Private and Support
    // tabs.
    var mentions by remember { mutableStateOf(false) }
    Column(modifier.fillMaxHeight().background(p.card)) {
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(10.dp)) {
            // Chats is selected only when no other tab and no mentions are active; tapping it
            // clears all three flags.
            Pill("Chats", !state.privateTab && !state.supportTab && !mentions) {
                mentions = false; state.privateTab = false; state.supportTab = false
            }
            // The count is added only when it is above zero: three requests give "Private · 3",
            // none give "Private".
            Pill("Private" + state.requests.size.let { if (it > 0) " · $it" else "" }, state.privateTab && !mentions) { mentions = false; state.openPrivate() }
            // The Support tab exists only when the desk allows it, with its waiting count added
            // the same way.
            if (state.desk.allowed) Pill("Support" + state.desk.waitingCount().let { if (it > 0) " · $it" else "" }, state.supportTab && !mentions) {
                mentions = false; state.openSupport()
            }
            Pill("Mentions", mentions) { mentions = !mentions }
        }
        // Search is hidden on the support tab unless mentions are showing, and the results branch
        // below applies the same condition.
        if (!state.supportTab || mentions) PlainField(state.query, state::search, "Search messages", Modifier.fillMaxWidth().padding(horizontal = 10.dp))
        Box(Modifier.weight(1f).padding(top = 6.dp)) {
            when {
                // A non-blank query comes before mentions, and mentions come before the tabs.
                state.query.isNotBlank() && (!state.supportTab || mentions) -> SearchResults(state)
                mentions -> MentionsList(state)
                state.supportTab -> DeskList(state)
                state.privateTab -> PrivateList(state)
                // With no companies the inbox shows, so the first() in the last branch always has
                // a company to return.
                state.inboxTab || state.companies.isEmpty() -> InboxList(state)
                else -> CompanyChannels(state, state.openCompany?.let(state::company) ?: state.companies.first())
            }
        }
        Actions(state, onPeople)
    }
}

/** The pane openers under the list. */
@Composable
private fun Actions(state: AppState, onPeople: () -> Unit) {
    // Broadcast needs both a company of the user's own and at least one provider.
    val own = state.companies.any { it.isOwn }
    val co = state.openCompany?.let(state::company)
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(10.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Clears the last error and any preset company before opening the picker, and closes the
        // group sheet so the picker is not hidden behind it.
        PlainButton("New message", { state.dmError = null; state.dmPickerCompany = null; state.dmPickerOpen = true; state.groups.close() })
        // Both group buttons appear only while there is a group the user may start.
        if (state.groups.startable().isNotEmpty()) {
            PlainButton("New group", { state.groups.openNew(co) })
            PlainButton("Browse groups", { state.groups.openBrowse(co) })
        }
        if (state.appProfile?.managed == true) PlainButton("People", onPeople)
        if (own && providers(state).isNotEmpty()) PlainButton("Broadcast", { state.broadcastResult = null; state.broadcastOpen = true; state.groups.close() })
    }
}

/**
 * Companies of the provider type other than the user's own; these are the ones a broadcast can
 * reach.
 */
internal fun providers(state: AppState) = state.companies.filter { it.type == COMPANY_PROVIDER_TYPE && !it.isOwn }

@Composable
private fun InboxList(state: AppState) {
    // The filter is remembered only while this list stays in composition, and it starts again at
    // All.
    var filter by remember { mutableStateOf(ListFilter.All) }
    val rows = state.inbox().filter { (_, ch) ->
        when (filter) {
            ListFilter.All -> true
            ListFilter.Unread -> state.unread(ch)
            ListFilter.Channels -> !state.isDm(ch.roomId)
            ListFilter.Private -> state.isDm(ch.roomId)
        }
    }
    Column {
        Row(Modifier.padding(horizontal = 10.dp)) { ListFilter.entries.forEach { f -> Pill(f.label, filter == f) { filter = f } } }
        // Opens through openFromList, while the company list and the private list call openChannel
        // directly.
        LazyColumn { chatRows(state, rows) { state.openFromList(it) } }
        if (rows.isEmpty()) Note("Nothing here yet.")
    }
}

/**
 * Keys on the full room id so each row keeps its item state when the list is filtered or
 * reordered.
 */
private fun LazyListScope.chatRows(state: AppState, rows: List<Pair<Company, Channel>>, open: (RoomId) -> Unit) =
    items(rows, key = { it.second.roomId.full }) { (co, ch) -> ChatRow(state, co, ch) { open(ch.roomId) } }

/** A company's channels, favourites first, then in the order the user dragged them to. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun CompanyChannels(state: AppState, co: Company) {
    val list = rememberLazyListState()
    // A new Reorder is created only when the list state changes, so a drag in progress survives
    // recomposition.
    val reorder = remember(list) { Reorder(list) }
    val save = ChannelListOrderSaver(state)
    val order = state.order
    // Favourites come first, because false sorts before true. Next comes the position in the saved
    // order, with unsaved channels at Int.MAX_VALUE after every saved one, then the section, then
    // the lowercased name. With order [b, a] and favourite c, the rows run c, b, a, and the rest
    // follow by section and name.
    val rows = co.channels.sortedWith(compareBy<Channel>({ it.roomId.full !in state.favourites },
        { order.indexOf(it.roomId.full).let { i -> if (i < 0) Int.MAX_VALUE else i } }, { it.section }, { it.name.lowercase() }))
    val ids = rows.map { it.roomId.full }
    Column {
        // The company note is added after " · " only when it is not blank.
        Note(co.name + co.note.takeIf { it.isNotBlank() }?.let { " · $it" }.orEmpty(), null, Modifier.padding(horizontal = 14.dp, vertical = 2.dp))
        LazyColumn(state = list) {
            items(rows, key = { it.roomId.full }) { ch ->
                val k = ch.roomId.full
                // The shift from Reorder moves the row while it is dragged. Keying the gesture on
                // ids restarts it when the row order changes, so the drag never works on an old
                // order.
                Box(Modifier.graphicsLayer { translationY = reorder.shift(k) }.pointerInput(k, ids) {
                    // The drag starts only after a long press, and each move is consumed so the
                    // list does not scroll too. The new order is saved with the saved ids that are
                    // missing from it added at the end, so entries for other channels are kept.
                    detectDragGesturesAfterLongPress(
                        onDragStart = { reorder.begin(k) }, onDragEnd = reorder::end, onDragCancel = reorder::end,
                    ) { change, d -> change.consume(); reorder.drag(d.y, ids) { save(it + order.filter { o -> o !in it }) } }
                }) { ChatRow(state, co, ch) { state.openChannel(ch.roomId) } }
            }
        }
    }
}

/** Direct messages, with the requests waiting to be accepted or declined on top. */
@Composable
private fun PrivateList(state: AppState) {
    val p = LocalPalette.current
    val dms = state.privates
    LazyColumn {
        // Request keys carry a "req" prefix so they cannot clash with the channel rows below,
        // which are keyed by the bare room id in the same list.
        items(state.requests.sortedWith(DmRequestTimeDescendingComparator()), key = { "req" + it.roomId.full }) { r ->
            Column(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp)) {
                Text("${r.fromName} wants to message you", color = p.ink, fontSize = 14.sp, fontWeight = Wt.medium)
                if (r.company.isNotEmpty()) Text(r.company, color = p.muted, fontSize = 12.sp)
                // dmError is a single field, so the same error shows under every request.
                state.dmError?.let { Text(it, color = p.bad, fontSize = 12.sp) }
                Row(Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Does nothing while there is no client; otherwise it clears the old error
                    // before accepting.
                    PlainButton("Accept", { state.client?.let { c -> state.dmError = null; state.scope.launch { state.acceptRequest(c, r) } } }, strong = true)
                    PlainButton("Decline", {
                        // The request leaves the list at once, and leaving the room then runs in
                        // the background with any failure dropped by runCatching.
                        state.requests = state.requests - r
                        state.client?.let { c -> state.scope.launch { runCatching { leaveDm(c, r.roomId) } } }
                    })
                }
            }
        }
        if (dms != null) chatRows(state, dms.channels.sortedWith(ChannelActivityDescendingComparator()).map { dms to it }) { state.openChannel(it) }
    }
    // Shows only when there are no requests and no direct channels, and also while privates is
    // null.
    if (state.requests.isEmpty() && dms?.channels.isNullOrEmpty()) Note("No direct messages yet.")
}

/** The conversations whose latest mention of the user is not yet read, newest first. */
@Composable
private fun MentionsList(state: AppState) {
    // A room whose company or channel cannot be found is dropped, so the list may be shorter than
    // mentionAt.
    val rows: List<Any> = state.mentionAt.entries.sortedWith(MentionChatsComparator<Any>())
        .mapNotNull { (room, _) -> state.companyOf(room)?.let { co -> state.channel(room)?.let { co to it } } }
    val row = MentionsListItem(rows, state)
    LazyColumn { items(rows.size) { row(this, it) } }
    if (rows.isEmpty()) Note("No mentions.")
}

@Composable
private fun SearchResults(state: AppState) {
    val p = LocalPalette.current
    LazyColumn {
        // Keyed by event id, so a message matched in several places still has one stable row.
        items(state.results, key = { it.id }) { e ->
            Column(Modifier.fillMaxWidth().clickable {
                // Sets the target event and resets the page count before opening the room, so the
                // channel view can page back to the match.
                state.jumpTo = e.id; state.jumpPages = 0
                state.openFromList(RoomId(e.room))
            }.padding(horizontal = 14.dp, vertical = 8.dp)) {
                // The channel part is empty when the room is not known.
                Text("${e.sender} · ${state.channel(RoomId(e.room))?.name.orEmpty()}", color = p.muted, fontSize = 12.sp, maxLines = 1)
                Text(e.text, color = p.ink, fontSize = 14.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                Text(messageTime(e.time), color = p.faint, fontSize = 11.sp)
            }
        }
    }
    if (state.results.isEmpty()) Note("No messages match.")
}

/** Someone calling into a conversation, for the ring time. */
@Composable
private fun RingBanner(state: AppState, r: Ringing, modifier: Modifier) {
    val p = LocalPalette.current
    // Keyed on r, so a new call restarts the timer. The delay is whatever is left of RING_MS since
    // the call began, and it is zero when the banner appears after that time has passed.
    LaunchedEffect(r) {
        delay(maxOf(0L, RING_MS - (Platform.now() - r.at)))
        // Clears the banner only if the same call is still ringing, so an old timer never removes
        // a newer banner.
        if (state.ringing == r) state.ringing = null
    }
    Row(modifier.padding(12.dp).clip(RoundedCornerShape(12.dp)).background(p.notice).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("${r.from} is calling" + r.group.takeIf { it.isNotEmpty() }?.let { " in $it" }.orEmpty(), color = p.onNotice, fontWeight = Wt.semiBold)
        PlainButton("Join", { state.joinCall(r.call) }, strong = true)
        PlainButton("Dismiss", { state.ringing = null })
    }
}

/** A quick message to a person from their menu: it goes to the direct conversation, started if need be. */
@Composable
private fun DmPopup(state: AppState, target: DmTarget.Reply) {
    val p = LocalPalette.current
    // The draft resets whenever the popup targets someone else.
    var text by remember(target) { mutableStateOf("") }
    Scrim({ state.dmTarget = null }) {
        Text("Message ${state.dmPopupName ?: state.dmName(target.userId)}", color = p.ink, fontSize = 16.sp, fontWeight = Wt.semiBold)
        PlainField(text, { text = it }, "Write a message", Modifier.fillMaxWidth(), singleLine = false)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            PlainButton("Send", {
                val t = text.trim()
                val name = state.dmPopupName ?: state.dmName(target.userId)
                // The popup closes first; the name and the text were read above so that they are
                // still known.
                state.dmTarget = null
                val c = state.client
                // Looks for an existing direct conversation with that person.
                val room = state.privates?.channels?.firstOrNull { it.peer == target.userId }?.roomId
                // With a client and a room, the text is sent in the background and the room opens.
                // Otherwise the text waits as a draft while startDm begins the conversation.
                if (c != null && room != null) {
                    state.scope.launch { SendTextLauncher(c, room, t, state).send() }
                    state.openFromList(room)
                } else {
                    state.draft = t
                    state.startDm(AppState.Person(target.userId, name))
                }
            }, text.isNotBlank(), strong = true)
            PlainButton("Cancel", { state.dmTarget = null })
        }
    }
}

/** A card over a dimmed screen; a tap outside it runs [dismiss]. */
@Composable
internal fun Scrim(dismiss: () -> Unit, content: @Composable () -> Unit) {
    val p = LocalPalette.current
    // Any tap on the dimmed area outside the card runs dismiss.
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.45f)).clickable(onClick = dismiss), contentAlignment = Alignment.Center) {
        // The card is capped at 420dp wide. Its empty click handler, with no indication, takes
        // taps inside the card so they never reach the dismiss handler behind it.
        Column(Modifier.widthIn(max = 420.dp).padding(24.dp).clip(RoundedCornerShape(14.dp)).background(p.card).clickable(null, null) {}
            .padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) { content() }
    }
}

/** An attachment or file opened for viewing: the picture, or its name and size, with saving. */
@Composable
internal fun PreviewOverlay(state: AppState, pv: FilePreview) {
    val p = LocalPalette.current
    // Loads the bytes once for each preview that has none yet; a null result marks the preview as
    // failed.
    LaunchedEffect(pv) { if (pv.bytes == null) pv.load().let { if (it == null) pv.failed = true else pv.bytes = it } }
    // Decodes only image MIME types, and a failed decode gives null. A file that is not an image
    // but has loaded shows none of the three states below, only its name, size and buttons.
    val img = remember(pv.bytes) { pv.bytes?.takeIf { pv.mime.startsWith("image/") }?.let { runCatching { Platform.decodeImage(it) }.getOrNull() } }
    Scrim({ state.preview = null }) {
        Text(pv.name, color = p.ink, fontSize = 16.sp, fontWeight = Wt.semiBold, maxLines = 2)
        // A blank sender and a missing size are left out, and whatever remains is joined with " ·
        // ".
        Text(listOfNotNull(pv.from.ifBlank { null }, pv.size?.let(::sizeText)).joinToString(" · "), color = p.muted, fontSize = 12.sp)
        when {
            img != null -> Image(img, pv.name, Modifier.heightIn(max = 420.dp).fillMaxWidth())
            pv.failed -> Text("This file could not be loaded.", color = p.bad, fontSize = 13.sp)
            pv.bytes == null -> Text("Loading…", color = p.muted, fontSize = 13.sp)
        }
        state.fileNotice?.let { Text(it, color = p.muted, fontSize = 12.sp) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Save appears only when the platform can save files. A null from the saver becomes
            // the message "Could not save <name>.", and the button is disabled once loading has
            // failed.
            Platform.saveFile?.let { save ->
                PlainButton("Save", {
                    state.scope.launch { state.download(pv) { n, m, b -> save(n, m, b) ?: "Could not save $n." } }
                }, !pv.failed, strong = true)
            }
            PlainButton("Close", { state.preview = null })
        }
    }
}
