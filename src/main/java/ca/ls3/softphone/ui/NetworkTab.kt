/*
 * Draws the network-watching tab from the NetworkState held in AppState. The overview list holds
 * the pairing form, status notes, alerts and the networks of each paired portal; an opened network
 * shows its facilities, and an opened facility shows its devices, pictures and internet chart.
 * While the tab is shown, one effect keyed on the NetworkState object runs pollWhileOpen, and
 * another runs loadPlaces each time the networks list changes. The cards keep short-lived form
 * state in remember and hand actions to NetworkState methods, several of them with callbacks that
 * write results back into that local state.
 */
package ca.ls3.softphone.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ca.ls3.softphone.core.NetAlert
import ca.ls3.softphone.core.NetNetwork
import ca.ls3.softphone.core.PairedNetwork

/** "1 facility", "3 facilities". */
internal fun facilities(count: Int): String = if (count == 1) "1 facility" else "$count facilities"

/** How the devices are doing: "all 3 devices up", or "1 down, 1 pending of 3 devices". */
internal fun health(devices: Int, down: Int, pending: Int): String {
    // The all-up case names no counts: one device gives "1 device, up", any other count gives "all
    // N devices up", zero included.
    if (down == 0 && pending == 0) return if (devices == 1) "1 device, up" else "all $devices devices up"
    // Only nonzero counts are listed: down 1, pending 0, devices 3 gives "1 down of 3 devices";
    // down 2, pending 1, devices 5 gives "2 down, 1 pending of 5 devices".
    val parts = listOfNotNull("$down down".takeIf { down > 0 }, "$pending pending".takeIf { pending > 0 })
    return parts.joinToString(", ") + " of $devices " + if (devices == 1) "device" else "devices"
}

/** The Network tab: pairing, the alerts and the watched networks; or an open network or place. */
@Composable
internal fun NetworkTab(state: AppState) {
    val net = state.network
    // Keyed on the NetworkState object, so polling restarts only if state.network is replaced, and
    // it stops when the tab leaves the screen.
    LaunchedEffect(net) { net.pollWhileOpen() }
    // Runs again whenever the networks list changes, so newly paired or forgotten networks get
    // their places loaded.
    LaunchedEffect(net.networks) { net.loadPlaces() }
    val openNet = net.openNet
    // An open place is checked first, so it wins over an open network; if openNet is still set
    // after the place is closed, the network view shows next.
    when {
        net.openPlace != null -> PlaceView(state, net)
        openNet != null -> NetworkView(state, net, openNet.first, openNet.second)
        else -> Overview(state, net)
    }
}

@Composable
private fun Note(c: SoftphoneColors, text: String, color: Color = c.muted) =
    Text(text, color = color, fontSize = 13.sp, fontFamily = sans, modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp))

@Composable
private fun Overview(state: AppState, net: NetworkState) {
    val c = state.colors
    LazyColumn(Modifier.fillMaxSize()) {
        item { Header(state, "Network") }
        item { PairCard(state, net) }
        // All the notes share one item, which is empty when none apply. The health line needs
        // pairing and at least one finished check, and it turns red when any device is down.
        item {
            net.error?.let { Note(c, it, c.danger) }
            net.placesError?.let { Note(c, it, c.danger) }
            if (net.paired && net.lastChecked > 0) Note(c, health(net.total, net.down, net.pending), if (net.down > 0) c.danger else c.muted)
            if (net.scheduleStalled) Note(c, "The checks have fallen behind; the last was at ${Platform.formatClockTime(net.lastChecked)}.", c.danger)
            if (net.paired && net.nothingToShow) Note(c, "Every network is paused until its portal knows this computer again.")
        }
        // sortedBy is stable and false sorts before true, so unacknowledged alerts come first and
        // each group keeps its order.
        val alerts = net.alerts.sortedBy { it.acknowledged }
        // Keys join the portal host and alert id, so alerts from two portals that share an id
        // still get distinct keys.
        items(alerts.size, key = NetworkListKeyLookup({ a -> "alert|${(a as NetAlert).portalHost}|${a.id}" }, alerts)) { AlertCard(state, net, alerts[it]) }
        net.networks.forEach { pn ->
            item(key = "net|${pn.host}|${pn.token}") { NetworkHeader(state, net, pn) }
            // Until places for this host are loaded the list is empty, and only the header shows.
            val list = net.places[pn.host]?.networks.orEmpty()
            // Built once per paired network, outside items, and shared by each of its rows.
            val row = NetworkListItem(list, c, net, pn)
            items(
                list.size,
                key = NetworkTabItemKey({ "${pn.host}#${(it as NetNetwork).id}" }, list),
                contentType = NetworkListContentTypeLookup(NetworkListNullContentType, list),
            ) { Box(Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) { row(this@items, it) } }
        }
        // Networks the portal granted stay; the ones paired here are dropped.
        if (net.networks.any { !it.managed }) item { Box(Modifier.padding(16.dp)) { Pill("Unpair this computer", state.colors.chipBackground, state.colors.danger) { net.unpair() } } }
    }
}

