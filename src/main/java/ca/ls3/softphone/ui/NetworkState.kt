package ca.ls3.softphone.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import ca.ls3.softphone.core.AskResponse
import ca.ls3.softphone.core.LocationResponse
import ca.ls3.softphone.core.NetAlert
import ca.ls3.softphone.core.NetDashboard
import ca.ls3.softphone.core.NetGrant
import ca.ls3.softphone.core.NetNetwork
import ca.ls3.softphone.core.NetPortalClient
import ca.ls3.softphone.core.NetPortalException
import ca.ls3.softphone.core.NetPortalStore
import ca.ls3.softphone.core.NetPortalTransport
import ca.ls3.softphone.core.NetworksResponse
import ca.ls3.softphone.core.PairedNetwork
import ca.ls3.softphone.core.decodeNetworks
import ca.ls3.softphone.core.diffAlerts
import ca.ls3.softphone.core.UpdateCheck
import ca.ls3.softphone.core.encodeNetworks
import ca.ls3.softphone.core.seenKey
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.coroutines.coroutineContext

/** Platform tag sent with a grant; "unknown" when it cannot be determined. */
internal fun getUpdateCheckPlatform(): String = try {
    // Any Throwable, errors included, falls back to unknown so the grant request still goes out.
    UpdateCheck.platform
} catch (e: Throwable) {
    "unknown"
}

/**
 * The portal connection shared by the front ends: what is paired, the merged
 * alerts, and the places behind them.
 *
 * Several portals can be paired at once, each with its own host and token;
 * alerts from every one of them are merged into the same list, and the counts
 * add up across all of them.
 */
