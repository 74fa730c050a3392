/*
 * STAND-IN, not PJSIP. The phone engine runs on PJSIP's pjsua2 (Java classes over native
 * libraries), which no registry serves here. This file holds only the org.pjsip.pjsua2 classes
 * and members the engine calls, compiled with the program as the real jar would be; the native
 * placeholder (native/pjsua2.c) must be loaded first, as the real libraries must. There is no
 * audio: it plays the SIP network and the far end. A line registers with its server, an outgoing
 * call rings and is answered, a held call reports hold. When a line's server is on this machine
 * and the PBX stand-in answers there (https://<server>/api/softphone/), the registrar and the far
 * end ask it as the PBX's own SIP side would: a wrong extension or password is refused (401), and
 * a call to a line on Do Not Disturb on every device is refused (480) without ringing. A loopback
 * control port (system property pjsua2.standin.port, default 5099; 0 takes a free port and writes
 * it back to the property) takes one text line per command and answers one line:
 *   call <line-label-or-extension> <from-number> [name] [queue=<queue>]
 *                                                         an incoming call on a registered line, sent
 *                                                         as through a PBX queue when one is named
 *   hangup [call-id]                                      the far end hangs up (all calls if no id)
 *   status                                                the calls, as the far end sees them
 *   fail                                                  the library fails at its next poll
 * Timing: pjsua2.standin.ringMs (default 300) and pjsua2.standin.answerMs (default 2000).
 */
@file:JvmName("pjsua2JNI")

package org.pjsip.pjsua2

import java.io.IOException
import java.io.PrintWriter
import java.net.HttpURLConnection
import java.net.URI
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Base64
import java.util.PriorityQueue
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.DataLine
import kotlin.concurrent.thread
import kotlin.concurrent.withLock

/** In the native placeholder: fails with UnsatisfiedLinkError until the library is loaded. */
external fun libVersion(): String

object pjsip_inv_state {
    const val PJSIP_INV_STATE_CALLING = 1
    internal const val PJSIP_INV_STATE_INCOMING = 2
    const val PJSIP_INV_STATE_EARLY = 3
    const val PJSIP_INV_STATE_CONNECTING = 4
    const val PJSIP_INV_STATE_CONFIRMED = 5
    const val PJSIP_INV_STATE_DISCONNECTED = 6
}

object pjsip_status_code {
    const val PJSIP_SC_RINGING = 180
    const val PJSIP_SC_OK = 200
    const val PJSIP_SC_TEMPORARILY_UNAVAILABLE = 480
    const val PJSIP_SC_BUSY_HERE = 486
    const val PJSIP_SC_DECLINE = 603
}

object pjsua_call_media_status {
    const val PJSUA_CALL_MEDIA_ACTIVE = 1
    const val PJSUA_CALL_MEDIA_LOCAL_HOLD = 2
    const val PJSUA_CALL_MEDIA_REMOTE_HOLD = 3
}

object pjmedia_type { const val PJMEDIA_TYPE_AUDIO = 1 }

object pjsua_call_flag { const val PJSUA_CALL_UNHOLD = 1 }

object pjsip_transport_type_e {
    const val PJSIP_TRANSPORT_UDP = 1
    const val PJSIP_TRANSPORT_TCP = 2
}

