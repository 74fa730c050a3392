/*
 * Names three session states: still loading, signed out, or signed in.
 */
package ca.ls3.support

enum class Phase { Loading, SignedOut, SignedIn }
