/*
 * Runs a SIP softphone on pjsua2 with every library call confined to one worker thread. Public
 * methods hand their work to that thread through onWorker, which waits for the result, or through
 * quietly, which only logs a failure. The worker alternates between draining that queue and
 * polling library events. Line configs are kept by label apart from the live accounts so that they
 * can be registered again after a restart, and calls are Leg objects kept by call id. Library
 * callbacks report registration, ringing, call state and hold to the EngineListener on the worker
 * thread, and each finished call goes to the call log. A watchdog starts a fresh worker and
 * library when the worker dies or its heartbeat stops.
 */
package ca.ls3.softphone.core

import org.pjsip.pjsua2.Account
import org.pjsip.pjsua2.AudioMedia
import org.pjsip.pjsua2.AuthCredInfo
import org.pjsip.pjsua2.Call
import org.pjsip.pjsua2.CallOpParam
import org.pjsip.pjsua2.Endpoint
import org.pjsip.pjsua2.EpConfig
import org.pjsip.pjsua2.OnCallMediaStateParam
import org.pjsip.pjsua2.OnCallStateParam
import org.pjsip.pjsua2.OnIncomingCallParam
import org.pjsip.pjsua2.OnRegStateParam
import org.pjsip.pjsua2.TransportConfig
import org.pjsip.pjsua2.pjmedia_type
import org.pjsip.pjsua2.pjsip_inv_state
import org.pjsip.pjsua2.pjsip_status_code
import org.pjsip.pjsua2.pjsip_transport_type_e
import org.pjsip.pjsua2.pjsua_call_flag
import org.pjsip.pjsua2.pjsua_call_media_status
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.pjsip.pjsua2.AccountConfig as PjAccountConfig

/** What the engine reports; called on the engine's own thread. */
interface EngineListener {
    fun onRegistrationState(accountLabel: String, registered: Boolean, statusText: String)
    fun onIncomingCall(call: IncomingCall)
    /** [state] is one of CALLING, EARLY, CONNECTING, CONFIRMED, DISCONNECTED. */
    fun onCallState(callId: Int, state: String)
    fun onCallHold(callId: Int, held: Boolean)
    /** The real connect time (epoch ms) of the one connected call, after a reconnect. */
    fun onCallRestored(startedAt: Long)
    fun onCallEnded(entry: CallLogEntry)
}

/** A ringing call; [company] is the label of the line it came in on. */
data class IncomingCall(val callId: Int, val callerName: String, val callerNumber: String, val company: String, val customerUrl: String?)

/** A sound device; [id] is its name, which stays the same between runs. */
data class AudioDevice(val id: String, val name: String, val input: Boolean, val output: Boolean)

/**
 * The SIP phone over pjsua2. Every pjsua2 call runs on one own thread, which also polls the
 * library; a watchdog restarts the library when that thread dies or stops answering.
 */
class SoftphoneEngine(private val listener: EngineListener, private val callLog: CallLogStore) {
    /**
     * Called from the watchdog thread with kind "failed" or "stalled" and a detail text.
     */
    var onDiagnostic: ((kind: String, detail: String) -> Unit)? = null
    /**
     * Runs on the worker thread after each successful open, before any queued task is taken.
     */
    var onStarted: ((SoftphoneEngine) -> Unit)? = null

    /**
     * Work waiting for the engine thread; it is drained on each loop turn before the library is
     * polled.
     */
    private val tasks = LinkedBlockingQueue<Runnable>()
    /**
     * The current engine thread. Assigning a new one makes the old loop exit at its next check,
     * since each loop runs only while it is still the worker.
     */
    @Volatile private var worker: Thread? = null
    /**
     * Stamped with System.nanoTime on each loop turn; a gap longer than STALL_S counts as a stall.
     */
    @Volatile private var beat = 0L
    @Volatile private var failure: Throwable? = null
    /**
     * mic and speaker hold device names set from caller threads and read on the worker by
     * useDevices; null means the system default.
     */
    @Volatile private var mic: String? = null
    @Volatile private var speaker: String? = null
    /**
     * Labels of lines whose incoming calls are refused; it is written from caller threads and read
     * in ring.
     */
    private val dnd: MutableSet<String> = ConcurrentHashMap.newKeySet()

