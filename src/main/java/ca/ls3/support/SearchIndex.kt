package ca.ls3.support

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Local full-text search: an in-memory index persisted as a single TSV file (`search.tsv` by default).
 *  Each finished room is a `D<TAB>room` line and each message an
 *  `M<TAB>room<TAB>id<TAB>timeMs<TAB>mine<TAB>senderId<TAB>sender<TAB>text` line.
 *  Plain substring AND matching (every space-separated token must appear), case-insensitive. */
class SearchIndex(val file: String = "search.tsv") {
    class Entry(val room: String, val id: String, val time: Long,
                val mine: Boolean, val senderId: String, val sender: String, val text: String)

    private val byId = LinkedHashMap<String, Entry>()
    /** Rooms marked done; restored from the file on [load]. */
    private val done = LinkedHashSet<String>()
    private var dirty = false
    var size by mutableStateOf(0); private set

    fun has(id: String) = id in byId
    fun isDone(room: String) = room in done
    fun markDone(room: String) { if (done.add(room)) dirty = true }

    /** Add or refresh an entry; an edit (same id, newer text/sender) replaces the old text. */
    fun put(e: Entry) {
        val old = byId[e.id]
        // An unchanged text and sender leave the entry as is, even if the time differs, so re-seen
        // messages don't mark the index dirty.
        if (old != null && old.text == e.text && old.sender == e.sender) return
        byId[e.id] = e; dirty = true; size = byId.size
    }

    fun remove(id: String) {
        if (byId.remove(id) != null) { dirty = true; size = byId.size }
    }

    /** Newest-first hits (up to [max]) for a substring query. Every space-separated term must appear
     *  (AND — "dinner Sat" matches both words anywhere). [keep] filters entries BEFORE
     *  the cap, so scoped searches aren't starved by matches from rooms they'll be filtered out of. */
    fun find(q: String, max: Int = 200, keep: (Entry) -> Boolean = { true }): List<Entry> {
        val words = q.trim().split(' ').filter { it.isNotEmpty() }
        // A blank or all-space query matches nothing rather than everything.
        if (words.isEmpty()) return emptyList()
        return byId.values
            .filter { keep(it) && words.all { w -> it.text.contains(w, true) } }
            .sortedByDescending { it.time }.take(max)
    }

    fun load() {
        byId.clear(); done.clear()
        Platform.readText(file)?.lineSequence()?.forEach { line ->
            val f = line.split('\t').map { unescape(it) }
            when {
                f.size == 2 && f[0] == "D" -> done += f[1]
                // Records with the wrong field count or a non-numeric time are skipped silently. A
                // repeated id keeps the last record.
                f.size == 8 && f[0] == "M" -> f[3].toLongOrNull()?.let { t ->
                    byId[f[2]] = Entry(f[1], f[2], t, f[4] == "1", f[5], f[6], f[7])
                }
            }
        }
        size = byId.size; dirty = false
    }

    /** Serialize and write only if anything changed since the last save. */
    fun saveIfDirty() { snapshot()?.let { Platform.writeText(file, it) } }

    /** The serialized index if dirty (clearing the flag), else null; [load] round-trips it fine. */
    fun snapshot(): String? {
        if (!dirty) return null
        val sb = StringBuilder()
        done.forEach { sb.append("D\t").append(escape(it)).append('\n') }
        byId.values.forEach {
            sb.append("M\t").append(escape(it.room)).append('\t').append(escape(it.id)).append('\t')
              .append(it.time).append('\t').append(if (it.mine) "1" else "0").append('\t')
              .append(escape(it.senderId)).append('\t').append(escape(it.sender)).append('\t')
              .append(escape(it.text)).append('\n')
        }
        // The flag is cleared once the text is built, not after it is written.
        dirty = false
        return sb.toString()
    }

    /**
     * The file is emptied too, so a later load starts clean.
     */
    fun wipe() { byId.clear(); done.clear(); size = 0; dirty = false; Platform.writeText(file, "") }

    /**
     * Backslashes are escaped first so the backslashes added for tabs and newlines aren't doubled.
     * A text "a<TAB>b" is stored as "a\tb" (four characters). Carriage returns are dropped, since
     * lineSequence would otherwise split a record at them.
     */
    private fun escape(s: String) = s.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n").replace("\r", "")
    private fun unescape(s: String): String {
        if ('\\' !in s) return s
        val sb = StringBuilder(); var i = 0
        while (i < s.length) {
            val c = s[i]
            // A backslash before any other character yields that character, and a trailing lone
            // backslash is kept as is.
            if (c == '\\' && i + 1 < s.length) { sb.append(when (s[i + 1]) { 'n' -> '\n'; 't' -> '\t'; else -> s[i + 1] }); i += 2 }
            else { sb.append(c); i++ }
        }
        return sb.toString()
    }
}
