/*
 * Registers an HTTP pusher with the homeserver for the given push key, under the app's fixed app
 * id and notify URL. If the call fails, it logs the error and later calls registerPusher, but only
 * when the app's current client still equals this one.
 */
package ca.ls3.support

import de.connect2x.trixnity.client.MatrixClient
import de.connect2x.trixnity.clientserverapi.model.push.PusherData
import de.connect2x.trixnity.clientserverapi.model.push.SetPushers
import kotlinx.coroutines.delay

suspend fun AppState.registerPusherOnce(c: MatrixClient, key: String) {
    val result = c.api.push.setPushers(
        SetPushers.Request.Set(
            appId = PUSH_APP_ID,
            pushkey = key,
            kind = "http",
            appDisplayName = "Communications Bridge",
            deviceDisplayName = "iPhone",
            lang = "en",
            data = PusherData(
                url = "https://pbx.example:8098/_matrix/push/v1/notify",
            ),
        )
    )
    // A failed setPushers result, not a thrown exception, leads into the retry; on success
    // exceptionOrNull is null and the function returns at once.
    result.exceptionOrNull()?.let {
        println("[acme] chat pusher not set: ${it.message}")
        // Retry after a minute, but only while this client is still the active one.
        delay(60_000L)
        if (client == c) registerPusher(c)
    }
}
