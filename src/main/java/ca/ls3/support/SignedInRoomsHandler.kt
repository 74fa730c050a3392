package ca.ls3.support

import de.connect2x.trixnity.client.MatrixClient
import de.connect2x.trixnity.client.store.Room
import de.connect2x.trixnity.core.model.RoomId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// The per-rooms-update body: group rooms into companies + direct messages, handle DM requests,
// update activity/requests/held-back state, and (first time) open the inbox.
// Heavy resolution runs off the main thread via withContext(Default); the mutation tail stays here.
internal suspend fun AppState.handleRooms(c: MatrixClient, rooms: List<Room>) {
    val result = withContext(Dispatchers.Default) { loadCompanies(c, rooms) }
    val grouped = withContext(Dispatchers.Default) { loadPrivateChats(c, rooms, result) }
    val privateCompany = grouped.first
    val reqs = grouped.second
    val heldIds = Session.heldBack()
    companies = result
    // Rooms without a relevant event get 0, which the held-back check below treats as no activity.
    for (r in rooms) roomActivity[r.roomId] = r.lastRelevantEventTimestamp?.toEpochMilliseconds() ?: 0L
    // The ids are joined in list order, so reordering companies also triggers refreshManage.
    val key = result.joinToString { it.spaceId.full }
    if (key != manageKey) {
        manageKey = key
        refreshManage()
    }
    // Show the known peer name on DMs that are still waiting.
    privates =
            privateCompany?.copy(channels = privateCompany.channels.map { ch ->
                val n = dmNames[ch.roomId.full]
                if (n != null && ch.dm == "waiting") ch.copy(name = n) else ch
            })
    // True once the first sync to the server has completed.
    val synced = c.initialSyncDone.value
    initialSynced = synced
    // A held-back room has no visible timeline (so no seen event): record its arrival
    // once it has activity or the initial sync is done.
    for (id in heldIds.map(::RoomId)) {
        val t = roomActivity[id] ?: 0L
        // Recorded once per room; the value stays 0 when only the completed sync allowed it.
        if (id !in lastRead && id !in heldSince && (t > 0 || synced)) heldSince[id] = t
    }
    // Try each request once; only requests not seen before (and not on the first pass) alert.
    if (synced) {
        // Marked tried before the call, so a request is never retried, even if the call fails or
        // this pass is cancelled.
        reqs.filter { it.roomId.full !in autoTried }.forEach { r ->
            autoTried += r.roomId.full
            // requestsSeen is updated only after this loop, so requests first shown in this pass
            // count as new.
            acceptIfColleague(c, r, !firstPass && r.roomId.full !in requestsSeen)
        }
    }
    // Mark everything shown as seen (only NEW ones alert), then publish the unaccepted ones.
    requestsSeen += reqs.map { it.roomId.full }
    // Forget accepting ids whose request is no longer pending.
    autoAccepting.retainAll { id -> reqs.any { it.roomId.full == id } }
    requests = reqs.filter { it.roomId.full !in autoAccepting }
    // Cleared after the alert checks, so requests present on the first pass never alert.
    firstPass = false
    // With at most one company there is no providers page: fall back to the inbox.
    if (result.size <= 1 && tab == Tab.Providers) {
        tab = Tab.Inbox
        openCompany = null
    }
    // A sole company is not an inbox choice.
    if (result.size <= 1 && inboxTab) inboxTab = false
    // The first time more than one company shows on the host rail, open the inbox
    // unless another page is already open.
    if (!activityFirst && result.size > 1 && Platform.hostRail) {
        activityFirst = true
        if (!privateTab && !supportTab && openChannel == null) openInbox(false)
    }
    // Load company logos.
    for (co in result) {
        co.logoMxc?.let { loadLogo(it) }
    }
    all().flatMap { it.channels }.forEach { ch -> loadPreview(c, ch); seen(ch, synced) }
    // Per-room postability for announcement-only rooms.
    result.flatMap { it.channels }.filter { isAnnouncements(it) }.forEach { ch -> checkPostable(c, ch.roomId) }
}
