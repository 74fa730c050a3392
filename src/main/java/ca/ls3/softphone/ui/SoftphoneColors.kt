/*
 * Groups every named colour role the UI uses into one data class marked @Immutable for Compose,
 * with `speakers` holding a list of colours and two derived getters that alias existing roles.
 */
package ca.ls3.softphone.ui

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

// The colour set the UI draws its surfaces, text, accents and fills from.
@Immutable
data class SoftphoneColors(
    val background: Color,
    val surface: Color,
    val border: Color,
    val borderSoft: Color,
    val text: Color,
    val muted: Color,
    val accent: Color,
    val onAccent: Color,
    val fill: Color,
    val onFill: Color,
    val danger: Color,
    val onDanger: Color,
    val inputBackground: Color,
    val heroTop: Color,
    val chipBackground: Color,
    val chipBorder: Color,
    val notice: Color,
    val onNotice: Color,
    val raised: Color,
    val avatar: Color,
    val onAvatar: Color,
    val myBubble: Color,
    val myBubbleBorder: Color,
    val theirBubble: Color,
    val speakers: List<Color>
) {
    /**
     * The getter reads `danger` each time, so `copy(danger = …)` changes `red` too; it has no
     * backing field, so equals and copy ignore it.
     */
    val red: Color get() = danger
    /**
     * Always returns the same colour as `chipBackground`.
     */
    val panel: Color get() = chipBackground
}
