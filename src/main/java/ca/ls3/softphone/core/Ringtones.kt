package ca.ls3.softphone.core

/** The tones shipped as `/ringtones/<id>.wav`, named by `builtin:<id>` uris. */
object Ringtones {
    data class Tone(val id: String, val label: String, val description: String, val gapSeconds: Double)

    val builtIn = listOf(
        Tone("classic", "Classic", "Two short rings", 2.0),
        Tone("ascent", "Ascent", "Three rising notes", 1.0),
        Tone("pulse", "Pulse", "A quick steady beep", 0.6),
    )

    private const val PREFIX = "builtin:"

    fun uriFor(id: String): String = PREFIX + id

    /** The built-in tone's id; a line with no tone chosen (null) rings the first one. */
    fun builtInId(uri: String?): String? =
        if (uri == null) builtIn.first().id
        else uri.takeIf { it.startsWith(PREFIX) }?.removePrefix(PREFIX)?.takeIf { id -> builtIn.any { it.id == id } }

    fun toneFor(uri: String?): Tone? = builtInId(uri)?.let { id -> builtIn.first { it.id == id } }
}
