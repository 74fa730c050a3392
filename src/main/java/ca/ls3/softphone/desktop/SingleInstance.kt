package ca.ls3.softphone.desktop

import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.file.StandardOpenOption
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.swing.SwingUtilities

/**
 * One running copy per data directory: a lock file elects the first copy, and
 * later copies hand their link to it over a loopback socket whose port is
 * published in a file next to the lock.
 *
 * Any failure along the way lets the caller keep running.
 */
object SingleInstance {
    /** Receives each accepted message on the EDT. */
    @Volatile
    var onMessage: (String) -> Unit = {}

    // Held for the JVM's life; not closing it is what keeps the election.
    private var lock: FileLock? = null
    private var server: ServerSocket? = null

    /** True means this copy stays up. */
    fun claim(dir: File, link: String?): Boolean {
        val chan = runCatching {
            FileChannel.open(
                File(dir, "instance.lock").toPath(),
                StandardOpenOption.CREATE,
                StandardOpenOption.WRITE,
            )
        }.getOrNull() ?: return true // cannot even open the file: fail open

        // tryLock returns null when another process holds the lock. It throws if this JVM already
        // holds it, and that case keeps running.
        val got = runCatching { chan.tryLock() }.getOrElse { return true }
        if (got == null) {
            // Another copy holds the lock: pass the link to it. This process holds no lock on the
            // file, so its channel can close.
            runCatching { chan.close() }
            val port = File(dir, "instance.port")
            val ok = runCatching {
                // A missing or unparsable port file fails here and falls through to starting
                // anyway.
                Socket(InetAddress.getLoopbackAddress(), port.readText().trim().toInt())
                    .use { s ->
                        s.soTimeout = 2000
                        s.getOutputStream().write(((link ?: "show") + "\n").toByteArray())
                        // The running copy answers "ok" once it has delivered the message.
                        s.getInputStream().bufferedReader().readLine() == "ok"
                    }
            }.getOrDefault(false)
            // This copy exits only once the running copy has confirmed delivery.
            if (ok) return false
            System.err.println("[single-instance] the running copy did not answer; starting anyway")
            return true
        }
        lock = got

        // Publish this copy's port for later copies.
        val port = File(dir, "instance.port")
        // The old port is removed before binding, so a failed bind leaves no stale port for later
        // copies to dial.
        port.delete()
        runCatching {
            // Port 0 takes any free port. Binding to loopback keeps other machines from
            // connecting.
            val s = ServerSocket(0, 5, InetAddress.getLoopbackAddress())
            server = s
            port.writeText(s.localPort.toString())
            Thread({
                while (true) {
                    // A failed accept ends the listener thread for good.
                    val c = runCatching { s.accept() }.getOrNull() ?: return@Thread
                    runCatching {
                        c.use { sock ->
                            sock.soTimeout = 2000
                            // One line, capped at 2048 characters.
                            val line = sock.getInputStream().bufferedReader()
                                .readLine().orEmpty().take(2048)
                            // Only a show request or an ls3support: link is accepted.
                            if (line != "show" && !line.startsWith("ls3support:")) return@use
                            // Answer "ok" only after the EDT has delivered the message.
                            val done = CountDownLatch(1)
                            SwingUtilities.invokeLater {
                                runCatching { onMessage(line) }
                                done.countDown()
                            }
                            // If the EDT is busy past 1.5 s, no "ok" is sent. The sender waits up
                            // to 2 s for it, then starts anyway.
                            if (done.await(1500, TimeUnit.MILLISECONDS)) {
                                sock.getOutputStream().write("ok\n".toByteArray())
                            }
                        }
                    }
                }
            }, "single-instance").apply { isDaemon = true }.start()
        }
        // This returns true even when the listener could not be set up, because the lock is still
        // held.
        return true
    }
}
