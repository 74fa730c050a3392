/*
 * Unit tests for the support chat's parsing and storage rules, with no server. store swaps
 * Platform's file reads and writes for an in-memory map and clears that map before every test.
 * choiceCheck, calendarCheck and calendarDatesCheck return counts that must be zero. The markdown
 * test pins block parsing, links and mentions, and the group-kind test reads a hand-written file
 * and saves it back.
 */
package ca.ls3.support

import kotlin.jvm.internal.Ref
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.withLock

/** The support chat's rules, run as the program runs them, over an in-memory device store. */
class SupportChatTest {
    private val files = HashMap<String, String>()

    @BeforeTest
    fun store() {
        files.clear()
        Platform.readText = { files[it] }
        Platform.writeText = { name, text -> files[name] = text }
        Platform.now = { System.currentTimeMillis() }
    }

    @Test
    fun choicesCheckClean() {
        assertEquals(0, choiceCheck())
    }

    @Test
    fun calendarAndAlarmRulesCheckClean() {
        assertEquals(0, calendarCheck())
        assertEquals(0, calendarDatesCheck())
    }

    @Test
    fun markdownBlocksLinksAndMentions() {
        val blocks = parseMarkdown("# Plan\n\n- one\n  2) two\n> quoted\n\n```\nx = 1\n```\n---\ntext")
        assertEquals(listOf(MdBlock.Heading(1, "Plan"), MdBlock.Gap(1), MdBlock.Bullet("one", 0, "•"),
            MdBlock.Bullet("two", 1, "2)"), MdBlock.Quote("quoted"), MdBlock.Gap(1), MdBlock.Code("x = 1"),
            MdBlock.Rule, MdBlock.Para("text")), blocks)
        assertEquals("https://isp.example/plans", linkAt("see https://isp.example/plans.", 4))
        // A URL glued to a preceding letter is not a link.
        assertNull(linkAt("xhttps://a.example", 1))
        // A mention needs the whole name after the @, with no letters before the @ or after the
        // name.
        assertEquals(listOf(true, false, false), listOf(mentionAt("hi @Ann!", 3, "Ann"),
            mentionAt("hi @Anna", 3, "Ann"), mentionAt("sales@Ann", 5, "Ann")))
    }

    @Test
    fun groupKindsRoundTripThroughTheirFile() = runBlocking {
        files["groupkinds.txt"] = "!a:x\tpublic\n!b:x\tbogus\nno tab\n!c:x\t"
        Session.groupKindLock.withLock {
            // Lines with an unknown kind or no tab are dropped on load, while an empty kind is
            // kept.
            assertEquals(mapOf("!a:x" to "public", "!c:x" to ""), Session.groupKind.toMap())
            Session.groupKind["!d:x"] = "private"
        }
        // With the flag false, the file is left as it was, even though a new entry was added.
        saveGroupKinds(Ref.BooleanRef())
        assertEquals("!a:x\tpublic\n!b:x\tbogus\nno tab\n!c:x\t", files["groupkinds.txt"], "nothing learned, nothing written")
        saveGroupKinds(Ref.BooleanRef().apply { element = true })
        // With the flag set, the file is rewritten from the map alone, so the dropped lines are
        // gone.
        assertEquals(setOf("!a:x\tpublic", "!c:x\t", "!d:x\tprivate"), files["groupkinds.txt"]!!.lines().toSet())
    }
}
