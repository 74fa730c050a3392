/*
 * Builds the main window: App sets up the theme, the text scale and the portal and splash effects,
 * then draws MainScreen with the incoming-call card and the splash stacked above it in that order.
 * MainScreen keeps the selected tab in one remembered state. The side rail or the phone bar, the
 * pending-request effects, the call strip and the back handler all write that state, and
 * TabContent reads it to pick the section. visibleTabs decides which tabs exist, barTabs orders
 * them by the user's saved names, and badgeFor works out each tab's count. PhoneBar folds the tabs
 * past PHONE_BAR_SLOTS into More.
 */
package ca.ls3.softphone.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.ChatBubble
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material.icons.filled.Dialpad
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.Router
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.VideoCall
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Set once the splash has shown in this run, so a window opened later skips it. */
internal var splashDone = false

/** How many tabs the phone's bottom bar holds before the rest go under More. */
internal const val PHONE_BAR_SLOTS = 4

/** Windows at least this wide get the side rail and the two-pane phone tab. */
private val WIDE = 720.dp

/** The main window's content: splash, tabs, the call cards, in the chosen theme and text size. */
@Composable
fun App(state: AppState) {
    val c = state.colors
    val systemDark = isSystemInDarkTheme()
    // isSystemInDarkTheme can only be read inside a composable, so the value is copied into the
    // state here and copied again each time it flips.
    LaunchedEffect(systemDark) { state.systemDark = systemDark }
    // The portal profile brings managed lines and grants; signing out of the portal drops them.
    val portal = Platform.appProfile()
    // Reruns whenever the profile value changes; the object built from it is invoked at once.
    LaunchedEffect(portal) { ApplyPortalProfile(portal, state)() }
    val portalSignedIn = Platform.supportSignedIn()
    // Kept across recompositions and handed to ClearPortalOnSignOut with each new sign-in value.
    val wasSignedIn = remember { mutableStateOf(false) }
    LaunchedEffect(portalSignedIn) { ClearPortalOnSignOut(portalSignedIn, state, wasSignedIn)() }
    // Decided once per window: remember keeps this value even after splashDone changes, so a
    // window that started with the splash keeps it until its own effects hide it.
    val splash = remember { mutableStateOf(!splashDone) }
    LaunchedEffect(Unit) { SplashTimeout(splash, state)() }
    // Keyed on both the incoming call and the active call, so the splash is checked again as soon
    // as either one appears.
    LaunchedEffect(state.incoming, state.activeCallId) { DismissSplashOnCall(state, splash)() }

    val density = LocalDensity.current
    val focus = LocalFocusManager.current
    // Both schemes map the same app colours onto the same Material roles; only the base differs,
    // and the base supplies the defaults for every role not set here.
    val scheme = if (state.darkTheme) {
        darkColorScheme(primary = c.accent, onPrimary = c.onAccent, background = c.background, surface = c.surface, onSurface = c.text, onBackground = c.text, error = c.danger)
    } else {
        lightColorScheme(primary = c.accent, onPrimary = c.onAccent, background = c.background, surface = c.surface, onSurface = c.text, onBackground = c.text, error = c.danger)
    }
    // The user's text size multiplies the system font scale, so every sp in the window scales
    // together while dp sizes stay fixed; with fontScale 1.0 and textScale 1.25, a 16.sp label
    // draws like 20.sp.
    CompositionLocalProvider(LocalDensity provides Density(density.density, density.fontScale * state.textScale)) {
        MaterialTheme(colorScheme = scheme) {
            BoxWithConstraints(
                Modifier.fillMaxSize().background(c.background)
                    .onPreviewKeyEvent(remember(state) { AppTextScaleKeyHandler(state) })
                    .pointerInput(focus, AppClearFocusOnTap(focus)),
            ) {
                // maxWidth comes from BoxWithConstraints; a window 720.dp wide or more gets the
                // rail layout.
                MainScreen(state, maxWidth >= WIDE)
                val ringing = state.incoming
                // Only where the platform draws its own call card; the translucent box covers the
                // tabs while the call rings.
                if (ringing != null && Platform.ownCallCard) {
                    Box(
                        Modifier.fillMaxSize().background(c.background.copy(alpha = 0.6f))
                            .pointerInput(Unit, IncomingCallCardTapHandler),
                        contentAlignment = Alignment.Center,
                    ) { IncomingCallCard(state, ringing) {} }
                }
                // Composed last, so it sits above both the tabs and the call card.
                if (splash.value) {
                    Box(
                        Modifier.fillMaxSize().background(c.background).pointerInput(Unit) { SplashTapHandler(this) },
                        contentAlignment = Alignment.Center,
                    ) { BridgeBrand(state.darkTheme) }
                }
            }
        }
    }
}

