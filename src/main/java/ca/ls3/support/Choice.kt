package ca.ls3.support

/** A quick-reply option: its label and its action. */
data class Choice(val label: String, val action: String = "")
