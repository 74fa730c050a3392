/*
 * Suspends until the self-verification methods flow emits a value other than PreconditionsNotMet,
 * then returns that first such value.
 */
package ca.ls3.support

import de.connect2x.trixnity.client.MatrixClient
import de.connect2x.trixnity.client.verification
import de.connect2x.trixnity.client.verification.VerificationService
import de.connect2x.trixnity.client.verification.VerificationService.SelfVerificationMethods.PreconditionsNotMet
import kotlinx.coroutines.flow.first

internal suspend fun selfVerificationMethods(c: MatrixClient): VerificationService.SelfVerificationMethods =
    c.verification.getSelfVerificationMethods().first { it !is PreconditionsNotMet }
