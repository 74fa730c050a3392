package ca.ls3.softphone.core

import java.net.URLDecoder

/** Reads the number to dial from a `tel:`, `callto:` or `sip:` link. */
object PhoneLink {
    private val schemes = listOf("tel:", "callto:", "sips:", "sip:")
    private val separators = Regex("""[\s\-.()/\u00A0]""")
    private val dialable = Regex("""\+?[0-9*#]+""")

    /** The dialable number in [uri], or null when it holds none. */
    fun number(uri: String): String? {
        val scheme = schemes.firstOrNull { uri.startsWith(it, ignoreCase = true) } ?: return null
        val rest = runCatching { URLDecoder.decode(uri.substring(scheme.length).replace("+", "%2B"), "UTF-8") }
            .getOrNull() ?: return null
        // "callto://" carries slashes; sip keeps the user part; parameters after ';' are dropped.
        val user = rest.removePrefix("//").substringBefore('@').substringBefore(';').substringBefore('?')
        return user.replace(separators, "").takeIf { dialable.matches(it) }
    }
}
