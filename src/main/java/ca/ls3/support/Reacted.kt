package ca.ls3.support

import de.connect2x.trixnity.core.model.EventId

/** A reaction key with its count, the local user's events and who reacted. */
class Reacted(
    val key: String,
    val count: Int,
    /** Events from the local user. */
    val mine: List<EventId>,
    /** Who reacted (display names). */
    val names: List<String> = emptyList(),
)
