/*
 * Immutable value holder; equality, hashing and copy come from the data class.
 */
package ca.ls3.support

data class AlarmAnswer(val state: String, val until: Long, val at: Long = 0)
