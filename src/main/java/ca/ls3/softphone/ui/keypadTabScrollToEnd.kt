/*
 * Jumps the scroll position to its current maximum, without animation.
 */
package ca.ls3.softphone.ui

import androidx.compose.foundation.ScrollState

internal suspend fun keypadTabScrollToEnd(scroll: ScrollState) {
    scroll.scrollTo(scroll.maxValue)
}
