package ca.ls3.softphone.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

internal class SplashTimeout(private val splash: MutableState<Boolean>, private val state: AppState) {
    suspend operator fun invoke() {
        // Splash always shows; the flag is set before the first suspension point.
        if (splash.value) {
            splashDone = true
            // Shows at least 1200 ms. With the 2800 ms wait below, the total is at most about 4000
            // ms.
            delay(1200)
            // Keep the splash until there are no accounts or at least one account is registered,
            // but never longer than the timeout.
            withTimeoutOrNull(2800) {
                snapshotFlow { state.accounts.isEmpty() || state.registration.values.any { it } }
                    .first { it }
            }
            // Reached on both outcomes, because withTimeoutOrNull returns null on timeout instead
            // of throwing.
            splash.value = false
        }
    }
}
