/*
 * Checks that PhoneLink.number turns tel:, callto: and sip: links into dialable numbers, dropping
 * separators, escapes and parameters, and that it returns null for other schemes, empty targets,
 * words, bad escapes and SIP users that aren't numbers.
 */
package ca.ls3.softphone.core

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class PhoneLinkTest {
    @Test
    fun linksBecomeNumbersAndOthersAreRefused() {
        assertEquals("+14165550101", PhoneLink.number("tel:+1-416-555-0101"))
        assertEquals("4165550101", PhoneLink.number("TEL:(416)%20555.0101;phone-context=example.com"))
        assertEquals("4165550101", PhoneLink.number("callto://416 555 0101"))
        assertEquals("101", PhoneLink.number("sip:101@pbx.example;transport=tcp"))
        assertEquals("*72#", PhoneLink.number("tel:*72%23"))
        listOf("https://example.com", "tel:", "sip:alice@pbx.example", "tel:call me", "tel:%zz", "mailto:101")
            .forEach { assertNull(PhoneLink.number(it), it) }
    }
}