class UaConfig { var threadCnt = 1L; var mainThreadOnly = false }
class EpConfig { val uaConfig = UaConfig() }
class TransportConfig
@Suppress("UNUSED_PARAMETER")
class AuthCredInfo(scheme: String, realm: String, val username: String, dataType: Int, val data: String)
class AuthCredInfoVector : ArrayList<AuthCredInfo>()
class AccountRegConfig { var registrarUri = "" }
class AccountSipConfig { val authCreds = AuthCredInfoVector() }
class AccountConfig { var idUri = ""; val regConfig = AccountRegConfig(); val sipConfig = AccountSipConfig() }
class OnRegStateParam internal constructor(val code: Int, val reason: String, val expiration: Long)
class SipRxData internal constructor(val wholeMsg: String)
class OnIncomingCallParam internal constructor(val callId: Int, val rdata: SipRxData)
class OnCallStateParam internal constructor()
class OnCallMediaStateParam internal constructor()
class CallSetting { var flag = 0L }
class CallOpParam(@Suppress("UNUSED_PARAMETER") useDefaultCallSetting: Boolean) { var statusCode = 0; val opt = CallSetting() }
class TimeVal internal constructor(val sec: Int, val msec: Int)
class CallMediaInfo internal constructor(val index: Long, val type: Int, val status: Int)
class CallMediaInfoVector : ArrayList<CallMediaInfo>()
class CallInfo internal constructor(
    val id: Int, val state: Int, val remoteUri: String, val connectDuration: TimeVal,
    val media: CallMediaInfoVector,
)
class AudioDevInfo internal constructor(val name: String, val inputCount: Long, val outputCount: Long)
class AudioDevInfoVector2 : ArrayList<AudioDevInfo>()

/** A port of the conference bridge; [heard] are the ports transmitting to it. */
open class AudioMedia internal constructor(internal val label: String) {
    internal val heard = LinkedHashSet<AudioMedia>()
    fun startTransmit(sink: AudioMedia) { sink.heard += this }
    fun stopTransmit(sink: AudioMedia) { sink.heard -= this }
}

/** The sound devices are the machine's own (Java Sound); nothing is played or captured. */
class AudDevManager internal constructor() {
    val captureDevMedia = AudioMedia("mic")
    val playbackDevMedia = AudioMedia("speaker")

    fun enumDev2(): AudioDevInfoVector2 = AudioDevInfoVector2().apply {
        runCatching {
            for (info in AudioSystem.getMixerInfo()) {
                val m = AudioSystem.getMixer(info)
                val ins = m.targetLineInfo.count { it is DataLine.Info }.toLong()
                val outs = m.sourceLineInfo.count { it is DataLine.Info }.toLong()
                if (ins + outs > 0) add(AudioDevInfo(info.name, ins, outs))
            }
        }
    }

    fun setCaptureDev(id: Int) = check(id, -1) { it.inputCount }
    fun setPlaybackDev(id: Int) = check(id, -2) { it.outputCount }
    fun setNullDev() {}

    private fun check(id: Int, default: Int, count: (AudioDevInfo) -> Long) {
        if (id != default && (enumDev2().getOrNull(id)?.let(count) ?: 0L) == 0L) throw Exception("pjsua2: invalid audio device $id")
    }
}

/** One SIP dialog as the network and the far end see it. */
internal class Dialog(val id: Int, val acc: Account, val inbound: Boolean, val number: String, val remoteUri: String) {
    var call: Call? = null
    var state = 0
    var code = 0
    var connectedAt = 0L
    var hold = false
    val audio = AudioMedia("call$id")
    val dtmf = StringBuilder()
    val live get() = state != pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED

    override fun toString(): String {
        val st = listOf("NULL", "CALLING", "INCOMING", "EARLY", "CONNECTING", "CONFIRMED", "DISCONNECTED")[state]
        val hears = audio.heard.joinToString(",") { it.label }.ifEmpty { "-" }
        return "$id ${if (inbound) "in" else "out"} $number line=${acc.user} $st ${if (live) "" else "$code "}" +
            "hold=${if (hold) "local" else "no"} hears=$hears dtmf=${dtmf.ifEmpty { "-" }}"
    }
}

internal class SipUri(val display: String, val user: String?, val host: String)

internal fun parseUri(s: String): SipUri? {
    val m = Regex("""^\s*(?:"((?:[^"\\]|\\.)*)"\s*)?<?sips?:(?:([^@>;]+)@)?([A-Za-z0-9.\-\[\]:]+?)(?::\d{1,5})?(?:;[^>]*)?>?\s*$""")
        .find(s) ?: return null
    return SipUri(m.groupValues[1].replace(Regex("""\\(.)"""), "$1"), m.groupValues[2].ifEmpty { null }, m.groupValues[3])
}

