/*
 * Checks that the config, call log and contact stores write to a folder and read the same data
 * back through new stores on that folder. Accounts, settings and flags round-trip, a setting
 * removed through one store is gone for another, and a damaged accounts file loads as an empty
 * list with lastError set. Call log entries come back newest first, and nameFor matches a contact
 * however its number is written.
 */
package ca.ls3.softphone.core

import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class StoresTest {
    private val dir: File = Files.createTempDirectory("stores").toFile()

    @Test
    fun linesAndSettingsSurviveANewStoreOnTheSameFolder() {
        val first = ConfigStore(dir)
        val lines = listOf(
            StoredAccount("Eastvale", "pbx.example", user = "154", authUser = "-"),
            StoredAccount("Northlane", "pbx.north.example", 5061, "101", "pw", enabled = false, authUser = "a101"),
        )
        first.save(lines)
        first.setSetting("theme", "dark")
        first.setSetting(dndKey("Eastvale"), "1")
        first.setFlag("permissionsAsked", true)
        val again = ConfigStore(dir)
        assertEquals(lines, again.accounts())
        assertEquals("dark", again.setting("theme"))
        assertEquals("1", again.setting(dndKey("Eastvale")))
        assertTrue(again.flag("permissionsAsked") && again.getFlag("permissionsAsked"))
        // A write through one store is seen by the other, and null removes the key.
        again.setSetting("theme", null)
        assertNull(first.setting("theme"))
        // "-" means the extension signs in as itself.
        assertEquals(AccountConfig("Eastvale", "pbx.example", 5060, "154", "154", ""), again.accounts()[0].toConfig())
        assertEquals("a101", again.accounts()[1].toConfig().authUser)

        // Damaging accounts.json is expected to be reported through lastError, not thrown, with no
        // accounts loaded.
        File(dir, "accounts.json").writeText("{broken")
        val broken = ConfigStore(dir)
        assertNotNull(broken.lastError)
        assertEquals(emptyList(), broken.accounts())
    }

    @Test
    fun callLogAndContactsPersistAndNamesMatchAnyWritingOfANumber() {
        val older = CallLogEntry(1_000, "in", "", "4165550101", false, 0, "Eastvale", "sales")
        val newer = CallLogEntry(2_000, "out", "Jordan Hale", "101", true, 240)
        CallLogStore(dir).apply { add(older); add(newer) }
        // Added oldest first, read back newest first: the entry at 2_000 comes before the one at
        // 1_000.
        assertEquals(listOf(newer, older), CallLogStore(dir).all())
        CallLogStore(dir).replaceAll(listOf(older.copy(answeredBy = "Dana")))
        assertEquals("Dana", CallLogStore(dir).all().single().answeredBy)

        val book = listOf(Contact("Dana Whitfield", "+1 (416) 555-0101"), Contact("Front desk", "101"))
        ContactStore(dir).save(book)
        val saved = ContactStore(dir).all()
        assertEquals(book, saved)
        // The stored "+1 (416) 555-0101" matches both the bare ten digits and the form with a
        // leading 1 and dashes.
        assertEquals("Dana Whitfield", nameFor(saved, "4165550101"))
        assertEquals("Dana Whitfield", nameFor(saved, "1-416-555-0101"))
        assertEquals("Front desk", nameFor(saved, "101"))
        // Matching needs the whole number: the last seven digits alone don't match, and 1101
        // doesn't match extension 101.
        assertNull(nameFor(saved, "5550101"))
        assertNull(nameFor(saved, "1101"))
    }
}
