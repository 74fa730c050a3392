package ca.ls3.support

import io.ktor.http.HttpMethod

/** Add the picked files one by one, then refresh. */
suspend fun FilesState.upload(files: List<PickedFile>, v: FilesView.In, vis: String, channel: Int?, people: List<GroupPerson>) {
    var done = 0
    try {
        for (f in files) {
            notice = if (files.size > 1) "Uploading ${done + 1} of ${files.size}…" else "Uploading ${f.name}…"
            app.portalBytes(HttpMethod.Post, "/api/app/files/upload?company=${v.company}&name=${enc(f.name)}&folder=${enc(v.folder)}${shareQuery(vis, channel, people)}", f.bytes, f.mime)
            // Counted only once the server accepts the file, so drop(done) starts at the failed
            // one.
            done++
        }
        pending = null
        notice = if (files.size > 1) "${files.size} files added." else "${files[0].name} added."
    } catch (e: AppState.PortalError) {
        error = (if (done > 0) "$done of ${files.size} added. " else "") + e.message
        notice = null // don't keep "Uploading…" up over the error
        // Keep only the files that were not added yet.
        if (pending != null) {
            // With 3 files failing on the second, done is 1 and the last two stay pending.
            val remaining = files.drop(done)
            pending = remaining.ifEmpty { null }
        }
    } finally {
        busy = false
        // Runs after failures too, so files already added show.
        refresh()
    }
}