private fun ms(name: String, default: Long) = System.getProperty("pjsua2.standin.$name")?.toLongOrNull() ?: default

/**
 * Asks the PBX stand-in behind [server] (on this machine only) for [path] with a line's
 * credentials; the HTTP status and body, or null when no PBX answers there.
 */
internal fun askPbx(server: String, cred: AuthCredInfo, path: String): Pair<Int, String>? {
    val host = server.substringBefore(':')
    if (host != "localhost" && !host.startsWith("127.")) return null
    return runCatching {
        val c = URI("https://$server/api/softphone/$path").toURL().openConnection() as HttpURLConnection
        c.connectTimeout = 2000; c.readTimeout = 2000
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("${cred.username}:${cred.data}".toByteArray()))
        val code = c.responseCode
        code to ((if (code < 400) c.inputStream else c.errorStream)?.bufferedReader()?.use { it.readText() }.orEmpty())
    }.getOrNull()
}

class Endpoint {
    private class Ev(val at: Long, val seq: Long, val run: () -> Unit)
    private val lock = ReentrantLock()
    private val due = lock.newCondition()
    private val events = PriorityQueue<Ev>(compareBy<Ev>({ it.at }, { it.seq }))
    private var seq = 0L
    private var stage = 0
    private val adm = AudDevManager()
    internal val accounts = mutableListOf<Account>()
    internal val dialogs = arrayOfNulls<Dialog>(32)
    private val history = ArrayDeque<Dialog>()
    @Volatile internal var failNext = false

    fun libCreate() {
        libVersion()
        stage = 1
        current = this
    }

    fun libInit(cfg: EpConfig) {
        if (stage != 1) throw Exception("pjsua2: libInit before libCreate")
        stage = 2
    }

    fun transportCreate(type: Int, cfg: TransportConfig): Int {
        if (stage < 2) throw Exception("pjsua2: transportCreate before libInit")
        return type - 1
    }

    fun libStart() {
        if (stage != 2) throw Exception("pjsua2: libStart before libInit")
        stage = 3
        FarEnd.open()
    }

    fun libRegisterThread(name: String) {}

    /** Runs the events that are due, waiting up to [msecTimeout] for one; returns how many ran. */
    fun libHandleEvents(msecTimeout: Long): Int {
        if (failNext) { failNext = false; throw Exception("pjsua2: the library failed (stand-in \"fail\" command)") }
        val until = System.currentTimeMillis() + msecTimeout
        var n = 0
        while (true) {
            val ev = lock.withLock {
                while (true) {
                    val now = System.currentTimeMillis()
                    val head = events.peek()
                    if (head != null && head.at <= now) break
                    if (n > 0 || now >= until) return n
                    due.await(minOf(until, head?.at ?: until) - now, TimeUnit.MILLISECONDS)
                }
                events.poll()
            }
            ev.run()
            n++
        }
    }

    fun libDestroy() {
        dialogs.filterNotNull().forEach { it.state = pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED; it.code = 200 }
        dialogs.fill(null)
        accounts.toList().forEach { it.delete() }
        stage = 0
        if (current === this) current = null
    }

    fun delete() {}

    fun audDevManager() = adm

    internal fun later(ms: Long, action: () -> Unit) = lock.withLock {
        events.add(Ev(System.currentTimeMillis() + ms, seq++, action))
        due.signalAll()
    }

    /** Runs [f] on the thread that polls the library and waits for its one-line answer. */
    internal fun ask(f: () -> String): String {
        val r = CompletableFuture<String>()
        later(0) { r.complete(runCatching(f).getOrElse { "error ${it.message}" }) }
        return runCatching { r.get(3, TimeUnit.SECONDS) }.getOrElse { "error the library does not answer" }
    }

