/*
 * Draws the Files tab from the shared state.files object. Chips pick a quick list or a company,
 * and inside a company a breadcrumb walks its folder path. The add and share controls open one
 * step at a time: a pending upload, a new folder, or a sharing edit. Dragging works through shared
 * fields: folders and breadcrumb crumbs record their on-screen bounds in f.dropSpots, each row
 * reports drag start, motion in f.dragAt and end, and f.dropTarget picks the folder to highlight.
 * ShareStep collects who sees an item and hands the visibility, channel and people to the caller's
 * action.
 */
package ca.ls3.support

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The Files tab: recent and own files, each company's folders, adding, sharing, moving and removing. */
@Composable
fun FilesApp(state: AppState) = TabScreen(state, "files") {
    val f = state.files
    val view = f.view
    val open = view as? FilesView.In
    // Reloads on first display and again whenever the signed-in user changes.
    LaunchedEffect(state.userId) { f.refresh() }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        PaneChip("Recent", view == FilesView.Quick("recent")) { f.open(FilesView.Quick("recent")) }
        // "My files" is highlighted from f.inMine rather than by comparing the view.
        PaneChip("My files", f.inMine) { f.open(FilesView.Quick("mine")) }
        PaneChip("Shared with me", view == FilesView.Quick("shared")) { f.open(FilesView.Quick("shared")) }
        // With no companies loaded yet, no company chips show.
        f.companies.orEmpty().forEach { co -> PaneChip(co.name, open?.company == co.id) { f.open(FilesView.In(co.id)) } }
    }
    PaneNote(f.companiesError, bad = true)
    // The target picker appears only in "My files" when more than one target exists; tapping one
    // sets f.myCompany.
    if (f.inMine && f.myTargets().size > 1) FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        PaneNote("New files go to")
        f.myTargets().forEach { co -> PaneChip(co.name, f.myTarget()?.id == co.id) { f.myCompany = co.id } }
    }
    if (open != null) FlowRow(verticalArrangement = Arrangement.Center) {
        // The breadcrumb starts with the top folder, ref "", named after the company or "Files",
        // followed by f.path. For example, one path entry named Docs reads "Company / Docs". Each
        // crumb is a drop spot and opens its folder. The current crumb is drawn in ink and the
        // others in accent.
        val co = f.company(open.company)
        (listOf("" to (co?.name ?: "Files")) + f.path).forEachIndexed { i, (ref, name) ->
            Text((if (i > 0) " / " else "") + name, Modifier.dropSpot(f, ref).clickable { f.open(open.copy(folder = ref)) }.padding(4.dp),
                color = if (ref == open.folder) LocalPalette.current.ink else LocalPalette.current.accent, fontSize = 14.sp, fontWeight = Wt.semiBold)
        }
        // Usage shows only when the company has a limit; an unknown used amount counts as zero.
        co?.limit?.let { PaneNote("  \u00b7 ${sizeText(co.used ?: 0)} of ${sizeText(it)} used") }
    }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Adding is disabled while busy, when there is no place to add to, or when the platform
        // offers no file picker.
        PaneButton("Add file", primary = true, enabled = !f.busy && f.addTarget() != null && Platform.pickFile != null) { f.pickUpload() }
        if (open != null && f.canAdd) PaneButton("New folder") { f.newFolder = true }
    }
    PaneNote(f.notice)
    PaneNote(f.error, bad = true)
    f.dragging?.let { PaneNote("Drop ${it.name} on a folder to move it there.") }
    val pending = f.pending
    val editing = f.editing
    // Uploads go to the add target, or to the open company when there is none.
    val target = f.addTarget()?.id ?: open?.company
    // The first match wins: a pending upload takes priority over a new folder, which takes
    // priority over a sharing edit.
    when {
        pending != null && target != null -> ShareStep(f, target, "Who sees ${pending.joinToString(", ") { it.name }}?", "Add", "company") { v, ch, ps ->
            f.upload(pending, v, ch, ps)
        }
        f.newFolder && open != null -> {
            // The folder name lives only while this branch is shown, so leaving it drops what was
            // typed.
            val name = remember { mutableStateOf("") }
            PaneField("Folder name", name)
            ShareStep(f, open.company, "Who sees the folder?", "Create folder", "company", name.value.isNotBlank()) { v, ch, ps -> f.makeFolder(name.value, v, ch, ps) }
        }
        // A sharing edit starts from the entry's current visibility.
        editing != null -> ShareStep(f, editing.company, "Who sees ${editing.name}?", "Save", editing.visibility) { v, ch, ps -> f.share(editing, v, ch, ps) }
    }
    // Platforms without file drop give null, so the list gets no drop handling. Otherwise hovering
    // sets f.dropHover and dropped files go to f.offer.
    val drop = Platform.fileDrop?.invoke({ f.dropHover = it }, { f.offer(it) }) ?: Modifier
    if (f.dropHover) PaneNote("Drop the files to add them here.")
    val items = f.items
    // Null items means still loading. The empty note shows only when there are no folders either.
    if (items == null) PaneNote("Loading\u2026") else if (items.isEmpty() && f.folders.isEmpty()) PaneNote("Nothing here yet.")
    LazyColumn(Modifier.weight(1f).then(drop), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Folders are listed before files. Keys carry a "d:" or "f:" prefix so a folder and a file
        // with the same ref don't clash.
        items(f.folders + items.orEmpty(), key = { (if (it.folder) "d:" else "f:") + it.ref }) { EntryRow(state, it) }
    }
}

