package ca.ls3.softphone.ui

/** A section tab's badge: a count and whether it carries a mention. */
internal class SectionBadge(val count: Int, val mention: Boolean)