    internal fun open(acc: Account, inbound: Boolean, number: String, uri: String): Dialog {
        val id = dialogs.indexOfFirst { it == null }.takeIf { it >= 0 } ?: throw Exception("pjsua2: too many calls")
        return Dialog(id, acc, inbound, number, uri).also {
            dialogs[id] = it
            history.addLast(it)
            if (history.size > 20) history.removeFirst()
        }
    }

    internal fun setState(d: Dialog, state: Int, code: Int) {
        if (!d.live) return
        d.state = state; d.code = code
        if (state == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) d.connectedAt = System.currentTimeMillis()
        if (state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
            d.audio.heard.clear()
            (dialogs.filterNotNull().map { it.audio } + adm.playbackDevMedia).forEach { it.heard -= d.audio }
        }
        d.call?.onCallState(OnCallStateParam())
        if (state == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) d.call?.onCallMediaState(OnCallMediaStateParam())
        if (!d.live && dialogs[d.id] === d) dialogs[d.id] = null
    }

    internal fun connect(d: Dialog) {
        setState(d, pjsip_inv_state.PJSIP_INV_STATE_CONNECTING, 200)
        setState(d, pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED, 200)
    }

    internal fun ring(d: Dialog) {
        later(ms("ringMs", 300)) { if (d.state == pjsip_inv_state.PJSIP_INV_STATE_CALLING) setState(d, pjsip_inv_state.PJSIP_INV_STATE_EARLY, 180) }
        later(ms("answerMs", 2000)) { if (d.state < pjsip_inv_state.PJSIP_INV_STATE_CONNECTING) connect(d) }
    }

    internal fun incoming(who: String, from: String, name: String, queue: String?): String {
        val acc = accounts.firstOrNull { it.registered && (it.display == who || it.user == who) }
            ?: return "error no registered line $who"
        val shown = if (name.isBlank()) "" else "\"${name.replace("\"", "")}\" "
        val d = open(acc, true, from, "$shown<sip:$from@${acc.host}>")
        // The PBX does not ring a line on Do Not Disturb on every device.
        val dnd = acc.pbx?.let { askPbx(acc.server, it, "dnd") }?.second
        if (dnd != null && Regex(""""everywhere"\s*:\s*true""").containsMatchIn(dnd)) {
            d.state = pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED; d.code = pjsip_status_code.PJSIP_SC_TEMPORARILY_UNAVAILABLE
            dialogs[d.id] = null
            return "ok ${d.id}"
        }
        d.state = pjsip_inv_state.PJSIP_INV_STATE_INCOMING
        val invite = "INVITE sip:${acc.user}@${acc.host} SIP/2.0\r\nFrom: ${d.remoteUri}\r\n" + (queue?.let { "X-Queue: $it\r\n" } ?: "")
        acc.onIncomingCall(OnIncomingCallParam(d.id, SipRxData(invite)))
        return "ok ${d.id}"
    }

    internal fun farHangup(id: Int?): String {
        val ds = dialogs.filterNotNull().filter { id == null || it.id == id }
        ds.forEach {
            val code = when {
                it.state >= pjsip_inv_state.PJSIP_INV_STATE_CONNECTING -> 200
                it.inbound -> 487
                else -> pjsip_status_code.PJSIP_SC_DECLINE
            }
            setState(it, pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, code)
        }
        return "ok ${ds.size}"
    }

    internal fun status() = history.joinToString(" | ").ifEmpty { "none" }

    internal companion object {
        @Volatile var current: Endpoint? = null
    }
}

open class Account {
    internal var ep: Endpoint? = null
    internal var display = ""
    internal var user = ""
    internal var host = ""
    internal var registered = false
    /** The line's server (the domain of its id) and, once the PBX stand-in there took them, its credentials. */
    internal var server = ""
    internal var pbx: AuthCredInfo? = null
    private var cred: AuthCredInfo? = null