    // Owned by the engine thread.
    private var ep: Endpoint? = null
    /**
     * Every line the engine should have, in insertion order. It survives a library restart, unlike
     * lines, so open() can register each one again.
     */
    private val configs = LinkedHashMap<String, AccountConfig>()
    /**
     * Live accounts by label; a label that is in configs but not here failed to register.
     */
    private val lines = HashMap<String, Line>()
    private val legs = HashMap<Int, Leg>()

    private inner class Line(val cfg: AccountConfig) : Account() {
        // Counts as registered only on a 2xx code with a positive expiry, so an unregister
        // answered with 200 (expiration 0) reports false.
        override fun onRegState(prm: OnRegStateParam) =
            listener.onRegistrationState(cfg.label, prm.code / 100 == 2 && prm.expiration > 0, "${prm.code} ${prm.reason}")

        override fun onIncomingCall(prm: OnIncomingCallParam) = ring(this, prm.callId, prm.rdata.wholeMsg)
    }

    private inner class Leg(val line: Line, callId: Int, val inbound: Boolean, var number: String) : Call(line, callId) {
        /**
         * The creation time of the Leg, which becomes the call log entry's time.
         */
        val startedAt = System.currentTimeMillis()
        var name = ""
        /**
         * Stays 0 until the call is CONFIRMED; hangup, reconnect and end treat a nonzero value as
         * "was answered".
         */
        var connectedAt = 0L
        var muted = false
        var held = false
        var audio: AudioMedia? = null
        /**
         * The other call this one is merged with; end() clears the link from the survivor.
         */
        var peer: Leg? = null
        var queue: String? = null

        override fun onCallState(prm: OnCallStateParam) = callState(this)
        override fun onCallMediaState(prm: OnCallMediaStateParam) = mediaState(this)
    }

    /** Starts the library; throws when it cannot. [onStarted] runs once it is up, and after every restart. */
    fun start() {
        // Opening the library runs as the worker's first task, so start() can wait for it and
        // rethrow what it threw.
        val up = FutureTask { open() }
        launch(up)
        try {
            up.get()
        } catch (e: ExecutionException) {
            throw e.cause ?: e
        }
        // The watchdog starts only after a successful open, so a failed start leaves nothing
        // restarting.
        thread(isDaemon = true, name = "phone-engine-watchdog") { watch() }
    }

    fun setDoNotDisturbLabels(labels: Set<String>) {
        // Changes the set in place, dropping labels that are not given and adding the rest, so
        // ring never sees the set swapped out.
        dnd.retainAll(labels); dnd.addAll(labels)
    }

    fun setDoNotDisturb(label: String, on: Boolean) {
        if (on) dnd.add(label) else dnd.remove(label)
    }

    /** Registers the line, replacing one with the same label; throws when the library refuses it. */
    fun addAccount(config: AccountConfig) = onWorker {
        // Any line with this label is removed and deleted before the new config is registered.
        lines.remove(config.label)?.delete()
        configs[config.label] = config
        try {
            register(config)
        } catch (t: Throwable) {
            // On failure the config is dropped, so reconnect and restarts do not retry it; the
            // earlier line stays deleted.
            configs.remove(config.label)
            throw t
        }
    }

    fun removeAccount(label: String) = onWorker {
        configs.remove(label)
        lines.remove(label)?.delete()
        // Makes the block return Unit rather than the nullable result of the safe call.
        Unit
    }

    fun accountLabels(): Set<String> = onWorker { configs.keys.toSet() }