class NetworkState(
    transport: NetPortalTransport?,
    private val store: NetPortalStore?,
    private val scope: CoroutineScope,
) {
    private val client = transport?.let(::NetPortalClient)

    var alerts by mutableStateOf<List<NetAlert>>(emptyList()); private set
    var total by mutableStateOf(0); private set
    var down by mutableStateOf(0); private set
    /** Devices pending on the watched portals. */
    var pending by mutableStateOf(0); private set
    /** Acknowledged alerts across the watched portals. */
    var acknowledgedCount by mutableStateOf(0); private set
    /** Informational items reported by the watched portals. */
    var informational by mutableStateOf(0); private set
    var lastChecked by mutableStateOf(0L); private set
    var checking by mutableStateOf(false); private set
    var error by mutableStateOf<String?>(null); internal set
    /**
     * That the portal no longer recognises this device — as distinct from the
     * network being unreachable, which is an [error].
     */
    var unlinked by mutableStateOf(false); internal set

    /** What this device is watching, in the order it was added. */
    var networks by mutableStateOf<List<PairedNetwork>>(emptyList()); private set

    /** The first paired host, kept in step by [saveNetworks]. */
    var host by mutableStateOf(store?.host ?: ""); private set

    /** The first paired network's company name — see [NetPortalStore.portalUser]. */
    var portalUser by mutableStateOf(store?.portalUser ?: ""); private set
    /** Called with alerts that newly appeared on a watched portal. */
    var onAlerts: (List<NetAlert>) -> Unit = {}
    /** Called with the seen keys of alerts that went away or were acknowledged here. */
    var onAlertsCleared: (Set<Int>) -> Unit = {}
    /** A critical alert is open and not yet acknowledged. */
    var onCriticalOpen: () -> Unit = {}
    /** Nothing critical remains open — stop the repeating alert. */
    var onNoCriticalOpen: () -> Unit = {}
    /** The device list's shape changed — redraw anything drawn from it. */
    var onPairingChanged: () -> Unit = {}
    /** Called with the host and token of a network about to be forgotten. */
    var onUnpairing: (host: String, token: String) -> Unit = { _, _ -> }

    /** The platform alert service, when there is one — see [NetAlerting]. */
    var alerting: NetAlerting? = null
    var health by mutableStateOf(NetHealth()); private set

    /** Whether a check has finished during this session, successful or not. */
    private var checkedThisSession by mutableStateOf(false)

    private val gate = Mutex()
    private var backgroundPolling = false
    /** The last push registration, replayed when a grant is redeemed. */
    private var pushKind = ""
    private var pushTarget = ""

    /** Grants are processed one at a time. */
    private val grantGate = Mutex()
    /** When a host's grant was last tried, so a failing grant is retried at most every five minutes. */
    private val grantTried = mutableMapOf<String, Long>()

    init {
        // Restore the last stored reading and the paired list.
        readBackSnapshot()
        loadNetworks()
    }

    /** Whether alerts can be watched at all. Not whether anything is paired. */
    val available: Boolean get() = client != null && store != null

    /** How often the background check fires, in seconds. */
    var pollSeconds: Int
        get() = store?.pollSeconds ?: 60
        set(v) { store?.pollSeconds = v }

    /** The first paired token, if there is one. */
    private val token: String? get() = store?.token?.takeIf { it.isNotEmpty() }

    val paired: Boolean get() = networks.isNotEmpty()
    /**
     * Whether checks have run this session but the last one is more than three
     * polling intervals old.
     */
    val scheduleStalled: Boolean
        get() = checkedThisSession && lastChecked != 0L &&
            Platform.nowMillis() - lastChecked > pollSeconds * 3_000L

    /** Pauses for networks the portal stopped recognising, by [keyOf], until a time in millis. */
    private var hiddenUntil by mutableStateOf<Map<String, Long>>(emptyMap())

    /**
     * The token is part of the key, so a network paired again under a new token does not inherit
     * an old pause.
     */
    private fun keyOf(n: PairedNetwork): String = n.host + "|" + n.token

    /** Hosts of paired networks that are currently paused. */
    val hidden: Set<String>
        get() = networks.filter { hiddenUntil.containsKey(keyOf(it)) }.map { it.host }.toSet()

    /** True when every paired network is paused, or nothing is paired. */
    val nothingToShow: Boolean get() = networks.all { it.host in hidden }

    /** The stored "time|total|down" reading, when it is newer than ours. */
    private fun readBackSnapshot() {
        // A missing or cleared snapshot splits into one part and is ignored.
        val parts = (store?.lastSnapshot ?: "").split('|')
        if (parts.size == 3) {
            // An unreadable stamp becomes 0, which never beats lastChecked, so the reading is
            // skipped.
            val stamp = parts[0].toLongOrNull() ?: 0L
            if (stamp > lastChecked) {
                lastChecked = stamp
                total = parts[1].toIntOrNull() ?: 0
                down = parts[2].toIntOrNull() ?: 0
            }
        }
    }

    /** The saved list, or the single host and token stored before there was one. */
    private fun loadNetworks() {
        val s = store ?: return
        val saved = decodeNetworks(s.networksJson)
        // An empty or undecodable list falls back to the single stored host, but only when both
        // host and token are set.
        networks = if (saved.isNotEmpty()) saved
        else if (s.host.isNotEmpty() && s.token.isNotEmpty()) listOf(PairedNetwork(s.host, s.token, s.portalUser))
        else emptyList()
    }

    /**
     * Persist the device list and keep the single-host fields in step with its
     * first entry. An empty list forgets the company name too — see
     * [NetPortalStore.portalUser].
     */
    internal fun saveNetworks(list: List<PairedNetwork>) {
        networks = list
        val s = store ?: return
        s.networksJson = encodeNetworks(list)
        // An empty list writes empty strings to all three single-host fields.
        s.host = list.firstOrNull()?.host.orEmpty()
        s.token = list.firstOrNull()?.token.orEmpty()
        s.portalUser = list.firstOrNull()?.company.orEmpty()
        host = s.host
        portalUser = s.portalUser
    }

    /** Remove one network, whatever granted it, without touching the rest. */
    fun forget(network: PairedNetwork) {
        // Called before the save, while the network is still in the list.
        onUnpairing(network.host, network.token)
        // Both host and token must match. Another entry for the same host survives.
        saveNetworks(networks.filterNot { it.host == network.host && it.token == network.token })
        // Alerts are keyed by host only, so this clears them for every entry with that host.
        alerts = alerts.filterNot { it.portalHost == network.host }
        // Recomputes the counts, which still include the removed network.
        scope.launch { refreshNow() }
    }

    fun refreshHealth() { health = alerting?.health() ?: NetHealth() }

    /** Check on the schedule, whether or not a screen is shown. Starts only once. */
    fun startBackgroundPolling() {
        // Also refuses when no client or store exists, so the loop never runs without one.
        if (!available || backgroundPolling) return
        backgroundPolling = true
        scope.launch {
            while (isActive) {
                if (paired && !unlinked) refreshNow()
                // Clamped to 30–900 seconds. A stored 10 waits 30 s, and 3600 waits 900 s.
                delay((store?.pollSeconds ?: 60).coerceIn(30, 900) * 1_000L)
            }
        }
    }

    /** Poll while the status screen is open; with background polling running, check once. */
    suspend fun pollWhileOpen() {
        if (!available) return
        readBackSnapshot()
        // The background loop already keeps checking, so a second loop is not started.
        if (backgroundPolling) { refreshNow(); return }
        while (coroutineContext.isActive) {
            if (paired && !unlinked) refreshNow()
            delay((store?.pollSeconds ?: 60).coerceIn(30, 900) * 1_000L)
        }
    }

    /** Send this device's push token to every portal watched here. */
    fun registerPushTarget(
        kind: String,
        target: String,
        onDone: (String) -> Unit = {},
    ) {
        // Remember it even when nothing is paired yet, so a later grant can
        // register it.
        pushKind = kind
        pushTarget = target
        val c = client
        // The list is taken now. Networks paired while the launch is pending get the target
        // through pair or syncGrants instead.
        val nets = networks
        if (c == null || nets.isEmpty()) { onDone("Pair this device with the portal first."); return }
        scope.launch { registerPushTargets(nets, onDone, c, kind, target) }
    }

    fun refresh() {
        if (!available) return
        scope.launch { refreshNow() }
    }

    /**
     * Check every watched portal and merge the results.
     *
     * Serialised, so two checks never diff against the same stored set and
     * count the same alerts as new twice.
     */
    internal suspend fun refreshNow() {
        // Early returns inside withLock still release the lock. The finally below marks the
        // session as checked even when nothing is watched.
        gate.withLock {
            val c = client ?: return
            val s = store ?: return
            val watching = networks
            if (watching.isEmpty()) {
                alerts = emptyList(); total = 0; down = 0; pending = 0; acknowledgedCount = 0; informational = 0
                lastChecked = 0; error = null; checking = false
                return
            }
            checking = true
            try {
                val open = mutableListOf<NetAlert>()
                var t = 0; var d = 0; var p = 0; var acked = 0; var info = 0
                val failures = mutableListOf<String>()
                val dead = mutableListOf<PairedNetwork>()
                var quiet = 0
                // Whether a paused network answered again.
                var pairingChanged = false
                // Whether any portal was actually read.
                var anyFetched = false
                for (net in watching) {
                    // Paused: no request, no count, no failure.
                    if ((hiddenUntil[keyOf(net)] ?: 0L) > Platform.nowMillis()) { quiet++; continue }
                    try {
                        val r = withContext(Platform.io) { fetchAlerts(c, net) }
                        // Tagged with the host so per-host filtering works, in forget, unpair,
                        // syncGrants and the fallback below.
                        open += r.open.map { it.copy(portalHost = net.host) }
                        t += r.devices.total; d += r.devices.down; p += r.devices.pending
                        acked += r.acknowledged.size
                        info += r.informational
                        anyFetched = true
                        // A network that had been paused and now answers is back.
                        if (hiddenUntil.containsKey(keyOf(net))) { hiddenUntil = hiddenUntil - keyOf(net); pairingChanged = true }
                    } catch (e: NetPortalException) {
                        // Not added to failures. An unrecognised network is dropped or paused, not
                        // reported as an error.
                        if (e.unlinked) {
                            // A managed grant is dropped; anything else is paused for half an hour.
                            if (net.managed) dead += net
                            else hiddenUntil = hiddenUntil +
                                (keyOf(net) to Platform.nowMillis() + 1_800_000L)
                            quiet++; continue
                        }
                        failures += "${nameOf(net)}: ${e.message}"
                        // A failed host keeps what it last said rather than
                        // reporting its alerts as cleared.
                        open += alerts.filter { it.portalHost == net.host }
                    } catch (e: Exception) {
                        failures += "${nameOf(net)}: ${e.message ?: "could not be reached"}"
                        open += alerts.filter { it.portalHost == net.host }
                    }
                }
                // Diffed against the announced set stored from the previous pass. The gate keeps
                // two passes from sharing one stored set.
                val change = diffAlerts(open, s.announced)
                s.announced = change.openIds
                alerts = open
                total = t; down = d; pending = p; acknowledgedCount = acked; informational = info
                lastChecked = Platform.nowMillis()
                // Written as time|total|down, the three-part form that readBackSnapshot expects.
                s.lastSnapshot = "$lastChecked|$total|$down"
                error = when {
                    failures.isEmpty() -> null
                    // Every host that was asked failed: show that one message plainly.
                    failures.size == watching.size - quiet -> failures.first()
                    else -> failures.joinToString("; ")
                }
                // Unlinking of a single network is handled inside the loop, so a pass that gets
                // this far clears the device-wide flag.
                unlinked = false
                // Places of paused or dropped hosts are no longer shown.
                val gone = hidden + dead.map { it.host }
                if (gone.isNotEmpty()) {
                    places = places - gone
                    if (openPlace?.first in gone) closePlace()
                    if (openNet?.first in gone) closeNetwork()
                }
                if (dead.isNotEmpty()) {
                    val hosts = dead.map { it.host }.toSet()
                    saveNetworks(networks.filterNot { it.host in hosts })
                    hosts.forEach { grantTried.remove(it) }
                }
                // A pause for a network no longer in the list has nothing left to pause.
                hiddenUntil = hiddenUntil.filterKeys { k -> networks.any { keyOf(it) == k } }
                // The first pass this session that reads any portal also counts as a change, so
                // views built from the stored list are redrawn.
                if (pairingChanged || dead.isNotEmpty() || (anyFetched && !checkedThisSession)) onPairingChanged()
                if (change.fresh.isNotEmpty()) onAlerts(change.fresh)
                if (change.gone.isNotEmpty()) onAlertsCleared(change.gone)
                // An acknowledged alert is no longer an interruption.
                if (open.any { it.isCritical && !it.acknowledged }) onCriticalOpen() else onNoCriticalOpen()
            } catch (e: NetPortalException) {
                error = e.message
                unlinked = e.unlinked
            } catch (e: Exception) {
                error = e.message ?: "Something went wrong during the check."
            } finally {
                checking = false
                checkedThisSession = true
            }
        }
    }

    /** Redeem a pairing code from the portal and register for push. */
    fun pair(payload: String, deviceName: String, onResult: (String) -> Unit) {
        val c = client; val s = store
        if (c == null || s == null) { onResult("This build has no network monitor."); return }
        val code = NetPortalClient.parsePairingPayload(payload)
        if (code == null) { onResult("That is not a pairing code from the portal."); return }
        scope.launch {
            try {
                val r = withContext(Platform.io) { pairDevice(c, code, deviceName) }
                // Re-pairing a host already watched also raises onPairingChanged, before the save.
                val added = networks.firstOrNull { it.host == code.host } == null
                if (!added) onPairingChanged()
                // A host already watched is replaced in place by the new token.
                val others = networks.filterNot { it.host == code.host }
                saveNetworks(others + PairedNetwork(
                    host = code.host,
                    token = r.token,
                    company = when {
                        r.company.isNotBlank() -> r.company
                        else -> networks.firstOrNull { it.host == code.host }?.company.orEmpty()
                    },
                ))
                // Uses the remembered push target, which may still be empty if none was registered
                // yet.
                registerPushTargets(networks, onResult, c, pushKind, pushTarget)
                loadPlaces()
            } catch (e: NetPortalException) { onResult("The portal rejected that code: ${e.message}") }
        }
    }

    /**
     * Acknowledge an open alert on the portal. It leaves the local list at once;
     * the list is refreshed afterwards either way.
     */
    fun acknowledge(alert: NetAlert, note: String = "") {
        val c = client ?: return
        // An alert whose host matches no entry is acknowledged through the first network.
        val net = networks.firstOrNull { it.host == alert.portalHost } ?: networks.firstOrNull() ?: return
        // Removed before the portal answers. The refresh below brings it back if it is still open
        // there.
        alerts = alerts.filterNot { seenKey(it) == seenKey(alert) }
        // Cleared at once, even though the portal may still refuse.
        onAlertsCleared(setOf(seenKey(alert)))
        scope.launch {
            // Checked, not merely awaited: a refusal is reported as an error.
            val result = runCatching {
                withContext(Platform.io) { acknowledgeAlert(c, net, alert, note) }
            }
            val ok = result.getOrNull()
            // A false result counts as a refusal, as does a thrown exception.
            if (result.isFailure || ok == false) {
                error = result.exceptionOrNull()?.message ?: (net.label + " did not accept that acknowledgement.")
            }
            refreshNow()
        }
    }

    /**
     * Ask the portal a question, optionally about one alert. The reply is null
     * when it could not be asked at all.
     */
    fun ask(prompt: String, alertId: Int, onResult: (AskResponse?, String) -> Unit) {
        val c = client
        if (c == null) { onResult(null, "This build has no network monitor."); return }
        val s = store
        if (s == null) { onResult(null, "This build has no network monitor."); return }
        // Questions always go to the first paired network's token, whichever network the alert
        // came from.
        val t = token
        if (t == null) { onResult(null, "Pair this device with the portal first."); return }
        scope.launch {
            // alertId 0 means the question is not about an alert.
            askNetwork(c, s, t, prompt, alertId) { reply, failure ->
                // The stored host replaces the reply's portal name unless it is empty.
                onResult(reply?.copy(portal = s.host.ifEmpty { reply.portal }), failure.orEmpty())
            }
        }
    }

    /** Disconnect. Networks granted by the portal (managed) stay; the rest are dropped. */
    fun unpair() {
        val s = store ?: return
        val keep = networks.filter { it.managed }
        val keptHosts = keep.mapTo(mutableSetOf()) { it.host }
        // Alerts whose host has no managed entry are the ones leaving.
        val leaving = alerts.filterNot { it.portalHost in keptHosts }
        alerts = alerts - leaving.toSet()
        // With nothing kept, everything announced is cleared; otherwise only
        // the alerts of the networks that leave.
        val forget = if (keptHosts.isEmpty()) s.announced else leaving.mapTo(mutableSetOf()) { seenKey(it) }
        if (forget.isNotEmpty()) onAlertsCleared(forget)
        // Called before the save, while the dropped networks are still listed.
        networks.filterNot { it.managed }.forEach { onUnpairing(it.host, it.token) }
        saveNetworks(keep)
        if (keep.isEmpty()) s.token = ""
        s.announced = s.announced - forget
        // Forget the stored reading so it is not read back.
        s.lastSnapshot = ""
        host = s.host
        error = null; unlinked = false; lastChecked = 0
        total = 0; down = 0; pending = 0; acknowledgedCount = 0; informational = 0
        onPairingChanged()
        // Only managed networks remain, and their counts were just zeroed.
        if (keep.isNotEmpty()) scope.launch { refreshNow() }
    }

    /**
     * Match the managed networks to the portal's grants: drop those no longer
     * granted, and redeem grants for hosts not yet watched.
     */
    fun syncGrants(grants: List<NetGrant>, deviceName: String) {
        val c = client ?: return
        if (store == null) return
        scope.launch {
            // Overlapping syncs would otherwise redeem the same grant twice.
            grantGate.withLock {
                val wanted = grants.associateBy { it.host }
                // Only managed networks are dropped. Networks paired by code are left alone.
                val drop = networks.filter { it.managed && !wanted.containsKey(it.host) }
                if (drop.isNotEmpty()) {
                    drop.forEach { onUnpairing(it.host, it.token) }
                    saveNetworks(networks - drop.toSet())
                    val hosts = drop.map { it.host }.toSet()
                    val gone = alerts.filter { it.portalHost in hosts }
                    alerts = alerts - gone.toSet()
                    places = places - hosts
                    if (openPlace?.first in hosts) closePlace()
                    if (openNet?.first in hosts) closeNetwork()
                    val keys = gone.map { seenKey(it) }.toSet()
                    if (keys.isNotEmpty()) {
                        store?.let { st -> st.announced = st.announced - keys }
                        onAlertsCleared(keys)
                    }
                    // Dropping a host may remove the last open critical alert.
                    if (alerts.none { it.isCritical && !it.acknowledged }) onNoCriticalOpen()
                    onPairingChanged()
                }
                var added = false
                for (g in grants) {
                    // Already watched and not paused: nothing to redeem.
                    if (networks.any { it.host == g.host && it.host !in hidden }) continue
                    val last = grantTried[g.host] ?: 0L
                    if (Platform.nowMillis() - last < 300_000L) continue
                    // Stamped before trying, so a thrown error and a refusal both wait the five
                    // minutes.
                    grantTried[g.host] = Platform.nowMillis()
                    val r = runCatching { withContext(Platform.io) { grantRequest(c, g, deviceName) } }.getOrNull()
                    val tok = r?.token
                    if (r != null && r.ok && !tok.isNullOrEmpty()) {
                        grantTried.remove(g.host)
                        // Replaces any entry for this host and marks the new one as managed.
                        saveNetworks(networks.filterNot { it.host == g.host } +
                            PairedNetwork(g.host, tok, r.company.ifBlank { g.company }, true))
                        added = true
                    }
                }
                if (added) {
                    unlinked = false
                    onPairingChanged()
                    // Launches separately and does not hold grantGate.
                    if (pushTarget.isNotEmpty()) registerPushTarget(pushKind, pushTarget)
                    // Takes the check gate while grantGate is still held.
                    refreshNow()
                    loadPlaces()
                }
            }
        }
    }

    // ---------------------------------------------------------------------
    // Places: what each watched portal reports, and the one that is open.
    // ---------------------------------------------------------------------

    /** What each watched portal reports, by host. */
    var places by mutableStateOf<Map<String, NetworksResponse>>(emptyMap()); private set
    /** Failures from the last [loadPlaces], joined. */
    var placesError by mutableStateOf<String?>(null); private set

    /** The portal's company name for a network, else its label or host. */
    fun nameOf(net: PairedNetwork): String =
        places[net.host]?.company?.takeIf { !it.isBlank() }
            ?: if (net.managed) net.label else net.host

    /**
     * Fetch what every shown network reports. A host that fails keeps its last
     * answer; one that no longer recognises this device is left out silently.
     */
    suspend fun loadPlaces() {
        val c = client ?: return
        // Keeps the order of the networks list.
        val out = LinkedHashMap<String, NetworksResponse>()
        val errs = mutableListOf<String>()
        for (net in networks) {
            if (net.host in hidden) continue
            runCatching { withContext(Platform.io) { loadNetworks(c, net) } }
                .onSuccess { out[net.host] = it }
                .onFailure {
                    // An unrecognised host is left out with no error, and its old answer is not
                    // kept.
                    if ((it as? NetPortalException)?.unlinked != true) {
                        errs += "${nameOf(net)}: ${it.message ?: "could not be reached"}"
                        places[net.host]?.let { p -> out[net.host] = p }
                    }
                }
        }
        // Replaced wholesale, so hidden hosts and removed networks drop out.
        places = out
        placesError = errs.takeIf { it.isNotEmpty() }?.joinToString("; ")
    }

    /** Loaded pictures by "host|id|t" or "host|id|f". */
    var pictures by mutableStateOf<Map<String, ImageBitmap>>(emptyMap()); private set
    private val loadingPictures = mutableSetOf<String>()
    /** When a picture last failed, so it is not retried within a minute. */
    private val failedPictures = mutableMapOf<String, Long>()

    /** A portal picture if it is loaded; otherwise starts loading it and returns null. */
    fun picture(host: String, id: Int, thumb: Boolean): ImageBitmap? {
        val key = "$host|$id|${if (thumb) "t" else "f"}"
        pictures[key]?.let { return it }
        val c = client ?: return null
        val n = networks.firstOrNull { it.host == host } ?: return null
        // A failure within the last 60000 ms returns null without a new request.
        if ((failedPictures[key] ?: 0L) > Platform.nowMillis() - 60_000L) return null
        // add is false while the same key is still loading, so each key is fetched once at a time.
        if (!loadingPictures.add(key)) return null
        scope.launch {
            val loaded = runCatching { withContext(Platform.io) { decodeNetworkImage(c, n, id, thumb) } }.getOrNull()
            loadingPictures.remove(key)
            if (loaded == null) {
                failedPictures[key] = Platform.nowMillis()
            } else {
                // Only one full-size picture is kept; thumbnails stay.
                val base = if (thumb) pictures else pictures.filterKeys { it.endsWith("|t") }
                pictures = base + (key to loaded)
            }
        }
        // The caller is recomposed when pictures changes and asks again.
        return null
    }

    /** The place the operator has opened, as host and id, and what was loaded for it. */
    var openPlace by mutableStateOf<Pair<String, Int>?>(null); private set
    var place by mutableStateOf<LocationResponse?>(null); internal set
    var placeError by mutableStateOf<String?>(null); internal set

    /** Dashboard data for the opened place, over [dashRange]. */
    var dash by mutableStateOf<NetDashboard?>(null); internal set
    var dashError by mutableStateOf<String?>(null); internal set
    var dashRange by mutableStateOf("24h"); private set

    fun open(host: String, id: Int) {
        // Clears what was shown for the previous place before the reload lands.
        openPlace = host to id; place = null; placeError = null; dash = null; dashError = null
        reloadPlace()
    }

    fun reloadPlace() {
        val c = client ?: return
        val (host, id) = openPlace ?: return
        val n = networks.firstOrNull { it.host == host } ?: return
        scope.launch { reloadPlaceInfo(c, n, id, host) }
        reloadDash()
    }
    fun closePlace() { openPlace = null; place = null; placeError = null; dash = null; dashError = null }

    /** The network being opened on its own, when it is not one place. */
    var openNet by mutableStateOf<Pair<String, Int>?>(null); private set

    /** A network with a single location opens that location directly. */
    fun openNetwork(host: String, n: NetNetwork) {
        // Zero or several locations open the network view instead.
        val only = n.locations.singleOrNull()
        if (only != null) open(host, only.id) else openNet = host to n.id
    }

    fun closeNetwork() { openNet = null }

    /** Switch the dashboard range, refetching only when it changed. */
    fun showRange(r: String) {
        // The same range is not fetched again.
        if (r == dashRange) return
        dashRange = r; reloadDash()
    }

    private fun reloadDash() {
        val c = client ?: return
        val (host, id) = openPlace ?: return
        val n = networks.firstOrNull { it.host == host } ?: return
        // Captured now, so a later change of range starts its own fetch.
        val r = dashRange
        scope.launch { reloadDashInfo(c, n, id, r, host) }
    }

}
