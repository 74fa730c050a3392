/*
 * Drives the Tasks screen in a Compose UI test against a PBX service served over HTTPS on
 * localhost, and checks each action both on screen and on the server. start builds the service
 * from pbx.json, a TaskClient that reads the server directly, and an AppState over a fresh temp
 * directory holding one saved account. stop closes the task state, stops the server and deletes
 * the directory. Each test runs inside tasks, which waits for a known task before its steps run.
 * Because the screen and the server update asynchronously, checks poll through see, gone or
 * waitUntil.
 */
package ca.ls3.softphone.ui

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.click
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.runComposeUiTest
import ca.ls3.softphone.core.CallLogStore
import ca.ls3.softphone.core.ChatTransport
import ca.ls3.softphone.core.ConfigStore
import ca.ls3.softphone.core.ContactStore
import ca.ls3.softphone.core.JvmChatTransport
import ca.ls3.softphone.core.StoredAccount
import ca.ls3.softphone.core.TaskClient
import io.ktor.server.engine.EmbeddedServer
import java.io.File
import java.nio.file.Files
import java.time.LocalDate
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import stubs.Pbx
import stubs.StubServers
import stubs.pbxService

/** The Tasks tab as the program joins it (AppState → TaskState → TaskClient), against the PBX stand-in. */
@OptIn(ExperimentalTestApi::class)
class TasksScreenTest {
    /**
     * A relative path, so the tests expect the module directory to be the working directory.
     */
    private val data = File("stubs/data")
    private lateinit var server: EmbeddedServer<*, *>
    private lateinit var dir: File
    private lateinit var pbx: TaskClient
    /**
     * JUnit makes a new test instance for each test by default, so every test starts from the
     * file's data. snoozesUntilTomorrow reads its d field to check what the TaskClient does not
     * return.
     */
    private val stand = Pbx(File(data, "pbx.json").readText())
    private lateinit var state: AppState

    @BeforeTest
    fun start() {
        StubServers.trustIn(data)
        // single() fails unless exactly one server came back for the one service given.
        server = StubServers.start(data, listOf(pbxService(data, 0, stand))).single()
        val host = "localhost:${StubServers.portOf(server)}"
        // Uses the same credentials as the account saved below, so it reads the same task list the
        // screen shows.
        pbx = TaskClient(JvmChatTransport(), "https://$host", "101:tobias-101")
        dir = Files.createTempDirectory("tasks").toFile()
        // Saved before AppState is built over the same directory, so the state starts with this
        // account already on disk.
        val store = ConfigStore(dir).apply { save(listOf(StoredAccount("Fiberlinx", host, 5060, "101", "tobias-101"))) }
        state = AppState(store, CallLogStore(dir), ContactStore(dir), chatTransport = JvmChatTransport())
    }

    @AfterTest
    fun stop() {
        // tasks is null when no task state was opened. It is closed before the server stops.
        state.tasks?.close()
        server.stop(0, 0)
        dir.deleteRecursively()
    }

    /**
     * Every test first waits for a task from the starting data, so the first list load is done
     * before any step runs.
     */
    private fun tasks(block: ComposeUiTest.() -> Unit) = runComposeUiTest {
        setContent { TasksScreen(state, wide = true) }
        see("Order 20 more routers")
        block()
    }

