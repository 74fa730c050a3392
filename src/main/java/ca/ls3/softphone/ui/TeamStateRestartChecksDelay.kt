package ca.ls3.softphone.ui

import kotlinx.coroutines.delay

// Waits between two rounds of checks.
internal val delayForChecks: suspend (Long) -> Unit = { delay(it) }
