/*
 * Calls Session.activate again with the app's current connectInput and returns its result.
 */
package ca.ls3.support

suspend fun AppState.resendEmailCode() = Session.activate(connectInput)