@Composable
private fun PairCard(state: AppState, net: NetworkState) = Card(state.colors) {
    val c = state.colors
    var code by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var said by remember { mutableStateOf<String?>(null) }
    Text(if (net.paired) "Pair another network" else "Pair with your network portal", color = c.text, fontWeight = FontWeight.SemiBold, fontFamily = sans)
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Input(state, code, "Pairing code", Modifier.weight(1f)) { code = it }
        // Enabled only with a non-blank code and no request under way, so a second tap cannot send
        // the code twice.
        Pill("Pair", c.accent, c.onAccent, enabled = code.isNotBlank() && !busy) {
            busy = true; said = null
            // An empty message means success, which clears the code and any error; anything else
            // shows in red and keeps the code for editing. Either way the state is refreshed.
            net.pair(code.trim(), state.deviceName) { msg ->
                busy = false
                said = msg.ifEmpty { null }
                if (msg.isEmpty()) code = ""
                net.refresh()
            }
        }
    }
    said?.let { Text(it, color = c.danger, fontSize = 13.sp, fontFamily = sans) }
}

@Composable
private fun NetworkHeader(state: AppState, net: NetworkState, pn: PairedNetwork) {
    val c = state.colors
    Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = 14.dp, bottom = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(net.nameOf(pn), color = c.text, fontSize = 16.sp, fontWeight = FontWeight.Bold, fontFamily = sans)
            if (pn.host in net.hidden) Text("Paused: the portal no longer knows this computer.", color = c.danger, fontSize = 12.sp, fontFamily = sans)
        }
        if (!pn.managed) Pill("Forget", c.chipBackground, c.text) { net.forget(pn) }
    }
}

@Composable
private fun AlertCard(state: AppState, net: NetworkState, alert: NetAlert) = Card(state.colors) {
    val c = state.colors
    // Keyed on the alert, so a row showing another alert starts with a closed, empty form.
    var acking by remember(alert) { mutableStateOf(false) }
    var asking by remember(alert) { mutableStateOf(false) }
    var text by remember(alert) { mutableStateOf("") }
    var answer by remember(alert) { mutableStateOf<String?>(null) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Red only for a critical alert still unacknowledged; every other alert gets the notice
        // color.
        Box(Modifier.size(10.dp).clip(RoundedCornerShape(5.dp)).background(if (alert.isCritical && !alert.acknowledged) c.danger else c.notice))
        Text(alert.title, color = c.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, fontFamily = sans, modifier = Modifier.weight(1f).padding(start = 10.dp))
        if (alert.acknowledged) Text("Acknowledged", color = c.muted, fontSize = 12.sp, fontFamily = sans)
    }
    // Device and location are left out when null. openedAt is scaled by 1000 before formatting,
    // and a value of zero or less leaves out the "since" part.
    val where = listOfNotNull(alert.device, alert.location, alert.openedAt.takeIf { it > 0 }?.let { "since " + Platform.formatClockTime(it * 1000) })
    if (where.isNotEmpty()) Text(where.joinToString(" · "), color = c.muted, fontSize = 12.sp, fontFamily = sans)
    if (acking || asking) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Input(state, text, if (acking) "What is being done (optional)" else "Your question", Modifier.weight(1f)) { text = it }
            // Send is enabled even with an empty note, since the note is optional, but Ask needs
            // text.
            Pill(if (acking) "Send" else "Ask", c.accent, c.onAccent, enabled = acking || text.isNotBlank()) {
                // The form closes at once without waiting: the acknowledgement runs with the
                // trimmed note, and the question's callback later shows the reply, or the error
                // when there is none.
                if (acking) AcknowledgeAlertNote(net, alert)(text.trim())
                else net.ask(text.trim(), alert.id) { r, e -> answer = r?.answer ?: e }
                acking = false; asking = false; text = ""
            }
            Pill("Cancel", c.chipBackground, c.text) { acking = false; asking = false }
        }
    } else {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (!alert.acknowledged) Pill("Acknowledge", c.accent, c.onAccent) { acking = true }
            // Opening a new question clears the previous answer.
            Pill("Ask about it", c.chipBackground, c.text) { asking = true; answer = null }
        }
    }
    answer?.let { Text(it, color = c.text, fontSize = 13.sp, fontFamily = sans) }
}

