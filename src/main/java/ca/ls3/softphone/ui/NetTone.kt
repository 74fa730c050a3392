package ca.ls3.softphone.ui

/** A selectable alert tone: its [key], display [name] and a short [blurb]. */
data class NetTone(val key: String, val name: String, val blurb: String)
