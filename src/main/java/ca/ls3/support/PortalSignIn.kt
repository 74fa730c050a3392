package ca.ls3.support

import de.connect2x.trixnity.client.MatrixClient
import kotlinx.serialization.json.JsonObject

/**
 * Portal sign-in with e-mail and password. Delegates to [Session.portalSignIn]
 * and returns its result unchanged.
 */
suspend fun signInToPortal(email: String, password: String): Result<Pair<MatrixClient, JsonObject>> =
    Session.portalSignIn(email, password)