    fun create(cfg: AccountConfig) {
        val e = Endpoint.current ?: throw Exception("pjsua2: the library is not created")
        val id = parseUri(cfg.idUri)?.takeIf { it.user != null } ?: throw Exception("Invalid URI: ${cfg.idUri}")
        parseUri(cfg.regConfig.registrarUri) ?: throw Exception("Invalid URI: ${cfg.regConfig.registrarUri}")
        display = id.display; user = id.user!!; host = id.host
        server = cfg.idUri.substringAfterLast('@').substringBefore('>').substringBefore(';')
        cred = cfg.sipConfig.authCreds.firstOrNull { it.username.isNotBlank() }
        ep = e
        e.accounts += this
        setRegistration(true)
    }

    /**
     * The registrar answers 200 to a line with credentials and 401 to one without, or to one the
     * PBX stand-in behind the line's server refuses.
     */
    fun setRegistration(renew: Boolean) {
        val e = ep ?: throw Exception("pjsua2: invalid account")
        val c = cred
        thread(isDaemon = true, name = "pjsua2-registrar") {
            val asked = if (renew && c != null) askPbx(server, c, "dnd")?.first else null
            e.later(50) {
                if (ep !== e) return@later
                val signsIn = c != null && asked != 401
                registered = renew && signsIn
                pbx = c.takeIf { asked == 200 }
                onRegState(
                    when {
                        !renew -> OnRegStateParam(200, "OK", 0)
                        signsIn -> OnRegStateParam(200, "OK", 300)
                        else -> OnRegStateParam(401, "Unauthorized", 0)
                    },
                )
            }
        }
    }

    fun delete() {
        ep?.accounts?.remove(this)
        ep = null
        registered = false
    }

    open fun onRegState(prm: OnRegStateParam) {}
    open fun onIncomingCall(prm: OnIncomingCallParam) {}
}

open class Call(private val acc: Account, callId: Int = -1) {
    private var d: Dialog? = acc.ep?.dialogs?.getOrNull(callId)?.also { it.call = this }
    val id: Int get() = d?.id ?: -1

    private fun live(): Dialog = d?.takeIf { acc.ep?.dialogs?.getOrNull(it.id) === it } ?: throw Exception("pjsua2: invalid call")
    private fun confirmed(): Dialog = live().takeIf { it.state == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED }
        ?: throw Exception("pjsua2: invalid operation, the call is not confirmed")

    fun getInfo(): CallInfo {
        val x = d ?: throw Exception("pjsua2: invalid call")
        val media = CallMediaInfoVector()
        if (x.state == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
            val st = if (x.hold) pjsua_call_media_status.PJSUA_CALL_MEDIA_LOCAL_HOLD else pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE
            media += CallMediaInfo(0, pjmedia_type.PJMEDIA_TYPE_AUDIO, st)
        }
        val up = if (x.connectedAt == 0L) 0L else System.currentTimeMillis() - x.connectedAt
        return CallInfo(x.id, x.state, x.remoteUri, TimeVal((up / 1000).toInt(), (up % 1000).toInt()), media)
    }

    fun makeCall(dstUri: String, prm: CallOpParam) {
        val e = acc.ep ?: throw Exception("pjsua2: invalid account")
        if (d != null) throw Exception("pjsua2: the call is already made")
        val to = parseUri(dstUri)?.takeIf { it.user != null } ?: throw Exception("Invalid URI: $dstUri")
        val x = e.open(acc, false, to.user!!, dstUri)
        x.call = this; d = x
        e.setState(x, pjsip_inv_state.PJSIP_INV_STATE_CALLING, 0)
        e.ring(x)
    }

    fun answer(prm: CallOpParam) {
        val x = live()
        val e = acc.ep!!
        if (!x.inbound || x.state >= pjsip_inv_state.PJSIP_INV_STATE_CONNECTING) throw Exception("pjsua2: invalid operation")
        when (prm.statusCode / 100) {
            1 -> e.setState(x, pjsip_inv_state.PJSIP_INV_STATE_EARLY, prm.statusCode)
            2 -> {
                e.setState(x, pjsip_inv_state.PJSIP_INV_STATE_CONNECTING, prm.statusCode)
                e.later(20) { e.setState(x, pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED, 200) }
            }
            else -> e.setState(x, pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, prm.statusCode)
        }
    }

