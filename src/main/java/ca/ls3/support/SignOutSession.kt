/*
 * Exposes Session.signOut as a top-level suspend function.
 */
package ca.ls3.support

suspend fun signOutSession() {
    Session.signOut()
}
