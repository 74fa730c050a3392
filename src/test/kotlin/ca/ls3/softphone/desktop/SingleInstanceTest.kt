package ca.ls3.softphone.desktop

import java.io.File
import java.nio.file.Files
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** Starts the program's own main in a process of its own, with [home] as its user folder. */
internal fun launch(home: File, env: Map<String, String> = emptyMap(), vararg args: String): Process =
    ProcessBuilder(
        File(System.getProperty("java.home"), "bin/java").path, "-Duser.home=${home.path}", "-Djava.awt.headless=true",
        "-cp", System.getProperty("java.class.path"), "ca.ls3.softphone.desktop.MainKt", *args,
    ).inheritIO().apply { environment().putAll(env) }.start()

/** A second launch of the program hands its link to the first and exits. */
class SingleInstanceTest {
    @Test
    fun secondLaunchHandsItsLinkToTheFirst() {
        val home = Files.createTempDirectory("instance").toFile()
        val got = LinkedBlockingQueue<String>()
        SingleInstance.onMessage = { got.add(it) }
        assertTrue(SingleInstance.claim(File(home, ".ls3softphone").apply { mkdirs() }, null))

        val second = launch(home, emptyMap(), "--startup", "ls3support:room/abc")
        assertTrue(second.waitFor(60, TimeUnit.SECONDS))
        assertEquals(0, second.exitValue(), "the second copy should step aside")
        assertEquals("ls3support:room/abc", got.poll(5, TimeUnit.SECONDS))
        assertTrue("LS3 Bridge starting" in File(home, ".local/state/ls3-softphone/launch.log").readText())
    }
}
