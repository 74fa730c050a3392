package ca.ls3.softphone.ui

// How far back the "Answered by" reconcile looks for candidate calls.
internal const val RECONCILE_WINDOW_MS = 24 * 60 * 60 * 1000L

/**
 * The Text-size steps offered in Settings; the first and last bound the font scale.
 */
val TEXT_SCALE_STEPS = listOf(0.85f, 0.9f, 1.0f, 1.1f, 1.2f, 1.3f, 1.4f, 1.5f)
/**
 * Bounds come from the list ends, so the steps must stay in ascending order.
 */
val TEXT_SCALE_MIN = TEXT_SCALE_STEPS.first()
val TEXT_SCALE_MAX = TEXT_SCALE_STEPS.last()

const val PORTAL_LINES_KEY = "portal.lines"

private const val PENDING_ROUTE_TRIES = 5