    fun placeCall(accountLabel: String, number: String) = quietly("call $number") {
        val line = lines[accountLabel] ?: error("no line $accountLabel")
        // Strips spaces, dashes, parentheses and dots, so "(416) 555-0101" becomes "4165550101".
        val user = number.filterNot { it in " -()." }
        // Id -1 lets pjsua assign the call id when makeCall runs.
        val leg = Leg(line, -1, false, user)
        // '#' is percent-encoded in the URI, so "*72#" dials sip:*72%23@<server>.
        leg.makeCall("sip:${user.replace("#", "%23")}@${line.cfg.server}", CallOpParam(true))
        legs[leg.id] = leg
    }

    fun answer(callId: Int) = quietly("answer") {
        legs[callId]?.answer(CallOpParam(true).apply { statusCode = pjsip_status_code.PJSIP_SC_OK })
    }

    /** Ends the call; a ringing incoming call is rejected (busy when another call is up), not answered. */
    fun hangup(callId: Int) = quietly("hang up") {
        val leg = legs[callId] ?: return@quietly
        val prm = CallOpParam(true)
        if (leg.inbound && leg.connectedAt == 0L) {
            // 486 Busy Here when any other call is tracked, otherwise 603 Decline; calls that are
            // answered or outbound get a plain hangup.
            prm.statusCode = if (legs.values.any { it !== leg }) pjsip_status_code.PJSIP_SC_BUSY_HERE else pjsip_status_code.PJSIP_SC_DECLINE
        }
        leg.hangup(prm)
    }

    fun setMuted(callId: Int, muted: Boolean) = quietly("mute") {
        // connect rewires the call's audio with the new mute state.
        legs[callId]?.let { it.muted = muted; connect(it) }
    }

    fun setHold(callId: Int, hold: Boolean) = quietly("hold") {
        val leg = legs[callId] ?: return@quietly
        if (hold) {
            leg.setHold(CallOpParam(true))
        } else {
            // Unhold is a re-INVITE with the UNHOLD flag; leg.held changes only when mediaState
            // later sees the new media status.
            leg.reinvite(CallOpParam(true).apply { opt.flag = pjsua_call_flag.PJSUA_CALL_UNHOLD.toLong() })
        }
    }

    /** Joins the two calls on the conference bridge, with the microphone and speaker. */
    fun mergeCalls(activeId: Int, otherId: Int) = quietly("merge") {
        val a = legs[activeId] ?: return@quietly
        val b = legs[otherId] ?: return@quietly
        a.peer = b; b.peer = a
        // connect(a) already bridges both directions to b; connecting b as well sets b's own
        // speaker and microphone paths.
        connect(a); connect(b)
    }

    fun sendDtmf(callId: Int, digit: String) = quietly("DTMF") { legs[callId]?.dialDtmf(digit) }

    fun audioDevices(): List<AudioDevice> = onWorker {
        // The device name serves as both id and name.
        ep!!.audDevManager().enumDev2().map { AudioDevice(it.name, it.name, it.inputCount > 0, it.outputCount > 0) }
    }

    /** Null picks the system default. */
    fun setAudioDevices(mic: String?, speaker: String?) {
        // The names are stored before the queued work runs, so a later restart (open calls
        // useDevices) applies them even if this call fails.
        this.mic = mic; this.speaker = speaker
        quietly("audio devices") { useDevices() }
    }

    /** Registers every line again, and restates the connect time of the call in progress. */
    fun reconnect(reason: String) = quietly("reconnect ($reason)") {
        // Sends REGISTER again for every live line.
        lines.values.forEach { it.setRegistration(true) }
        // Configs whose line failed to register get another try, and their failures are ignored.
        configs.values.filter { it.label !in lines }.forEach { runCatching { register(it) } }
        // The time is restated only when exactly one call is connected, since singleOrNull gives
        // null for none or several. For example, a connectDuration of 90 s 250 ms gives now minus
        // 90,250 ms.
        legs.values.filter { it.connectedAt > 0 }.singleOrNull()?.let { leg ->
            val up = leg.getInfo().connectDuration
            listener.onCallRestored(System.currentTimeMillis() - up.sec * 1000L - up.msec)
        }
    }

    private fun launch(first: FutureTask<Unit>?) {
        // Clears the old failure and resets the heartbeat, so the watchdog neither reports the
        // previous thread again nor sees the new one as stalled at once.
        failure = null
        beat = System.nanoTime()
        worker = thread(isDaemon = true, name = "phone-engine") { loop(first) }
    }

    /** [first] is start()'s opening of the library: when it fails, start() throws and no watchdog runs. */
    private fun loop(first: FutureTask<Unit>?) {
        val me = Thread.currentThread()
        try {
            // Restarts call open() directly. start() passes its FutureTask instead, which records
            // the outcome rather than throwing.
            if (first == null) open() else first.run()
            // The task holds any failure, and get() reveals it. The thread then ends without
            // setting failure, and no watchdog exists yet.
            if (first != null && runCatching { first.get() }.isFailure) return
            onStarted?.invoke(this)
            while (worker === me) {
                beat = System.nanoTime()
                // Drains queued tasks, stopping when the queue is empty or when this thread has
                // been replaced partway through.
                while (worker === me) (tasks.poll() ?: break).run()
                // Waits up to POLL_MS for library events, and the Line and Leg callbacks run from
                // inside this call.
                ep!!.libHandleEvents(POLL_MS)
            }
        } catch (t: Throwable) {
            // The thread ends here; the watchdog sees it is no longer alive and reports this
            // failure.
            failure = t
        }
    }

    /** Creates and starts the library, first ending the one before (its calls end with it). */
    private fun open() {
        ep?.let { old ->
            runCatching { old.libRegisterThread("phone-engine"); old.libDestroy(); old.delete() }
            ep = null
            lines.clear()
            // Iterates over a copy because end() removes from legs. Each leftover call is logged
            // with its connected seconds, or 0 if it was never answered.
            legs.toList().forEach { (id, leg) ->
                end(leg, id, (if (leg.connectedAt > 0) System.currentTimeMillis() - leg.connectedAt else 0L) / 1000)
            }
        }
        val e = Endpoint()
        e.libCreate()
        // With no library threads and main-thread-only set, every callback comes from
        // libHandleEvents on this thread.
        e.libInit(EpConfig().apply { uaConfig.threadCnt = 0; uaConfig.mainThreadOnly = true })
        e.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_UDP, TransportConfig())
        e.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_TCP, TransportConfig())
        e.libStart()
        ep = e
        // Runs after ep is set, because useDevices reads it.
        useDevices()
        configs.values.forEach { c ->
            runCatching { register(c) }.onFailure { listener.onRegistrationState(c.label, false, it.message ?: "$it") }
        }
    }

    private fun watch() {
        while (true) {
            Thread.sleep(1000)
            val w = worker ?: return
            // Stalled means the heartbeat is older than STALL_S seconds, even if the thread is
            // still alive.
            val stalled = System.nanoTime() - beat > TimeUnit.SECONDS.toNanos(STALL_S)
            if (w.isAlive && !stalled) continue
            val why = failure
            onDiagnostic?.invoke(
                if (why != null) "failed" else "stalled",
                why?.let { it.message ?: it.toString() } ?: "no answer for $STALL_S s",
            )
            // Starts a new worker whose open() ends the old library. A stalled old thread keeps
            // running until it finishes its current step and sees it is no longer the worker.
            launch(null)
        }
    }

    private fun <T> onWorker(block: () -> T): T {
        val w = worker ?: error("The phone engine is not running")
        // Runs directly when already on the worker, because waiting on its own queue would
        // deadlock.
        if (Thread.currentThread() === w) return block()
        val task = FutureTask(block)
        tasks.put(task)
        try {
            // Waits at most STALL_S seconds. On a timeout the TimeoutException reaches the caller,
            // and the task stays queued and may still run later.
            return task.get(STALL_S, TimeUnit.SECONDS)
        } catch (e: ExecutionException) {
            throw e.cause ?: e
        }
    }

    /** Call controls come from the UI, which has no use for a failure: it is logged. */
    private fun quietly(what: String, block: () -> Unit) {
        // Timeouts, an engine that is not running, and library errors are all printed to stderr
        // here.
        runCatching { onWorker(block) }.onFailure { System.err.println("phone engine: $what failed: ${it.message ?: it}") }
    }

    private fun register(c: AccountConfig) {
        val line = Line(c)
        val cfg = PjAccountConfig()
        // Escapes backslashes and quotes for the quoted display name, so Sales "East" becomes
        // "Sales \"East\"".
        val shown = c.label.replace("\\", "\\\\").replace("\"", "\\\"")
        cfg.idUri = "\"$shown\" <sip:${c.user}@${c.server}>"
        cfg.regConfig.registrarUri = "sip:${c.server}:${c.port}"
        // Realm "*" lets these credentials answer a challenge from any realm.
        cfg.sipConfig.authCreds.add(AuthCredInfo("digest", "*", c.authUser, 0, c.password))
        line.create(cfg)
        // The line is kept only once create() has succeeded.
        lines[c.label] = line
    }

    private fun useDevices() {
        val adm = ep!!.audDevManager()
        val devices = adm.enumDev2()
        // With no sound devices, the null device lets calls proceed without audio.
        if (devices.isEmpty()) return adm.setNullDev()
        // The chosen name must match a device with inputs (outputs for playback); otherwise
        // pjmedia's default capture (-1) or playback (-2) device is used.
        adm.setCaptureDev(devices.indexOfFirst { it.name == mic && it.inputCount > 0 }.takeIf { it >= 0 } ?: DEFAULT_CAPTURE)
        adm.setPlaybackDev(devices.indexOfFirst { it.name == speaker && it.outputCount > 0 }.takeIf { it >= 0 } ?: DEFAULT_PLAYBACK)
    }

    /** [invite] is the INVITE as received: the PBX names the queue a call came through in its X-Queue header. */
    private fun ring(line: Line, callId: Int, invite: String) {
        val leg = Leg(line, callId, true, "")
        // Searches the raw INVITE for an X-Queue header line in any letter case, trimming trailing
        // whitespace, so "X-Queue: Support \r" gives "Support"; without the header, queue is null.
        leg.queue = Regex("""(?im)^X-Queue:[ \t]*(.*\S)""").find(invite)?.groupValues?.get(1)
        val remote = leg.getInfo().remoteUri
        // For "\"Front Desk\" <sip:4165550101@host>", name is "Front Desk" and number is
        // "4165550101"; a URI with no '<' leaves name empty.
        leg.name = Regex("""^\s*"?([^"<]*?)"?\s*<""").find(remote)?.groupValues?.get(1).orEmpty()
        leg.number = Regex("""sips?:([^@>;]+)@""").find(remote)?.groupValues?.get(1).orEmpty()
        // The leg is tracked before the DND check, so the rejected call's DISCONNECTED still goes
        // through end() and is logged.
        legs[callId] = leg
        if (line.cfg.label in dnd) {
            leg.hangup(CallOpParam(true).apply { statusCode = pjsip_status_code.PJSIP_SC_TEMPORARILY_UNAVAILABLE })
            return
        }
        listener.onIncomingCall(IncomingCall(callId, leg.name, leg.number, line.cfg.label, null))
        // 180 Ringing is sent only if the listener did not end or replace this call while it ran.
        if (legs[callId] === leg) leg.answer(CallOpParam(true).apply { statusCode = pjsip_status_code.PJSIP_SC_RINGING })
    }

    private fun callState(leg: Leg) {
        val ci = leg.getInfo()
        val state = when (ci.state) {
            pjsip_inv_state.PJSIP_INV_STATE_CALLING -> "CALLING"
            pjsip_inv_state.PJSIP_INV_STATE_EARLY -> "EARLY"
            pjsip_inv_state.PJSIP_INV_STATE_CONNECTING -> "CONNECTING"
            pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED -> "CONFIRMED"
            pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED -> "DISCONNECTED"
            else -> return
        }
        if (state == "DISCONNECTED") {
            // end() runs only if the leg is still tracked, so a call that open() already ended
            // during a restart is not logged twice.
            if (legs[ci.id] === leg) end(leg, ci.id, ci.connectDuration.sec.toLong())
            // The Call object is deleted later from the queue, not inside its own callback.
            tasks.put(Runnable { leg.delete() })
            return
        }
        // Tracks the leg under its id whichever event arrives first, including outbound legs.
        legs[ci.id] = leg
        // Marks the call as answered; the duration logged at the end comes from the library's
        // connectDuration instead.
        if (state == "CONFIRMED") leg.connectedAt = System.currentTimeMillis()
        listener.onCallState(ci.id, state)
    }

    /** Reports the end, and saves and reports the call's log entry. */
    private fun end(leg: Leg, callId: Int, seconds: Long) {
        legs.remove(callId)
        // Unmerges the surviving partner so connect no longer bridges to this dead call.
        leg.peer?.peer = null
        listener.onCallState(callId, "DISCONNECTED")
        val entry = CallLogEntry(
            leg.startedAt, if (leg.inbound) "in" else "out", leg.name, leg.number,
            leg.connectedAt > 0, seconds.toInt(), company = leg.line.cfg.label, queue = leg.queue,
        )
        // A call log that cannot be saved does not stop onCallEnded from being reported.
        runCatching { callLog.add(entry) }.onFailure { System.err.println("phone engine: the call log could not be saved: ${it.message}") }
        listener.onCallEnded(entry)
    }

    private fun mediaState(leg: Leg) {
        // Only the first audio stream counts, and a call without one is ignored.
        val media = leg.getInfo().media.firstOrNull { it.type == pjmedia_type.PJMEDIA_TYPE_AUDIO } ?: return
        val st = media.status
        // Only local hold counts as held; on remote hold the media is still fetched and connected.
        val held = st == pjsua_call_media_status.PJSUA_CALL_MEDIA_LOCAL_HOLD
        val changed = held != leg.held
        leg.held = held
        if (st == pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE || st == pjsua_call_media_status.PJSUA_CALL_MEDIA_REMOTE_HOLD) {
            // On local hold the previous AudioMedia is kept, so connect can stop its
            // transmissions.
            leg.audio = leg.getAudioMedia(media.index.toInt())
        }
        connect(leg)
        // onCallHold fires only when the hold state changes.
        if (changed) listener.onCallHold(leg.id, held)
    }

    /**
     * Call audio to the speaker and the microphone to the call, unless held (and the microphone
     * unless muted), and a merged pair to each other.
     */
    private fun connect(leg: Leg) {
        val am = leg.audio ?: return
        val adm = ep!!.audDevManager()
        if (leg.held) am.stopTransmit(adm.playbackDevMedia) else am.startTransmit(adm.playbackDevMedia)
        if (leg.muted || leg.held) adm.captureDevMedia.stopTransmit(am) else adm.captureDevMedia.startTransmit(am)
        // A merged partner's audio is bridged both ways; the partner's own device paths are set
        // when connect runs for it.
        leg.peer?.audio?.let { am.startTransmit(it); it.startTransmit(am) }
    }

    private companion object {
        const val POLL_MS = 20L
        /**
         * STALL_S bounds both the watchdog's heartbeat gap and how long onWorker waits for a
         * result.
         */
        const val STALL_S = 10L
        /**
         * pjmedia's ids for the system default capture and playback devices.
         */
        const val DEFAULT_CAPTURE = -1
        const val DEFAULT_PLAYBACK = -2
    }
}