    /**
     * Exact-text match with a 15 s limit, longer than the shared helpers' ten seconds. waitUntil
     * throws on timeout, which fails the test.
     */
    private fun ComposeUiTest.see(text: String) =
        waitUntil(timeoutMillis = 15_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Passes once no node has exactly this text. A text that never appeared passes at once, so
     * call it only after see.
     */
    private fun ComposeUiTest.gone(text: String) =
        waitUntil(timeoutMillis = 15_000) { onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    /**
     * Opens a task's menu with a long press, waits for the item to compose, then clicks it.
     */
    private fun ComposeUiTest.menu(title: String, item: String) {
        onNodeWithText(title).performTouchInput { longClick() }
        see(item)
        onNodeWithText(item).performClick()
    }

    /**
     * Reads the server's list through the test's own client, not through the screen's state.
     */
    private fun serverTitles() = pbx.mine().tasks.map { it.title }

    @Test
    fun addRefusesAnEmptyTitleThenListsTheTask() = tasks {
        onNodeWithText("New task").performClick()
        onNodeWithText("Save").performClick()
        see("Give it a title")
        assertEquals(4, serverTitles().size)
        // The first text field in the dialog is taken to be the title.
        onAllNodes(hasSetTextAction()).onFirst().performTextInput("Call the supplier")
        onNodeWithText("Save").performClick()
        see("Call the supplier")
        gone("Give it a title")
        // The POST may land after the row appears on screen, so the server is polled rather than
        // read once.
        waitUntil(timeoutMillis = 15_000) { "Call the supplier" in serverTitles() }
    }

    @Test
    fun completeThenUndo() = tasks {
        onNodeWithContentDescription("Done: Order 20 more routers").performClick()
        // This matches text only, not the content description clicked above, so it waits for a
        // separate message with that wording.
        see("Done: Order 20 more routers")
        gone("Order 20 more routers")
        waitUntil(timeoutMillis = 15_000) { "Order 20 more routers" !in serverTitles() }
        // Undo must put the task back on the server as well as on screen.
        onNodeWithText("Undo").performClick()
        see("Order 20 more routers")
        waitUntil(timeoutMillis = 15_000) { "Order 20 more routers" in serverTitles() }
    }

    @Test
    fun pinsUntilTodayIsFull() = tasks {
        // Two of the three daily slots are taken in the starting data, so pinning one more fills
        // the day.
        see("TODAY · 2 OF 3")
        menu("Order 20 more routers", "Prioritize today")
        see("TODAY · 3 OF 3")
        // With today full, a long press on another task brings up the refusal message, and the
        // server still holds exactly three pinned tasks.
        onNodeWithText("Book the van service").performTouchInput { longClick() }
        see("Today is full \u2014 take one off first")
        assertEquals(3, pbx.mine().tasks.count { it.pinnedOn != null })
    }

    @Test
    fun givesATaskToAPerson() = tasks {
        menu("Book the van service", "Give to\u2026")
        see("Leslie Porter")
        onNodeWithText("Leslie Porter").performClick()
        // Once the PBX has it, the list is read again and the given task leaves it.
        gone("Book the van service")
        waitUntil(timeoutMillis = 15_000) { "Book the van service" !in serverTitles() }
        // Checks the assignee on the server's record, not just that the task left this account's
        // list.
        assertEquals("Leslie Porter", pbx.list(11).tasks.single { it.id == 4 }.person?.name)
    }

    @Test
    fun deletesAfterConfirmation() = tasks {
        menu("Order 20 more routers", "Delete")
        see("Delete this task?")
        // The confirm button shares the menu item's text. onNodeWithText throws if two nodes
        // match, so this also shows the menu has closed.
        onNodeWithText("Delete").performClick()
        gone("Order 20 more routers")
        waitUntil(timeoutMillis = 15_000) { "Order 20 more routers" !in serverTitles() }
    }

    @Test
    fun snoozesUntilTomorrow() = tasks {
        menu("Order 20 more routers", "Snooze until tomorrow")
        gone("Order 20 more routers")
        // Compared as ISO text (yyyy-MM-dd), the form LocalDate.toString gives, taken from the
        // test machine's local date.
        val tomorrow = LocalDate.now().plusDays(1).toString()
        // Read straight from the service's in-memory data, because snoozedUntil is checked on task
        // 3 there.
        waitUntil(timeoutMillis = 15_000) { stand.d.tasks.single { it.id == 3 }.snoozedUntil == tomorrow }
    }

    @Test
    fun createsAListAndOpensItEmpty() = tasks {
        // "+ New list" may appear in more than one place, so the first match is clicked.
        onAllNodesWithText("+ New list").onFirst().performClick()
        onAllNodes(hasSetTextAction()).onFirst().performTextInput("Warehouse")
        onNodeWithText("Create").performClick()
        see("Nothing in this list yet.")
        // The new list is expected last in the server's order of lists.
        assertEquals("Warehouse", pbx.lists().lists.last().name)
    }

    @Test
    fun aDoubleTapOnSaveAddsOneTask() {
        // A server slow to take a new task, so the second tap lands while the first is in flight.
        val slow = object : ChatTransport {
            // Forwards every request to a real transport. Only POSTs to /tasks are delayed.
            val real = JvmChatTransport()
            override fun request(method: String, url: String, body: String?, token: String?, timeoutMs: Int): String {
                // 1.5 s keeps the first POST open long enough for the second click below to land
                // during it.
                if (method == "POST" && url.endsWith("/tasks")) Thread.sleep(1500)
                return real.request(method, url, body, token, timeoutMs)
            }
        }
        // The AppState from start is closed and replaced, reusing its directory and saved account,
        // so the screen now talks through the slow transport.
        state.tasks?.close()
        state = AppState(ConfigStore(dir), CallLogStore(dir), ContactStore(dir), chatTransport = slow)
        tasks {
            onNodeWithText("New task").performClick()
            onAllNodes(hasSetTextAction()).onFirst().performTextInput("Return the ladder")
            // Both clicks target the same root coordinates, so the second still lands where Save
            // was even if the dialog changes after the first.
            val save = onNodeWithText("Save").fetchSemanticsNode().boundsInRoot.center
            onRoot().performTouchInput { click(save) }
            onRoot().performTouchInput { click(save) }
            waitUntil(timeoutMillis = 15_000) { "Return the ladder" in serverTitles() }
            // Waits past the 1.5 s delay so that a second POST, if one was sent, has time to reach
            // the server before the count.
            Thread.sleep(2500)
            assertEquals(1, serverTitles().count { it == "Return the ladder" })
        }
    }
}