/** A network of several facilities: pick one. */
@Composable
private fun NetworkView(state: AppState, net: NetworkState, host: String, id: Int) {
    val c = state.colors
    // Null when places for this host are not loaded or the id is gone; the header then reads
    // "Network" and no facilities are listed.
    val n = net.places[host]?.networks?.firstOrNull { it.id == id }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Header(state, n?.name ?: "Network") { net.closeNetwork() }
        n?.locations?.forEach { loc ->
            Card(c) {
                Column(Modifier.fillMaxWidth().clickable { net.open(host, loc.id) }) {
                    Text(loc.name, color = c.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, fontFamily = sans)
                    Text(health(loc.devices, loc.down, loc.pending), color = if (loc.down > 0) c.danger else c.muted, fontSize = 12.sp, fontFamily = sans)
                }
            }
        }
    }
}

/** One facility: its devices, pictures and the internet line over the chosen range. */
@Composable
private fun PlaceView(state: AppState, net: NetworkState) {
    val c = state.colors
    // Only the host is needed from the open place; with none open, nothing is drawn.
    val (host, _) = net.openPlace ?: return
    val place = net.place
    // Holds the id of the enlarged picture, or null for the thumbnail row.
    var big by remember { mutableStateOf<Int?>(null) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Header(state, place?.name ?: "Loading…") { net.closePlace() }
        net.placeError?.let { Note(c, it, c.danger) }
        if (place == null) return@Column
        if (place.photos.isNotEmpty()) {
            // Until the full picture loads, picture gives null and the thumbnails stay up; tapping
            // the full picture goes back to them.
            val full = big?.let { net.picture(host, it, false) }
            if (full != null) {
                Image(full, "Picture", Modifier.fillMaxWidth().padding(16.dp).clickable { big = null })
            } else {
                Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    place.photos.forEach { id ->
                        val thumb = net.picture(host, id, true)
                        Box(Modifier.size(72.dp).clip(RoundedCornerShape(8.dp)).background(c.chipBackground).clickable { big = id }) {
                            if (thumb != null) Image(thumb, "Picture $id", Modifier.fillMaxSize())
                        }
                    }
                }
            }
        }
        Card(c) {
            Text("Devices", color = c.text, fontWeight = FontWeight.SemiBold, fontFamily = sans)
            place.devices.forEach { d ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // "down" is red and "up" is the accent color; any other state, pending
                    // included, gets the notice color.
                    val color = when (d.state) { "down" -> c.danger; "up" -> c.accent; else -> c.notice }
                    Box(Modifier.size(8.dp).clip(RoundedCornerShape(4.dp)).background(color))
                    Text(d.name, color = c.text, fontSize = 14.sp, fontFamily = sans, modifier = Modifier.weight(1f).padding(start = 10.dp))
                    Text(d.state, color = color, fontSize = 12.sp, fontFamily = sans)
                }
            }
        }
        Card(c) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Internet", color = c.text, fontWeight = FontWeight.SemiBold, fontFamily = sans, modifier = Modifier.weight(1f))
                listOf("24h", "7d", "30d").forEach { r ->
                    val on = r == net.dashRange
                    Pill(r, if (on) c.accent else c.chipBackground, if (on) c.onAccent else c.text) { net.showRange(r) }
                }
            }
            net.dashError?.let { Text(it, color = c.danger, fontSize = 13.sp, fontFamily = sans) }
            val samples = net.dash?.samples.orEmpty()
            // Shows only the latest sample. Speeds are rounded to whole numbers, and latency is
            // printed as an integer.
            samples.lastOrNull()?.let { s ->
                Text("Now %.0f down · %.0f up Mbit/s · %d ms".format(s.down, s.up, s.latency), color = c.muted, fontSize = 12.sp, fontFamily = sans)
            }
            // A line needs two points, so the chart is drawn only from two samples up.
            if (samples.size > 1) {
                // The highest up or down speed in the range sets the scale, with a floor of 1.0,
                // so all-zero samples draw a flat line at the bottom instead of dividing by zero.
                val top = samples.maxOf { maxOf(it.down, it.up) }.coerceAtLeast(1.0)
                Canvas(Modifier.fillMaxWidth().height(90.dp)) {
                    // Samples are spread evenly across the width: with 5 samples on 300 px, sample
                    // 2 sits at 150. Height is inverted because the canvas grows downward, so a
                    // value of half the top sits at half height.
                    fun line(color: Color, v: (Int) -> Double) = (1 until samples.size).forEach { i ->
                        val x = { k: Int -> size.width * k / (samples.size - 1) }
                        val y = { k: Int -> size.height * (1f - (v(k) / top).toFloat()) }
                        drawLine(color, Offset(x(i - 1), y(i - 1)), Offset(x(i), y(i)), strokeWidth = 3f)
                    }
                    // The download line is drawn first in the accent color, then the upload line
                    // in muted over it.
                    line(c.accent) { samples[it].down }
                    line(c.muted) { samples[it].up }
                }
            }
        }
    }
}
