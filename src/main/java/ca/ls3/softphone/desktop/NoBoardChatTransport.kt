package ca.ls3.softphone.desktop

import ca.ls3.softphone.core.ChatHttpError
import ca.ls3.softphone.core.ChatTransport

/** Offline ChatTransport: reports the Board panel as absent; every other request fails with 404. */
internal class NoBoardChatTransport : ChatTransport {
    /**
     * The method, body, token and timeout are ignored. Only a dashboard URL containing "northwind"
     * gets a reply.
     */
    override fun request(method: String, url: String, body: String?, token: String?, timeoutMs: Int): String {
        if (url.endsWith("/api/softphone/dashboard") && url.contains("northwind")) return """{"board":false}"""
        throw ChatHttpError(404, "")
    }
}
