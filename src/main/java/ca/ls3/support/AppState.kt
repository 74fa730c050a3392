package ca.ls3.support

import de.connect2x.trixnity.core.model.UserId
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

// Largest file that may be uploaded: 100 MiB.
internal const val MAX_UPLOAD = 100L * 1024 * 1024

// The video and picture types that can be sent to the customer's app.
internal val RELAY_VIDEOS = setOf("video/mp4", "video/quicktime")
internal val RELAY_PICTURES = setOf("image/jpeg", "image/png", "image/webp", "image/gif")

internal const val NOT_FOR_CUSTOMER =
    "Only pictures and MP4 or MOV videos can be sent to the customer's app. " +
        "Describe anything else in a message."

// How the message for a deactivated account begins.
internal const val DEACTIVATED_START = "Your account is currently deactivated"

// How long a sent message may still be edited: one hour.
internal const val EDIT_WINDOW_MS = 60L * 60 * 1000

// Room tags for favourite and muted conversations.
internal const val FAVOURITE_TAG = "m.favourite"
internal const val MUTED_TAG = "u.ls3.muted"

// The app id and gateway URL that push notifications are registered under.
internal const val PUSH_APP_ID = "YOUR_PUSH_APP_ID"
internal const val PUSH_URL = "https://pbx.support.example:8098/_matrix/push/v1/notify"

internal val POPUP_CHOICES = listOf(5, 8, 15, 30, 0)

// The content key of a call notice, and the form of a call join link.
internal const val CALL_TYPE = "ca.ls3.call"
/**
 * The whole link must match, with an m of 4 to 40 and a p of 4 to 64 letters or digits.
 */
internal val CALL_LINK = Regex("^https://[A-Za-z0-9.-]+/\\?m=[A-Za-z0-9]{4,40}&p=[A-Za-z0-9]{4,64}$")

// Ring time of 45 seconds and notification freshness of 10 minutes.
internal const val RING_MS = 45_000L
internal const val NOTIFY_FRESH_MS = 10L * 60 * 1000

internal const val GROUP_RING = 8

// The text as HTML, each tagged @name linked to its user at matrix.to. Longest
// name first so a shorter one sharing its prefix does not take its place.
// Newlines become <br>, everything else is escaped.
fun mentionHtml(text: String, tagged: Map<String, UserId>): String {
    // The '&' is replaced first so the entities added by the later replaces are not escaped a
    // second time.
    fun esc(t: String) = t.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
    val out = StringBuilder()
    var i = 0
    val names = tagged.keys.sortedByDescending { it.length }
    while (i < text.length) {
        // The names are sorted longest first, so firstOrNull takes the longest tagged name that
        // matches here, and a shorter name sharing its prefix cannot split it.
        val name = if (text[i] == '@') names.firstOrNull { mentionAt(text, i, it) } else null
        if (name != null) {
            // The user id is escaped too, since it sits inside a quoted attribute.
            out.append("<a href=\"https://matrix.to/#/").append(esc(tagged.getValue(name).full))
                .append("\">").append(esc(name)).append("</a>")
            // Skips the '@' as well as the name, so "@Ann" advances 4 characters.
            i += name.length + 1
        } else {
            out.append(if (text[i] == '\n') "<br>" else esc(text[i].toString()))
            i++
        }
    }
    return out.toString()
}

// The join link out of a call notice, or null when there is none or it is not
// an https link shorter than 600 characters.
internal fun callOf(raw: JsonObject): CallInfo? {
    val content = raw[CALL_TYPE] as? JsonObject ?: return null
    // Any other link drops the whole notice, not just the link.
    val link = (content["link"] as? JsonPrimitive)?.content?.takeIf { it.startsWith("https://") && it.length < 600 }
        ?: return null
    return CallInfo(
        link,
        (content["video"] as? JsonPrimitive)?.content == "true",
        (content["expires"] as? JsonPrimitive)?.content?.toLongOrNull() ?: 0L,
    )
}

// A message's choices from its raw content: entries that aren't objects or have
// no label are dropped, labels are trimmed and cut to 80 characters, and only
// scan and photo are kept as actions, any other leaving a plain answer. At most 12.
internal fun choicesOf(raw: JsonObject): List<Choice> =
    (raw["ca.ls3.choices"] as? JsonArray).orEmpty().mapNotNull { element ->
        val obj = element as? JsonObject ?: return@mapNotNull null
        // Trimming comes before the cut, so surrounding spaces do not count toward the 80, and an
        // all-space label ends up empty and is dropped.
        val label = (obj["label"] as? JsonPrimitive)?.content?.trim()
            ?.take(80)?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
        val action = (obj["action"] as? JsonPrimitive)?.content
            ?.takeIf { it == "scan" || it == "photo" }.orEmpty()
        Choice(label, action)
    }.take(12)

/**
 * Returns the number of failed checks, so 0 means all passed; each failure is also printed.
 */
fun choiceCheck(): Int {
    var fails = 0
    fun ok(what: String, cond: Boolean) { if (!cond) { fails++; println("choice check FAIL: $what") } }
    // Blank, label-less and non-object entries drop; only scan and photo are actions.
    val raw = Json.parseToJsonElement(
        """{"msgtype":"ca.ls3.choice","body":"Which one?","ca.ls3.choices":[
        {"label":"40 Example Ave, Springfield"},{"label":"Scan the MAC","action":"scan"},{"label":"Take a picture","action":"photo"},
        {"label":"  "},{"action":"scan"},{"label":"Odd","action":"rm -rf"},7]}""") as JsonObject
    val c = choicesOf(raw)
    ok("labels kept, blanks and non-objects dropped: $c",
        c.map { it.label } == listOf("40 Example Ave, Springfield", "Scan the MAC", "Take a picture", "Odd"))
    ok("actions: scan / photo only, anything else a plain answer",
        c.map { it.action } == listOf("", "scan", "photo", ""))
    ok("no choices field = none", choicesOf(JsonObject(emptyMap())).isEmpty())

    // The numbered list is stripped from the text.
    val strip = withoutChoiceList(
        "**Which customer?** 3 match:\n\n1. **Ann** · 1 Elm St\n2. **Bo**\n\nTap one or reply with its number.")
    ok("numbered list dropped while buttons show: $strip",
        strip == "**Which customer?** 3 match:\n\nTap one or reply with its number.")
    // An earlier message of mine must not close the question.
    val q = Message("q", UserId("@h:x"), "Helper", "Which?", 2L, false, false, false)
    val mineOld = Message("a", UserId("@me:x"), "Me", "add device", 1L, true, false, false)
    val mineNew = mineOld.copy(id = "b", timestamp = 3L)
    // These lists run newest first, so the entries before the question are the ones sent after it.
    ok("my older message does not close the question",
        listOf(q, mineOld).let { l -> l.take(l.indexOf(q)).none { it.mine } })
    ok("my newer answer closes it",
        listOf(mineNew, q, mineOld).let { l -> !l.take(l.indexOf(q)).none { it.mine } })
    return fails
}
