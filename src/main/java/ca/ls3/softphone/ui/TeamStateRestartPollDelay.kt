package ca.ls3.softphone.ui

import kotlinx.coroutines.delay

// Waits between two board polls.
internal val delayForPoll: suspend (Long) -> Unit = { delay(it) }