/** The product mark: the app icon beside its name. */
@Suppress("DEPRECATION")
@Composable
fun BridgeBrand(dark: Boolean) {
    // The colours come from the flag rather than from an AppState, so the mark can be drawn
    // without one.
    val c = if (dark) darkColors else lightColors
    Row(verticalAlignment = Alignment.CenterVertically) {
        Image(painterResource("app-icon.png"), null, Modifier.size(44.dp).clip(RoundedCornerShape(11.dp)))
        Spacer(Modifier.width(12.dp))
        Column {
            Text("Communications", color = c.text, fontSize = 16.sp, fontFamily = sans)
            Text("Bridge", color = c.accent, fontSize = 20.sp, fontWeight = FontWeight.Bold, fontFamily = sans)
        }
    }
}

/**
 * Keypad is shown as Phone; every other tab shows its enum name.
 */
internal fun Tab.label(): String = if (this == Tab.Keypad) "Phone" else name

internal fun Tab.icon(): ImageVector = when (this) {
    Tab.Keypad -> Icons.Filled.Dialpad
    Tab.Recents -> Icons.Filled.History
    Tab.Chats -> Icons.Filled.ChatBubble
    Tab.Calendar -> Icons.Filled.CalendarMonth
    Tab.Meet -> Icons.Filled.VideoCall
    Tab.Files -> Icons.Filled.Folder
    Tab.Tasks -> Icons.Filled.Checklist
    Tab.Network -> Icons.Filled.Router
    Tab.Settings -> Icons.Filled.Settings
}

/** The tabs this state and platform offer, Settings aside; wide windows show Recents on the phone tab. */
internal fun visibleTabs(state: AppState, wide: Boolean): List<Tab> = Tab.entries.filter {
    when (it) {
        Tab.Keypad -> state.phoneOn
        Tab.Recents -> state.phoneOn && !wide
        Tab.Chats -> Platform.supportChat != null || state.chat != null
        Tab.Calendar -> Platform.calendar != null
        Tab.Meet -> Platform.meet != null && Platform.meetShown()
        Tab.Files -> Platform.files != null
        Tab.Tasks -> state.tasks != null
        Tab.Network -> state.network.available && state.shows("network")
        // Settings is left out so the callers can place it themselves: at the foot of the rail, or
        // last under More.
        Tab.Settings -> false
    }
}

/** [visible] in the user's bar order: the tabs it names first, then the rest in their usual order. */
internal fun barTabs(order: List<String>, visible: List<Tab>): List<Tab> {
    // Names that are not visible are dropped, and distinct removes repeats; order [Files, Chats,
    // Files] with visible [Keypad, Chats, Files] gives [Files, Chats], then Keypad is appended.
    val named = order.mapNotNull { n -> visible.firstOrNull { it.name == n } }.distinct()
    return named + visible.filter { it !in named }
}

/**
 * Only entries with a timestamp strictly after recentsSeenAt count, so an entry stamped exactly at
 * that time counts as seen.
 */
private fun missedCalls(state: AppState): Int =
    state.callLog.count { it.direction == "in" && !it.answered && it.timestamp > state.recentsSeenAt }

