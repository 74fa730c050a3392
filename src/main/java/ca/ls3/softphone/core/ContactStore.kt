package ca.ls3.softphone.core

import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import java.io.File

@Serializable
data class Contact(val name: String, val number: String)

/** The address book under [dir]. */
class ContactStore(dir: File = defaultConfigDir) {
    private val file = File(dir, "contacts.json")
    private val list = ListSerializer(Contact.serializer())

    /** Set when the saved contacts could not be read. */
    var lastError: String? = null
        private set

    fun all(): List<Contact> = synchronized(storeLock) {
        if (!file.exists()) return emptyList()
        runCatching { Json.decodeFromString(list, file.readText()) }
            .onSuccess { lastError = null }
            .getOrElse { lastError = "Saved contacts could not be read: ${it.message}"; emptyList() }
    }

    fun save(contacts: List<Contact>) = synchronized(storeLock) {
        writeAtomic(file, Json.encodeToString(list, contacts))
    }
}

/**
 * The name of the contact whose number is [number], compared by digits: the same digits, or
 * the same last ten digits of two full numbers ("+1 416-555-0101" is "4165550101").
 */
fun nameFor(contacts: List<Contact>, number: String): String? {
    val want = number.filter(Char::isDigit).ifEmpty { return null }
    return contacts.firstOrNull { c ->
        val have = c.number.filter(Char::isDigit)
        have == want || (have.length >= 10 && want.length >= 10 && have.takeLast(10) == want.takeLast(10))
    }?.name
}
