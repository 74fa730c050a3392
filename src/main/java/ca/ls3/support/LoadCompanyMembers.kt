/*
 * Loads the members of the company's space, returning any failure as a failed Result.
 */
package ca.ls3.support

import de.connect2x.trixnity.client.MatrixClient
import de.connect2x.trixnity.client.user

internal suspend fun loadCompanyMembers(
    client: MatrixClient,
    company: Company,
): Result<Unit> = runCatching {
    client.user.loadMembers(company.spaceId, true)
    Unit
}