private fun badgeFor(state: AppState, tab: Tab, wide: Boolean): SectionBadge? {
    val chat = state.chat
    val open = state.network.alerts.filter { !it.acknowledged }
    val (count, mention) = when (tab) {
        Tab.Recents -> missedCalls(state) to false
        // Wide windows have no Recents tab, so the phone tab carries the missed-call count there;
        // narrow windows leave the count to Recents.
        Tab.Keypad -> (if (wide) missedCalls(state) else 0) to false
        // Adds support unread to the PBX chat's unread and pending; the mention flag comes only
        // from the support chat.
        Tab.Chats -> (Platform.supportUnread() + (chat?.let { it.totalUnread() + it.totalPending() } ?: 0)) to Platform.supportMention()
        Tab.Calendar -> Platform.alarmCount() to false
        Tab.Meet -> Platform.meetCount() to false
        Tab.Network -> open.size to open.any { it.isCritical }
        else -> 0 to false
    }
    // A mention with no count still gets a badge, which Badge draws as a dot; no count and no
    // mention gives null, and no badge is drawn.
    return if (count > 0 || mention) SectionBadge(count, mention) else null
}

@Composable
private fun MainScreen(state: AppState, wide: Boolean) {
    val c = state.colors
    // Matches Platform.startTab against the tab names, ignoring case, and falls back to Keypad
    // when no name matches.
    val tab = remember { mutableStateOf(Tab.entries.firstOrNull { it.name.equals(Platform.startTab, true) } ?: Tab.Keypad) }
    val visible = visibleTabs(state, wide)
    val order = barTabs(state.barOrder, visible)
    // Reruns each time the visible list changes, passing it and the selected tab to
    // mainScreenFallbackTab.
    LaunchedEffect(visible) { mainScreenFallbackTab(visible, tab) }
    LaunchedEffect(wide) { mainScreenSelectKeypad(wide, tab) }
    LaunchedEffect(tab.value) {
        mainScreenClearSettingsPage(tab, state.settingsPage)
        // Written after mainScreenClearSettingsPage, each time the selection changes.
        state.onPhoneTab = tab.value == Tab.Keypad
    }
    LaunchedEffect(Unit) { mainScreenRefreshDnd(state) }
    val team = state.team
    // Keyed on the accounts and the calling identity, so chat and tasks sync again whenever either
    // one changes.
    LaunchedEffect(state.accounts, state.callingAs) {
        state.syncChat()
        state.syncTasks()
        if (team != null) mainScreenUseAccounts(team, state.activeAccounts, state)
    }
    // watch runs when this team object enters composition; the returned disposer runs when the
    // team changes or leaves.
    if (team != null) DisposableEffect(team) { team.watch(); TeamUnwatchDisposer(team) }
    // Requests from elsewhere (a notice, a link, a board) to bring a tab forward.
    LaunchedEffect(state.pendingChats) { if (state.pendingChats) { tab.value = Tab.Chats; state.clearPendingChats() } }
    LaunchedEffect(state.pendingCalendar) { if (state.pendingCalendar) { tab.value = Tab.Calendar; state.clearPendingCalendar() } }
    LaunchedEffect(state.pendingNetwork) { if (state.pendingNetwork) { tab.value = Tab.Network; state.clearPendingNetwork() } }
    LaunchedEffect(state.pendingChat) { if (state.pendingChat != null) { tab.value = Tab.Chats; state.teamChat = true } }
    LaunchedEffect(state.pendingKeypad) {
        if (state.pendingKeypad) {
            tab.value = Tab.Keypad
            state.contactsOpen = false
            team?.showTeam = false
            state.clearPendingKeypad()
        }
    }
    // A call that starts brings its card forward.
    val onCall = Platform.ownCallCard && state.activeCallId != null
    // Moves to Keypad only when onCall turns true; when the call ends, the tab stays where it is.
    LaunchedEffect(onCall) { if (onCall) tab.value = Tab.Keypad }

    val select: (Tab) -> Unit = { tab.value = it }
    val body: @Composable (Modifier) -> Unit = { m ->
        Column(m) {
            UpdateBanner(state)
            state.storageError?.let { Text(it, color = c.danger, fontSize = 13.sp, fontFamily = sans, modifier = Modifier.fillMaxWidth().background(c.surface).padding(horizontal = 16.dp, vertical = 8.dp)) }
            Platform.alarms?.invoke(state.darkTheme, wide, Modifier.fillMaxWidth()) { tab.value = Tab.Calendar }
            // On the Keypad tab the call card itself is visible, so the strip appears only on the
            // other tabs.
            if (onCall && tab.value != Tab.Keypad) OnCallStrip(state) { tab.value = Tab.Keypad }
            Box(Modifier.fillMaxWidth().weight(1f)) { TabContent(state, tab.value, wide, select) }
        }
    }
    LaunchedEffect(Unit) {
        // Set once, but the lambda reads tab.value each time it is called, so it always answers
        // for the current tab. It is true only when a hosted section handled back itself; for
        // Chats that needs the support side showing, where a null teamChat falls back to whether
        // support is signed out.
        state.stepBack = {
            when (tab.value) {
                Tab.Chats -> Platform.supportChat != null && !(state.teamChat ?: Platform.supportSignedOut()) && Platform.chatBack()
                Tab.Calendar -> Platform.calendarBack()
                Tab.Files -> Platform.filesBack()
                else -> false
            }
        }
    }
    // A wide window gets an 84.dp rail with the ordered tabs; the weighted spacer pushes Settings
    // to its foot.
    if (wide) {
        Row(Modifier.fillMaxSize()) {
            Column(Modifier.width(84.dp).fillMaxHeight().background(c.surface).padding(vertical = 8.dp)) {
                order.forEach { BarItem(state, it.label(), it.icon(), tab.value == it, badgeFor(state, it, true), Modifier.fillMaxWidth().height(64.dp)) { tab.value = it } }
                Spacer(Modifier.weight(1f))
                // Settings never carries a badge.
                BarItem(state, Tab.Settings.label(), Tab.Settings.icon(), tab.value == Tab.Settings, null, Modifier.fillMaxWidth().height(64.dp)) { tab.value = Tab.Settings }
            }
            Box(Modifier.width(1.dp).fillMaxHeight().background(c.border))
            body(Modifier.weight(1f).fillMaxHeight())
        }
    } else {
        // A narrow window gives the body all the height left above the bottom bar.
        Column(Modifier.fillMaxSize()) {
            body(Modifier.weight(1f).fillMaxWidth())
            PhoneBar(state, order, tab)
        }
    }
}

