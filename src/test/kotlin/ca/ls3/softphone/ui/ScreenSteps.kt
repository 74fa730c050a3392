/*
 * Extension helpers on ComposeUiTest that the App screen tests call instead of raw finders. Every
 * wait goes through one polling helper with a ten-second limit. shows matches substrings, so it
 * passes as soon as any node's text contains the given words.
 */
package ca.ls3.softphone.ui

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput

// The steps the App screen tests take: wait, see a text, type into a field by its hint, tap a text.

@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.until(condition: () -> Boolean) = waitUntil(timeoutMillis = 10_000, condition = condition)

@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.shows(text: String) = until { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

/**
 * Finds a node that takes text input and has a descendant whose text contains the hint. The search
 * runs over the unmerged tree, and onNode fails unless exactly one node matches.
 */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.type(hint: String, text: String) =
    onNode(hasSetTextAction() and hasAnyDescendant(hasText(hint, substring = true)), useUnmergedTree = true).performTextInput(text)

/**
 * Clicks the first node whose text matches exactly. Unlike shows, it does not wait, so call shows
 * first when the text may still be loading.
 */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.tap(text: String) = onAllNodesWithText(text)[0].performClick()
