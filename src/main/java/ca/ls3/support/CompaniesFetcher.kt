/*
 * Forwards the client and rooms to Session.companies and returns its list as is.
 */
package ca.ls3.support

import de.connect2x.trixnity.client.MatrixClient
import de.connect2x.trixnity.client.store.Room

internal suspend fun fetchCompanies(c: MatrixClient, rooms: List<Room>): List<Company> =
    Session.companies(c, rooms)