/**
 * Binary thresholds with whole kilobytes: 500 gives "500 bytes", 1536 gives "1 KB" because of
 * integer division, and 5242880 gives "5.0 MB".
 */
internal fun sizeText(b: Long): String = when {
    b >= 1 shl 30 -> "%.1f GB".format(b / 1073741824.0)
    b >= 1 shl 20 -> "%.1f MB".format(b / 1048576.0)
    b >= 1024 -> "${b / 1024} KB"
    else -> "$b bytes"
}

/** Marks where an entry dragged onto this folder ("" for the top) lands. */
private fun Modifier.dropSpot(f: FilesState, ref: String) = onGloballyPositioned { f.dropSpots[ref] = it.boundsInRoot() }

/**
 * "company" and any unknown value fall to the last branch. An empty people list reads "Chosen
 * people".
 */
private fun seenBy(e: FileEntry): String = when (e.visibility) {
    "private" -> "Only you"
    "channel" -> "#" + (e.channelName ?: "channel")
    "people" -> e.people.joinToString(", ") { it.name }.ifEmpty { "Chosen people" }
    else -> "Everyone in ${e.companyName.ifEmpty { "the company" }}"
}

@Composable
private fun EntryRow(state: AppState, e: FileEntry) {
    val f = state.files
    val p = LocalPalette.current
    // The row's position in the root is tracked so a drag can start at root coordinates: the row
    // position plus the touch offset.
    val at = remember { mutableStateOf(Offset.Zero) }
    // The rename field is reset to the current name whenever the entry changes.
    val name = remember(e) { mutableStateOf(e.name) }
    // Only entries the user can manage, and only inside a company view, can be dragged.
    val movable = e.canManage && f.view is FilesView.In
    // During a drag, a folder gets the tint while it is f.dropTarget(). Folders also register
    // themselves as drop spots.
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
        .background(if (f.dragging != null && e.folder && f.dropTarget() == e.ref) p.accentTint else p.card)
        .then(if (e.folder) Modifier.dropSpot(f, e.ref) else Modifier)
        .onGloballyPositioned { at.value = it.positionInRoot() }
        .then(if (movable) Modifier.pointerInput(e) {
            // Each move is consumed and added to f.dragAt. End and cancel report to the files
            // state separately.
            detectDragGestures(onDragStart = { f.startDrag(e, at.value + it) }, onDragEnd = { f.endDrag() }, onDragCancel = { f.cancelDrag() },
                onDrag = { c, d -> c.consume(); f.dragAt += d })
        } else Modifier)
        .clickable(enabled = e.folder) { f.open(FilesView.In(e.company, e.ref)) }.padding(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text((if (e.folder) "\uD83D\uDCC1 " else "") + e.name, color = p.ink, fontSize = 14.sp, fontWeight = Wt.semiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The meta line holds the size (files only), who added it, the time cut to 16
                // characters with T shown as a space, and who sees it. Blank parts are dropped.
                Text(listOfNotNull(if (e.folder) null else sizeText(e.size), e.by, e.at.take(16).replace('T', ' '), seenBy(e))
                    .filter { it.isNotBlank() }.joinToString(" \u00b7 "), color = p.muted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            if (!e.folder) PaneButton("Download") { f.openFile(e) }
        }
        if (e.canManage) FlowRow(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Sharing opens the share step for this entry and loads its company's channel and
            // people choices.
            PaneButton("Share") { f.editing = e; f.loadChoices(e.company) }
            PaneButton("Rename") { f.renaming = e }
            PaneButton("Remove") { f.removing = e }
        }
        // The rename row shows only for the entry held in f.renaming.
        if (f.renaming == e) Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Bottom) {
            PaneField("New name", name, modifier = Modifier.weight(1f))
            PaneButton("Rename", primary = true, enabled = !f.busy && name.value.isNotBlank()) { f.rename(e, name.value) }
            PaneButton("Cancel") { f.renaming = null }
        }
        if (f.removing == e) Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            // Removing a folder warns that its contents go with it.
            PaneNote("Remove ${e.name}" + (if (e.folder) " and everything in it?" else "?"), bad = true)
            PaneButton("Remove", primary = true, enabled = !f.busy) { f.remove(e) }
            PaneButton("Keep it") { f.removing = null }
        }
    }
}

