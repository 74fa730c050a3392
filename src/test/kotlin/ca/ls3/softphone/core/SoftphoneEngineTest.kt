package ca.ls3.softphone.core

import ca.ls3.softphone.desktop.NativeLoader
import java.net.InetAddress
import java.net.Socket
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.test.fail
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.TestInstance

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class SoftphoneEngineTest {
    private val events = LinkedBlockingQueue<String>()
    private val heard = CopyOnWriteArrayList<String>()
    private val up = ConcurrentHashMap.newKeySet<Int>()
    private val store = CallLogStore(Files.createTempDirectory("calls").toFile())
    private lateinit var engine: SoftphoneEngine

    private fun hear(e: String) { heard += e; events += e }

    private val listener = object : EngineListener {
        override fun onRegistrationState(accountLabel: String, registered: Boolean, statusText: String) = hear("reg $accountLabel $registered")
        override fun onIncomingCall(call: IncomingCall) {
            hear("incoming ${call.callId} ${call.callerName}/${call.callerNumber} ${call.company}")
            // As the UI does: one call at a time.
            if (up.isEmpty()) up += call.callId else engine.hangup(call.callId)
        }
        override fun onCallState(callId: Int, state: String) {
            if (state == "DISCONNECTED") up -= callId else if (state == "CALLING") up += callId
            hear("state $callId $state")
        }
        override fun onCallHold(callId: Int, held: Boolean) = hear("hold $callId $held")
        override fun onCallRestored(startedAt: Long) {}
        override fun onCallEnded(entry: CallLogEntry) = hear("ended ${entry.direction} ${entry.number} ${entry.answered}")
    }

    private fun await(what: String): MatchResult {
        val re = Regex(what)
        val until = System.currentTimeMillis() + 5000
        while (true) {
            val e = events.poll(until - System.currentTimeMillis(), TimeUnit.MILLISECONDS) ?: fail("never heard: $what")
            re.matchEntire(e)?.let { return it }
        }
    }

    private fun far(command: String): String =
        Socket(InetAddress.getLoopbackAddress(), System.getProperty("pjsua2.standin.port").toInt()).use {
            it.getOutputStream().write("$command\n".toByteArray())
            it.getInputStream().bufferedReader().readLine()
        }

    /** The far end's view of call [id] to or from [number]. */
    private fun farCall(id: Int, number: String) = far("status").split(" | ").last { it.startsWith("$id ") && number in it }

    private fun dial(number: String): Int {
        engine.placeCall("Eastvale", number)
        val id = await("state (\\d+) CALLING").groupValues[1]
        await("state $id EARLY")
        await("state $id CONFIRMED")
        return id.toInt()
    }

    @BeforeAll
    fun start() {
        // A free control port, unless an earlier test already opened one.
        System.getProperty("pjsua2.standin.port") ?: System.setProperty("pjsua2.standin.port", "0")
        System.setProperty("pjsua2.standin.ringMs", "50")
        System.setProperty("pjsua2.standin.answerMs", "150")
        NativeLoader.load()
        engine = SoftphoneEngine(listener, store)
        engine.onDiagnostic = { kind, _ -> hear("diagnostic $kind") }
        engine.onStarted = { hear("started") }
        engine.start()
        engine.addAccount(StoredAccount("Eastvale", "pbx.example", 5060, "154", "secret").toConfig())
        await("reg Eastvale true")
    }

    @BeforeEach
    fun quiet() = events.clear()

    @Test
    fun outgoingCallRingsConnectsAndIsLogged() {
        val id = dial("(416) 555-0101")
        engine.hangup(id)
        await("state $id DISCONNECTED")
        await("ended out 4165550101 true")
        val entry = store.all().first()
        assertEquals(listOf("out", "4165550101", "Eastvale"), listOf(entry.direction, entry.number, entry.company))
    }

    @Test
    fun incomingCallIsAnsweredASecondIsRejectedAndDndDoesNotRing() {
        val id = far("call Eastvale 4165550182 Dana Whitfield").removePrefix("ok ").toInt()
        await("incoming $id Dana Whitfield/4165550182 Eastvale")
        await("state $id EARLY")
        engine.answer(id)
        await("state $id CONFIRMED")
        val second = far("call 154 4165550199").removePrefix("ok ").toInt()
        await("state $second DISCONNECTED")
        assertTrue("DISCONNECTED 486" in farCall(second, "4165550199"))
        assertTrue("CONFIRMED" in farCall(id, "4165550182"))
        far("hangup $id")
        await("ended in 4165550182 true")

        engine.setDoNotDisturb("Eastvale", true)
        val third = far("call Eastvale 4165550111").removePrefix("ok ").toInt()
        await("ended in 4165550111 false")
        engine.setDoNotDisturb("Eastvale", false)
        assertTrue("DISCONNECTED 480" in farCall(third, "4165550111"))
        assertTrue(heard.none { "/4165550111 " in it })
    }

    @Test
    fun holdMuteDtmfAndMergeReachTheCalls() {
        val a = dial("4165550133")
        engine.setHold(a, true)
        await("hold $a true")
        assertTrue("hold=local" in farCall(a, "4165550133"))
        val b = dial("4165550144")
        engine.setMuted(b, true)
        engine.sendDtmf(b, "5")
        assertTrue("hears=- dtmf=5" in farCall(b, "4165550144"))
        engine.mergeCalls(b, a)
        engine.setHold(a, false)
        await("hold $a false")
        engine.setMuted(b, false)
        val hears = { id: Int, n: String -> Regex("hears=(\\S+)").find(farCall(id, n))!!.groupValues[1].split(",").toSet() }
        assertEquals(setOf("mic", "call$b"), hears(a, "4165550133"))
        assertEquals(setOf("mic", "call$a"), hears(b, "4165550144"))
        engine.hangup(a); engine.hangup(b)
        await("ended out 4165550144 true")
    }

    @Test
    fun linesReconnectAndTheWatchdogRestartsTheLibrary() {
        engine.reconnect("opened by the user")
        await("reg Eastvale true")
        far("fail")
        await("diagnostic failed")
        await("started")
        await("reg Eastvale true")
        assertEquals(setOf("Eastvale"), engine.accountLabels())
    }
}