@Composable
private fun TabContent(state: AppState, tab: Tab, wide: Boolean, select: (Tab) -> Unit) {
    val dark = state.darkTheme
    when (tab) {
        Tab.Keypad -> PhoneTab(state, wide, select)
        Tab.Recents -> {
            // Keyed on the log size, so each new entry reruns the marker while Recents is open.
            LaunchedEffect(state.callLog.size) { MainRecentsSeenMarker(state)(this) }
            // Runs once each time Recents becomes the shown tab.
            LaunchedEffect(Unit) { state.reconcileCallLog(opened = true) }
            Recents(state)
        }
        Tab.Chats -> ChatsTab(state, wide)
        Tab.Calendar -> Hosted(Platform.calendar, dark)
        Tab.Meet -> Hosted(Platform.meet, dark)
        Tab.Files -> Hosted(Platform.files, dark)
        Tab.Tasks -> TasksScreen(state, wide)
        Tab.Network -> NetworkTab(state)
        Tab.Settings -> SettingsTab(state)
    }
}

@Composable
private fun Hosted(section: (@Composable (Boolean) -> Unit)?, dark: Boolean) {
    // A null section draws SharedContent.emptyContent instead.
    if (section != null) section(dark) else SharedContent.emptyContent()
}

/** The support chat, else the PBX chat; with both, a strip of two pills above picks one. */
@Composable
private fun ChatsTab(state: AppState, wide: Boolean) {
    // With no support chat there are no pills; returning the composable call ends the function
    // early.
    val support = Platform.supportChat ?: return PbxChat(state)
    val chat = state.chat
    // A PBX chat with no companies counts as absent, so only the support pane shows.
    if (chat == null || chat.companies.isEmpty()) return SupportPane(state, wide, support)
    val c = state.colors
    // A null teamChat means no pick has been made yet; the default is the team side whenever
    // support is signed out.
    val team = state.teamChat ?: Platform.supportSignedOut()
    val (s, n) = Platform.supportUnread() to chat.totalUnread() + chat.totalPending()
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.padding(horizontal = 12.dp, vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The picked pill takes the accent colours and the other takes the chip colours; each
            // click sets teamChat directly.
            Pill(if (s > 0) "Support ($s)" else "Support", if (team) c.chipBackground else c.accent, if (team) c.text else c.onAccent) { state.teamChat = false }
            Pill(if (n > 0) "Team ($n)" else "Team", if (team) c.accent else c.chipBackground, if (team) c.onAccent else c.text) { state.teamChat = true }
        }
        Box(Modifier.weight(1f)) { if (team) PbxChat(state) else SupportPane(state, wide, support) }
    }
}

