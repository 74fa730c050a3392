package ca.ls3.support

/** An event bar: one event spanning [from]..[to], on [lane]. */
class Bar(val e: CalEvent, val from: Int, val to: Int, val lane: Int)
