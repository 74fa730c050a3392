package ca.ls3.support

import io.ktor.http.HttpMethod
import io.ktor.http.encodeURLParameter
import kotlinx.serialization.json.JsonObject

/** Fetch the folder at [v]; the response is dropped if [mine] is no longer the shown request. */
suspend fun FilesState.load(v: FilesView, mine: Int) {
    val r = runCatching {
        when (v) {
            is FilesView.Quick -> app.portal(HttpMethod.Get, "/api/app/files/quick?view=${v.view}")
            is FilesView.In -> app.portal(HttpMethod.Get, "/api/app/files/list?company=${v.company}&folder=${enc(v.folder)}")
        }
    }
    // Checked after the fetch so a slower, older request can't overwrite the folder now shown.
    if (mine != shown) return
    r.onSuccess { j ->
        folders = list(j, "folders").mapNotNull { entryOf(it, folder = true) }
        items = list(j, "files").mapNotNull { entryOf(it, folder = false) }
        // A crumb missing ref or name keeps its place with an empty string.
        path = list(j, "path").map { p -> (str(p, "ref") ?: "") to (str(p, "name") ?: "") }
        canAdd = bool(j, "canAdd")
    }
    r.onFailure { e ->
        folders = emptyList(); items = emptyList(); path = emptyList(); error = e.message
        // A folder that is not found falls back to the company's top folder.
        if (e is AppState.PortalError && e.status == 404 && v is FilesView.In && v.folder.isNotEmpty()) open(v.copy(folder = ""))
    }
}

/** A path or query value, percent-encoded. */
internal fun enc(s: String): String = s.encodeURLParameter()

/** A file or folder entry from the portal; null without a ref. */
internal fun entryOf(o: JsonObject, folder: Boolean): FileEntry? = FileEntry(
    ref = o.str("ref") ?: return null,
    folder = folder,
    name = o.str("name").orEmpty(),
    size = o.long("size") ?: 0L,
    mime = o.str("mime").orEmpty(),
    company = o.int("company") ?: 0,
    companyName = o.str("companyName").orEmpty(),
    by = o.str("by").orEmpty(),
    at = o.str("at").orEmpty(),
    canManage = o.bool("canManage"),
    visibility = o.str("visibility") ?: "company",
    channelId = o.int("channel"),
    channelName = o.str("channelName"),
    people = o.list("people").mapNotNull { p ->
        GroupPerson(p.int("id") ?: return@mapNotNull null, p.str("name").orEmpty(), p.str("mxid").orEmpty(), p.str("role") ?: "member")
    },
)

/** The link a chat message carries for a shared file. */
internal fun fileLink(ref: String): String = "${Session.baseUrl}/f/${enc(ref)}"