/** The support chat, with its company rail hosted beside it in wide windows. */
@Composable
private fun SupportPane(state: AppState, wide: Boolean, support: @Composable (Boolean) -> Unit) {
    val dark = state.darkTheme
    val rail = Platform.chatRail
    // The rail goes beside the chat only when the window is wide, the platform has a rail, and
    // chatRailCompanies is true.
    if (wide && rail != null && Platform.chatRailCompanies()) {
        // Tells the platform the rail is hosted here while this branch is composed; the returned
        // disposer runs when the branch leaves composition.
        DisposableEffect(Unit) { Platform.chatRailHosted(true); ChatRailHostedDisposer() }
        Row(Modifier.fillMaxSize()) {
            rail(dark, Modifier.fillMaxHeight())
            Box(Modifier.weight(1f).fillMaxHeight()) { support(dark) }
        }
    } else {
        support(dark)
    }
}

/** The phone's bottom bar: the first tabs of the bar order, then More with the rest and Settings. */
@Composable
private fun PhoneBar(state: AppState, order: List<Tab>, tab: MutableState<Tab>) {
    val c = state.colors
    val shown = order.take(PHONE_BAR_SLOTS)
    // With seven ordered tabs, the bar shows the first four and More lists the other three plus
    // Settings; with three tabs, all of them show and More holds only Settings.
    val rest = order.drop(PHONE_BAR_SLOTS) + Tab.Settings
    var more by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth().background(c.surface)) {
        // The open list is composed above the bar row, so it grows upward from the bar.
        if (more) {
            rest.forEach { t ->
                val b = badgeFor(state, t, false)
                Row(
                    Modifier.fillMaxWidth().clickable { tab.value = t; more = false }.padding(horizontal = 20.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(t.icon(), null, tint = if (tab.value == t) c.accent else c.muted)
                    Spacer(Modifier.width(16.dp))
                    Text(t.label(), color = c.text, fontSize = 15.sp, fontFamily = sans, modifier = Modifier.weight(1f))
                    if (b != null) Badge(state, b)
                }
            }
            Box(Modifier.fillMaxWidth().height(1.dp).background(c.border))
        }
        Row(Modifier.fillMaxWidth().height(56.dp)) {
            shown.forEach { t ->
                BarItem(state, t.label(), t.icon(), tab.value == t, badgeFor(state, t, false), Modifier.weight(1f).fillMaxHeight()) { tab.value = t; more = false }
            }
            // More's badge sums the counts of the tabs it holds and carries a mention if any of
            // them does; Network with 2 open alerts and Files with none give 2.
            val restBadges = rest.mapNotNull { badgeFor(state, it, false) }
            val restBadge = if (restBadges.isEmpty()) null else SectionBadge(restBadges.sumOf { it.count }, restBadges.any { it.mention })
            // More shows as selected while it is open or while the current tab is one of those it
            // holds.
            BarItem(state, "More", Icons.Filled.MoreHoriz, more || tab.value in rest, restBadge, Modifier.weight(1f).fillMaxHeight()) { more = !more }
        }
    }
}

