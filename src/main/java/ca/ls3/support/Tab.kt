/*
 * Lists the three tabs as a fixed set of enum constants.
 */
package ca.ls3.support

/**
 * Declaration order sets each ordinal: Inbox 0, Providers 1, Me 2.
 */
enum class Tab { Inbox, Providers, Me }