/** Who sees what is added or shared: the company, one channel, chosen people, or only the person. */
@Composable
private fun ShareStep(f: FilesState, company: Int, title: String, ok: String, was: String, ready: Boolean = true,
                      done: (String, Int?, List<GroupPerson>) -> Unit) {
    // Choices are remembered per title, so a different step starts fresh from the previous
    // visibility, with no channel and no people.
    val vis = remember(title) { mutableStateOf(was) }
    val channel = remember(title) { mutableStateOf<Int?>(null) }
    val people = remember(title) { mutableStateOf(setOf<GroupPerson>()) }
    // Channel and people choices are loaded once per company, only if not already present.
    LaunchedEffect(company) { if (company !in f.choices) f.loadChoices(company) }
    // Until choices load, ch is null and no channel or people chips show.
    val ch = f.choices[company]
    PaneNote(title)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        listOf("company" to "Everyone in the company", "channel" to "A channel", "people" to "Chosen people", "private" to "Only me")
            .forEach { (v, l) -> PaneChip(l, vis.value == v) { vis.value = v } }
    }
    if (vis.value == "channel") FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        ch?.channels?.forEach { (id, n) -> PaneChip("#$n", channel.value == id) { channel.value = id } }
    }
    if (vis.value == "people") FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        ch?.people?.forEach { g -> PaneChip(g.name, g in people.value) { people.value = if (g in people.value) people.value - g else people.value + g } }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Enabled only when ready and not busy, with a channel picked for channel visibility and
        // at least one person for people visibility.
        PaneButton(ok, primary = true, enabled = ready && !f.busy && (vis.value != "channel" || channel.value != null) && (vis.value != "people" || people.value.isNotEmpty())) {
            done(vis.value, channel.value, people.value.toList())
        }
        // Cancel leaves the step through f.stepBack.
        PaneButton("Cancel") { f.stepBack() }
    }
}