@Composable
private fun BarItem(state: AppState, label: String, icon: ImageVector, selected: Boolean, badge: SectionBadge?, modifier: Modifier, onClick: () -> Unit) {
    val c = state.colors
    val tint = if (selected) c.accent else c.muted
    Box(modifier.clickable(onClick = onClick), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Box {
                Icon(icon, null, tint = tint, modifier = Modifier.size(24.dp))
                // The start padding moves the badge past the 24.dp icon's left part, toward its
                // top-right corner.
                if (badge != null) Box(Modifier.align(Alignment.TopEnd).padding(start = 16.dp)) { Badge(state, badge) }
            }
            Text(label, color = tint, fontSize = 11.sp, fontFamily = sans, maxLines = 1)
        }
    }
}

/** A count in a red pill, or a dot for a mention with no count. */
@Composable
private fun Badge(state: AppState, badge: SectionBadge) {
    val c = state.colors
    // A zero count here means a mention only, so a plain dot is drawn with no text.
    if (badge.count == 0) {
        Box(Modifier.size(8.dp).clip(CircleShape).background(c.danger))
        return
    }
    Text(
        if (badge.count > 99) "99+" else "${badge.count}",
        color = c.onDanger, fontSize = 10.sp, fontWeight = FontWeight.Bold, fontFamily = sans, textAlign = TextAlign.Center,
        modifier = Modifier.clip(RoundedCornerShape(8.dp)).background(c.danger).padding(horizontal = 5.dp),
    )
}

/** Shown over other tabs while a call is up: who, and a way back to its card or to hang up. */
@Composable
private fun OnCallStrip(state: AppState, open: () -> Unit) {
    val c = state.colors
    Row(
        Modifier.fillMaxWidth().background(c.fill).clickable(onClick = open).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("On a call with ${state.activeCallLabel}", color = c.onFill, fontSize = 14.sp, fontFamily = sans, modifier = Modifier.weight(1f))
        // The icon has its own click handler, which takes the tap before the row's open action.
        Icon(Icons.Filled.CallEnd, "Hang up", tint = c.danger, modifier = Modifier.clickable { state.hangup() })
    }
}

/** The update banner: a strip while collapsed, the notes and Install when opened. */
@Composable
private fun UpdateBanner(state: AppState) {
    // With no update pending, nothing is drawn.
    val update = state.update ?: return
    val c = state.colors
    Column(Modifier.fillMaxWidth().background(c.notice).padding(horizontal = 16.dp, vertical = 8.dp)) {
        Row(Modifier.fillMaxWidth().clickable { state.toggleUpdateDetail() }, verticalAlignment = Alignment.CenterVertically) {
            Text("Version ${update.version} is available", color = c.onNotice, fontSize = 14.sp, fontWeight = FontWeight.Bold, fontFamily = sans, modifier = Modifier.weight(1f))
            Text(if (state.updateCollapsed) "Show" else "Hide", color = c.onNotice, fontSize = 13.sp, fontFamily = sans)
        }
        // While collapsed, the banner stops after the header row, so the notes, the error and the
        // buttons are skipped.
        if (state.updateCollapsed) return@Column
        val notes = update.info.releaseNotes
        if (notes.isNotBlank()) Text(notes, color = c.onNotice, fontSize = 13.sp, fontFamily = sans, modifier = Modifier.padding(top = 6.dp))
        state.updateError?.let { Text("The update failed: $it", color = c.onNotice, fontSize = 13.sp, fontFamily = sans, modifier = Modifier.padding(top = 6.dp)) }
        Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            val progress = state.updateProgress
            // A non-null progress means a download is running; 0.425 shows as 42% because toInt
            // truncates.
            if (progress != null) {
                Text("Downloading… ${(progress * 100).toInt()}%", color = c.onNotice, fontSize = 13.sp, fontFamily = sans)
            } else {
                Pill("Install", c.onNotice, c.notice) { state.startUpdate() }
                Pill("Later", c.notice, c.onNotice) { state.dismissUpdate() }
            }
        }
    }
}
