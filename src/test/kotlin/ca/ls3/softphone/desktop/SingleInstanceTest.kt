package ca.ls3.softphone.desktop

import java.io.File
import java.nio.file.Files
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** A second launch, run as its own process, hands its link to the first and exits. */
class SingleInstanceTest {
    @Test
    fun secondLaunchHandsItsLinkToTheFirst() {
        val dir = Files.createTempDirectory("instance").toFile()
        val got = LinkedBlockingQueue<String>()
        SingleInstance.onMessage = { got.add(it) }
        assertTrue(SingleInstance.claim(dir, null))

        val second = ProcessBuilder(
            File(System.getProperty("java.home"), "bin/java").path,
            "-cp", System.getProperty("java.class.path"),
            SecondLaunch::class.java.name, dir.path, "ls3support:room/abc",
        ).inheritIO().start()
        assertTrue(second.waitFor(30, TimeUnit.SECONDS))
        assertEquals(3, second.exitValue(), "the second copy should step aside")
        assertEquals("ls3support:room/abc", got.poll(5, TimeUnit.SECONDS))
    }
}

/** The second copy: exits 3 when the running copy took its link. */
object SecondLaunch {
    @JvmStatic
    fun main(args: Array<String>) {
        System.exit(if (SingleInstance.claim(File(args[0]), args[1])) 0 else 3)
    }
}
