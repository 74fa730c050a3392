package ca.ls3.softphone.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

// Swallows taps so they don't reach content beneath the splash screen.
internal val SplashTapHandler: suspend PointerInputScope.() -> Unit = {
    detectTapGestures(onTap = { })
}
