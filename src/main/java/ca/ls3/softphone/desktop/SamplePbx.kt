/*
 * Serves canned JSON strings for each ChatTransport request, choosing the answer from the method
 * and URL text alone. request routes the call, and task builds each task row. day turns an offset
 * into a date relative to today, which is fixed when the instance is built, so a long-lived
 * instance keeps the same "today". thirdPin is read again on every tasks request, so setting it
 * from another thread changes the next answer.
 */
package ca.ls3.softphone.desktop

import ca.ls3.softphone.core.ChatHttpError
import ca.ls3.softphone.core.ChatTransport
import java.time.LocalDate

/**
 * Canned server answers with sample data, used in place of a real PBX.
 *
 * Dates are relative to the day the instance was created.
 */
internal open class SamplePbx : ChatTransport {
    private val today = LocalDate.now()
    /**
     * Returns the ISO date wrapped in double quotes so it can be spliced straight into JSON; an
     * offset of -1 gives yesterday.
     */
    private fun day(offsetDays: Long) = "\"${today.plusDays(offsetDays)}\""

    // When set, the first non-Fiberlinx task comes back pinned with pin order 3.
    @Volatile
    var thirdPin = false

    // The user's own tasks at Fiberlinx.
    private fun fiberMine() = listOf(
        // Pinned, with notes.
        task(1, "Gosfield cabinet delivery", 11, "Install crew", 1, due = 0,
            notes = "Supplier said 2 PM. Dana meets the truck.", pin = 1),
        // Pinned, carries a "why".
        task(2, "Send the renewal quote", 12, "Sales", 2, due = 0, pin = 2,
            why = "Renewal closes Friday; they asked twice."),
        task(3, "Order 20 more routers", 11, "Install crew", 3, due = 3),
        // Overdue by a day.
        task(4, "Book the van service", 11, "Install crew", 4, due = -1, givenBy = "Dana Hill"),
    )

    override fun request(method: String, url: String, body: String?, token: String?, timeoutMs: Int): String {
        // Matches anywhere in the URL, query included, and picks Fiberlinx over NexFibre.
        val fiber = "fiberlinx" in url
        // Every POST succeeds with an empty object, whatever its URL or body.
        if (method == "POST") {
            return "{}"
        }
        if (url.endsWith("/api/softphone/lists")) {
            return if (fiber) {
                """{"api":2,"today":${day(0)},"company":{"id":4,"name":"Fiberlinx"},"lists":[""" +
                    """{"id":11,"name":"Install crew","open":6},{"id":12,"name":"Sales","open":5}],"mine":4,"given":1}"""
            } else {
                """{"api":2,"today":${day(0)},"company":{"id":7,"name":"NexFibre"},"lists":[""" +
                    """{"id":31,"name":"Support follow-ups","open":4}],"mine":2,"given":0}"""
            }
        }
        if (url.endsWith("/api/softphone/people")) {
            return """{"people":[""" +
                """{"id":1,"name":"Dana Hill","open":3},{"id":2,"name":"Leslie Porter","open":5},""" +
                """{"id":3,"name":"Kelsey Morgan","open":2},{"id":4,"name":"Samuel Ortiz","open":1}]}"""
        }
        // Tested before the tasks path, so any URL containing this query gets the install crew's
        // list, whichever company it names.
        if ("?list=11" in url) {
            // The install crew's list: the user's own rows except the Sales one,
            // followed by three rows belonging to other people.
            val mine = fiberMine().filterIndexed { i, _ -> i != 1 } // build order 1,3,4
            val byName = listOf(
                task(5, "Splice kit restock", 11, "Install crew", 5, due = 8,
                    who = "Leslie Porter", mine = false),
                task(6, "Photos of the Main St drops", 11, "Install crew", 6,
                    givenBy = "Tobias", who = "Dana Hill", mine = false, givenByMe = true),
                task(7, "Ajax install for Kelsey", 11, "Install crew", 7, due = 4,
                    notes = "From a call, mornings only", who = "Kelsey Morgan", mine = false),
            )
            val rows = (mine + byName).joinToString(",")
            return """{"api":2,"today":${day(0)},"objective_label":"Sales","tasks":[$rows]}"""
        }
        // Any other path fails as a 404 with an empty body.
        if (!url.endsWith("/api/softphone/tasks")) throw ChatHttpError(404, "")
        val rows = if (fiber) {
            fiberMine()
        } else {
            // Without Fiberlinx in the URL, the tasks are NexFibre's follow-ups; the second has no
            // list, so its list fields come out as JSON null.
            listOf(
                task(21, "Call Kelsey back about Ajax", 31, "Support follow-ups", 1, due = 0,
                    notes = "Mornings only. Wants it before the 28th.", pin = 3.takeIf { thirdPin }),
                task(22, "Check the Main St cabinet alarm", null, null, 2, due = 1),
            )
        }
        return """{"api":2,"today":${day(0)},"objective_label":"Sales","tasks":[${rows.joinToString(",")}]}"""
    }

    /**
     * Null arguments print as JSON null through the templates, and text is quoted without
     * escaping, so a title or note must not contain a quote or backslash. The person id is the
     * name's length, so "Tobias" gives 6 and "Dana Hill" gives 9. pinned_on is always today when
     * pin is set.
     */
    @Suppress("LongParameterList")
    private fun task(
        id: Int, title: String, list: Int?, listName: String?, rank: Int,
        due: Long? = null, notes: String? = null, pin: Int? = null,
        givenBy: String? = null,
        who: String = "Tobias", mine: Boolean = true, givenByMe: Boolean = false,
        why: String? = null,
    ) =
        """{"id":$id,"title":"$title","rank":$rank,"list_id":$list,"list_name":${listName?.let { "\"$it\"" }}""" +
            ""","due_on":${due?.let { day(it) }},"notes":${notes?.let { "\"$it\"" }}""" +
            ""","why":${why?.let { "\"$it\"" }}""" +
            ""","pinned_on":${pin?.let { day(0) }},"pin_order":$pin,"given_by":${givenBy?.let { "\"$it\"" }}""" +
            ""","person":{"id":${who.length},"name":"$who"}""" +
            ""","mine":$mine,"given_by_me":$givenByMe}"""
}
