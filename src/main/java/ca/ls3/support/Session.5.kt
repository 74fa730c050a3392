package ca.ls3.support

import de.connect2x.trixnity.client.MatrixClient
import de.connect2x.trixnity.client.flattenValues
import de.connect2x.trixnity.client.room
import de.connect2x.trixnity.client.store.Room
import de.connect2x.trixnity.clientserverapi.client.MatrixClientAuthProviderData
import de.connect2x.trixnity.clientserverapi.client.classicLoginWithPassword
import de.connect2x.trixnity.clientserverapi.model.authentication.IdentifierType
import io.ktor.http.Url
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

object Session {
    private val baseUrl: Url = Url("https://support.example")

    /** The signed-in client, if any. */
    var client: MatrixClient? = null
        private set

    /**
     * Signs in with an email address and password, wipes local chat data, creates the client
     * and starts syncing.
     */
    suspend fun signIn(email: String, password: String): Result<MatrixClient> = runCatching {
        val login = MatrixClientAuthProviderData.classicLoginWithPassword(
            baseUrl = baseUrl,
            identifier = IdentifierType.Thirdparty(medium = "email", address = email.trim().lowercase()),
            password = password,
            initialDeviceDisplayName = Platform.deviceName,
        ).getOrThrow()

        // Wiping only after the login succeeds means a failed login keeps the old local data, and
        // the new client never starts on another account's leftovers.
        wipe()
        create(login).getOrThrow().also { c ->
            c.startSync()
            client = c
        }
    }

    /** Logs out, closes the client and wipes local chat data; failures are ignored. */
    suspend fun signOut() {
        client?.let { c ->
            runCatching { c.logout() }
            runCatching { c.closeSuspending() }
        }
        // Cleared and wiped even when logout or close failed.
        client = null
        wipe()
    }

    private fun wipe() = Platform.wipeChatData()

    /** The rooms of the given client. */
    fun rooms(c: MatrixClient): Flow<List<Room>> = c.room.getAll().flattenValues().map { rooms -> rooms.toList() }
}
