/*
 * Sends uncaught coroutine failures, tagged with where they happened, to a replaceable reporter;
 * the default prints them to standard error.
 */
package ca.ls3.softphone.core

import kotlinx.coroutines.CoroutineExceptionHandler

/** Where uncaught background failures go. */
object BackgroundFailure {
    @Volatile
    var report: (where: String, error: Throwable) -> Unit = { where, e -> System.err.println("[background] $where: ${e.message ?: e}") }

    fun handler(where: String): CoroutineExceptionHandler = CoroutineExceptionHandler { _, e -> report(where, e) }
}
