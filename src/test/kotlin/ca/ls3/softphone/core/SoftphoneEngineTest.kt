package ca.ls3.softphone.core

import ca.ls3.softphone.desktop.NativeLoader
import java.net.InetAddress
import java.net.Socket
import java.nio.file.Files
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.fail
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.TestInstance

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class SoftphoneEngineTest {
    private val events = LinkedBlockingQueue<String>()
    private lateinit var engine: SoftphoneEngine

    private fun hear(e: String) { events += e }

    private val listener = object : EngineListener {
        override fun onRegistrationState(accountLabel: String, registered: Boolean, statusText: String) = hear("reg $accountLabel $registered")
        override fun onIncomingCall(call: IncomingCall) {}
        override fun onCallState(callId: Int, state: String) {}
        override fun onCallHold(callId: Int, held: Boolean) {}
        override fun onCallRestored(startedAt: Long) {}
        override fun onCallEnded(entry: CallLogEntry) {}
    }

    /**
     * Events that don't match the whole pattern are dropped; each poll waits only for what is left
     * of the five seconds, and a timeout fails the test with the pattern.
     */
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

    @BeforeAll
    fun start() {
        // A free control port, unless an earlier test already opened one.
        System.getProperty("pjsua2.standin.port") ?: System.setProperty("pjsua2.standin.port", "0")
        NativeLoader.load()
        engine = SoftphoneEngine(listener, CallLogStore(Files.createTempDirectory("calls").toFile()))
        engine.onDiagnostic = { kind, _ -> hear("diagnostic $kind") }
        engine.onStarted = { hear("started") }
        engine.start()
        engine.addAccount(StoredAccount("Eastvale", "pbx.example", 5060, "154", "secret").toConfig())
        await("reg Eastvale true")
    }

    @BeforeEach
    fun quiet() = events.clear()

    @Test
    fun linesReconnectAndTheWatchdogRestartsTheLibrary() {
        engine.reconnect("opened by the user")
        await("reg Eastvale true")
        // The fail command makes the library fail; the watchdog is expected to report it, start
        // again and register the line anew, keeping the same single account label.
        far("fail")
        await("diagnostic failed")
        await("started")
        await("reg Eastvale true")
        assertEquals(setOf("Eastvale"), engine.accountLabels())
    }
}
