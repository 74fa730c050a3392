/*
 * Forwards the user string to Session.accountState and returns its nullable result.
 */
package ca.ls3.support

private suspend fun fetchAccountState(u: String): String? = Session.accountState(u)