    fun hangup(prm: CallOpParam) {
        val x = live()
        val code = when {
            x.state >= pjsip_inv_state.PJSIP_INV_STATE_CONNECTING -> 200
            x.inbound -> prm.statusCode.takeIf { it >= 300 } ?: pjsip_status_code.PJSIP_SC_DECLINE
            else -> 487
        }
        acc.ep!!.setState(x, pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, code)
    }

    fun setHold(prm: CallOpParam) = reinviteTo(confirmed(), true)

    fun reinvite(prm: CallOpParam) {
        val x = confirmed()
        if (prm.opt.flag and pjsua_call_flag.PJSUA_CALL_UNHOLD.toLong() != 0L) reinviteTo(x, false)
    }

    private fun reinviteTo(x: Dialog, hold: Boolean) = acc.ep!!.later(30) {
        if (x.state == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) { x.hold = hold; x.call?.onCallMediaState(OnCallMediaStateParam()) }
    }

    fun dialDtmf(digits: String) {
        val x = confirmed()
        if (!digits.all { it in "0123456789*#ABCDabcd" }) throw Exception("pjsua2: invalid DTMF digits: $digits")
        x.dtmf.append(digits)
    }

    fun getAudioMedia(medIdx: Int): AudioMedia {
        val x = confirmed()
        if (medIdx != 0) throw Exception("pjsua2: invalid media index $medIdx")
        return x.audio
    }

    fun delete() {
        d?.takeIf { it.call === this }?.call = null
        d = null
    }

    open fun onCallState(prm: OnCallStateParam) {}
    open fun onCallMediaState(prm: OnCallMediaStateParam) {}
}

/** The loopback control port through which the far end acts. */
private object FarEnd {
    private var opened = false
    private var listening = 0

    /** Opens the control port once; later calls only say again which port it is. */
    @Synchronized fun open() {
        if (listening > 0) System.setProperty("pjsua2.standin.port", listening.toString())
        if (opened) return
        opened = true
        val port = System.getProperty("pjsua2.standin.port")?.toIntOrNull() ?: 5099
        val server = try {
            ServerSocket(port, 16, InetAddress.getLoopbackAddress())
        } catch (e: IOException) {
            System.err.println("pjsua2 stand-in: no control port $port: ${e.message}")
            return
        }
        listening = server.localPort
        System.setProperty("pjsua2.standin.port", server.localPort.toString())
        thread(isDaemon = true, name = "pjsua2-far-end") {
            while (true) {
                val s = server.accept()
                thread(isDaemon = true) { serve(s) }
            }
        }
    }

    private fun serve(s: Socket) = s.use {
        val out = PrintWriter(s.getOutputStream(), true)
        s.getInputStream().bufferedReader().lineSequence().forEach { out.println(command(it.trim())) }
    }

    private fun command(line: String): String {
        val w = line.split(Regex("\\s+"))
        val ep = Endpoint.current ?: return "error the library is not running"
        return when (w[0]) {
            "call" -> if (w.size < 3) "error usage: call <line-label-or-extension> <from-number> [name] [queue=<queue>]"
            else {
                val (queue, name) = w.drop(3).partition { it.startsWith("queue=") }
                ep.ask { ep.incoming(w[1], w[2], name.joinToString(" "), queue.lastOrNull()?.substringAfter('=')) }
            }
            "hangup" -> ep.ask { ep.farHangup(w.getOrNull(1)?.toIntOrNull()) }
            "status" -> ep.ask { ep.status() }
            "fail" -> { ep.failNext = true; "ok" }
            else -> "error unknown command: ${w[0]}"
        }
    }
}
