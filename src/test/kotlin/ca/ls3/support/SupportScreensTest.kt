package ca.ls3.support

import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import io.ktor.server.engine.EmbeddedServer
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.TestInstance
import stubs.SupportServers

/** The calendar, Meet and Files tabs as the softphone hosts them, signed in once to the stand-in portal and homeserver. */
@OptIn(ExperimentalTestApi::class)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class SupportScreensTest {
    private lateinit var dir: File
    private lateinit var servers: SupportServers
    private lateinit var server: EmbeddedServer<*, *>
    private lateinit var state: AppState
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others launched on this
     * shared scope, such as the reminders started by one test.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @BeforeAll
    fun signIn() = runBlocking {
        dir = Files.createTempDirectory("screens").toFile()
        startSupportStandIns(dir).let { (s, srv) -> servers = s; server = srv }
        Platform.dataDir = dir.path
        installJvmPlatform()
        DesktopHost.install("Communications Bridge")
        // With no alarm sound and a no-op openUrl, the tests neither play audio nor open anything
        // outside the test.
        Platform.alarmSound = null
        Platform.openUrl = {}
        state = AppState(scope)
        // portalSignIn gives null on success, and the sign-in may take up to 120 seconds.
        assertNull(withTimeout(120_000) { state.portalSignIn("alice@northwind.example", "alice-pass") })
    }

    @AfterAll
    fun stop() {
        // The chat client is closed while the scope and the servers still run, before they are
        // stopped.
        runBlocking { state.client?.closeSuspending() }
        scope.cancel()
        server.stop(0, 0)
        dir.deleteRecursively()
    }

    /**
     * Matches nodes whose text equals text exactly, because hasText is used without substring, and
     * waits up to within milliseconds, 30 s by default.
     */
    private fun ComposeUiTest.waitFor(text: String, within: Long = 30_000) =
        waitUntil(timeoutMillis = within) { onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun createEventAndSeeItsReminder() = runComposeUiTest {
        state.calendar.startReminders(scope)
        setContent { Column { ReminderAlarms(state, wide = true); CalendarApp(state) } }
        // The whole load, shared calendars too, so the row of buttons no longer moves under the click.
        waitUntil(timeoutMillis = 30_000) { state.calendar.loadedTo.isNotEmpty() && state.calendar.shared.isNotEmpty() }
        onNodeWithText("New event").performClick()
        waitUntil(timeoutMillis = 10_000) { state.calendar.editing != null }
        // The event starts 5 minutes after now and ends 35 minutes after it. The 10-minute
        // reminder is therefore already due when the event is saved, and it shows at once in
        // ReminderAlarms.
        val now = Platform.now()
        onNodeWithContentDescription("Title").performTextReplacement("Install review")
        // The T between date and time is replaced by a space before typing.
        onNodeWithContentDescription("Starts").performTextReplacement(CalendarDates.nowLocal(now + 5 * 60_000).replace('T', ' '))
        onNodeWithContentDescription("Ends").performTextReplacement(CalendarDates.nowLocal(now + 35 * 60_000).replace('T', ' '))
        onNodeWithText("10 min before").performClick()
        onNodeWithText("Save").performClick()
        // The title must appear inside the node described as Reminders, not only in the calendar.
        waitUntil(timeoutMillis = 30_000) { onAllNodes(hasText("Install review") and hasAnyAncestor(hasContentDescription("Reminders"))).fetchSemanticsNodes().isNotEmpty() }
        assertTrue(state.calendar.events.any { it.title == "Install review" && it.reminder == 10 })
    }

    @Test
    fun scheduleMeeting() = runComposeUiTest {
        setContent { MeetApp(state) }
        // Waits until the companies include Northwind before the form is opened.
        waitUntil(timeoutMillis = 30_000) { state.meet.loaded && state.companies.any { it.name == "Northwind" } }
        onNodeWithText("Schedule").performClick()
        onNodeWithContentDescription("Subject").performTextReplacement("Router rollout")
        // Dated a day after today, at the 10:00 typed next.
        onNodeWithContentDescription("Date").performTextReplacement(addDays(CalendarDates.today(), 1))
        onNodeWithContentDescription("Time").performTextReplacement("10:00")
        waitFor("Bob Chen")
        onNodeWithText("Bob Chen").performClick()
        onNodeWithText("Schedule").performClick()
        waitFor("Invitations sent to 1 person.")
        waitFor("Router rollout")
        assertTrue(servers.portal.mail.any { (to, text) -> to == "bob@northwind.example" && text.startsWith("Invitation: Router rollout") })
    }

    @Test
    fun uploadFileAndSeeItListed() = runComposeUiTest {
        // The picker hands back notes.txt at once, without a dialog.
        Platform.pickFile = { done -> done(PickedFile("notes.txt", "text/plain", "install notes".encodeToByteArray())) }
        setContent { FilesApp(state) }
        waitFor("Northwind")
        onNodeWithText("Northwind").performClick()
        waitFor("Welcome.txt")
        onNodeWithText("Add file").performClick()
        onNodeWithText("Add").performClick()
        waitFor("notes.txt")
        waitFor("notes.txt added.")
    }

    /** The support desk in the chat, with Sam Ortiz's session open. */
    private fun ComposeUiTest.openSession() {
        setContent { App(state) }
        waitUntil(timeoutMillis = 60_000) { state.desk.allowed }
        // Several nodes can contain Support, so the first one is clicked.
        onAllNodes(hasText("Support", substring = true)).onFirst().performClick()
        waitFor("Sam Ortiz")
        onAllNodes(hasText("Sam Ortiz")).onFirst().performClick()
    }

    @Test
    fun askForAChangeWithAUnitAndAnAddOn() = runComposeUiTest {
        openSession()
        onNodeWithText("Details").performClick()
        waitFor("Ask for a change")
        onNodeWithText("Ask for a change").performScrollTo().performClick()
        onNodeWithContentDescription("Unit").performScrollTo().performTextReplacement("5C")
        onNodeWithText("TV Basic $25.00").performScrollTo().performClick()
        onNodeWithText("Send the change").performScrollTo().performClick()
        waitUntil(timeoutMillis = 30_000) {
            // Exactly one review must exist for this session, in status collecting, with unit 5C
            // and only the tv add-on.
            state.desk.reviewsOf(1).singleOrNull()?.let { it.status == "collecting" && it.unit == "5C" && it.change.map(ReviewAddon::key) == listOf("tv") } == true
        }
        waitFor("Change: TV Basic $25.00")
    }

    @Test
    fun markAWaitingSessionHandled() = runComposeUiTest {
        openSession()
        onNodeWithText("Mark handled").performClick()
        // Marking the session handled moves it to status ai, after which Take over shows.
        waitUntil(timeoutMillis = 30_000) { state.desk.session(1)?.status == "ai" }
        waitFor("Take over")
    }
}
