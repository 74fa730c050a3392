/*
 * Wraps Session.signIn as a callable that returns either the client or a failed Result.
 */
package ca.ls3.support

import de.connect2x.trixnity.client.MatrixClient

private class SignInAction(private val email: String, private val password: String) {
    suspend operator fun invoke(): Result<MatrixClient> = Session.signIn(email, password)
}
