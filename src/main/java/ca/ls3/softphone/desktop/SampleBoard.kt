/*
 * Serves canned portal JSON for two sample tenants through the ChatTransport interface, so the
 * desktop panels can be driven without a server. request picks a builder by method and url, and
 * the issues, callers and dashboard builders assemble their replies from shared fixed tables.
 * Every relative timestamp is measured back from createdAt, so repeated reads show the same times.
 * The hourly series reads createdAt during construction, which is why it is declared after it.
 * Only quiet and the reads counter change after construction.
 */
package ca.ls3.softphone.desktop

import ca.ls3.softphone.core.ChatHttpError
import ca.ls3.softphone.core.ChatTransport
import java.net.URLDecoder
import java.time.OffsetDateTime
import java.time.ZonedDateTime
import java.util.concurrent.atomic.AtomicInteger

/**
 * A self-contained transport for two sample tenants. It answers the dashboard, issues and callers
 * endpoints with canned payloads rooted at the moment the board was created, so the panel renders
 * with no settings and no network. Dashboard urls containing `fiberlinx` get the full board; any
 * other tenant gets a small one. POSTs are always acknowledged.
 */
internal class SampleBoard : ChatTransport {
    /** Dashboard reads served so far. */
    val reads = AtomicInteger()

    /** `true`: the fiberlinx board reports nothing waiting, missed or parked, and its queued,
     *  missed and parked lists arrive empty. */
    @Volatile var quiet = false

    /** Reason counts for the Issues drill-down - what callers are calling about. */
    private val reasonList = listOf(
        "Internet down" to 9,
        "TV channels not working" to 6,
        "Card update or failed payment" to 5,
        "New sign-up or pricing" to 5,
        "Moving" to 3,
        "Plan or channel change" to 3,
        "Slow or weak Wi-Fi" to 2,
        "TV box or remote" to 2,
        "Home phone" to 1,
        "Cancel service" to 1,
        "Install appointment" to 1,
        "Wrong company" to 1,
        "Fire TV app" to 1,
        "Other" to 1,
    )

    /**
     * Each reason's usual count equals its own calls except Internet down, which reports 9 calls
     * against a usual 3.0 and spike true; Moving gives calls 3, usual 3.0, spike false. Usual is a
     * Double, so it always prints with a decimal point.
     */
    private fun reasonJson(list: List<Pair<String, Int>>): String = list.joinToString(",", "[", "]") { (n, c) ->
        // Internet down is the one reason running above its usual count.
        val usual = if (n == "Internet down") 3.0 else c.toDouble()
        """{"name":"$n","calls":$c,"usual":$usual,"spike":${n == "Internet down"}}"""
    }

    /**
     * A getter, so the first six of the fourteen reasons are re-serialised on every access rather
     * than cached.
     */
    private val reasonsTop get() = reasonJson(reasonList.take(6))

    /** "Who is calling, and how often" rows for the Issues panel. */
    private fun callersJson(n: Int) = callerList.take(n).joinToString(",", "[", "]") { (t, reasons) ->
        val (number, name, c) = t
        """{"number":"$number","name":"$name","calls":${c[0]},"reached":${c[1]},"missed":${c[2]},"last":${at(40)},"reasons":$reasons}"""
    }

    /**
     * Builds the Issues drill-down; without a reason parameter the reply holds only range, sorted
     * and the full reason list.
     */
    private fun issues(url: String): String {
        // The value must start with a lowercase letter or digit, so range=Week matches nothing and
        // the reply says today.
        val range = Regex("""range=([a-z0-9]+)""").find(url)?.groupValues?.get(1) ?: "today"
        // Takes everything up to the next ampersand, so reason=Internet+down&x=1 yields
        // Internet+down before decoding.
        val reason = Regex("""reason=([^&]+)""").find(url)?.groupValues?.get(1)?.let {
            // Form decoding turns the plus into a space, giving Internet down.
            URLDecoder.decode(it, "UTF-8")
        }
        // The same three sample calls come back whichever reason is asked for; the leading comma
        // lets this fragment append straight after the reasons array.
        val calls = if (reason == null) "" else ""","reason":"$reason","calls":[
            {"uniqueid":"1760960001.5","time":${at(18)},"caller":"9055550148","agent":"Shannon","category":"Support","summary":"Internet dropped this morning; modem down arrow flashing. Told it is a line issue in the area, usually back within 4 hours.","resolution":3},
            {"uniqueid":"1760959001.2","time":${at(29)},"caller":"2895550102","agent":"Cory","category":"Support","summary":"No internet since 9. Rebooted modem and router, no change. Ticket opened with the line team.","resolution":2},
            {"uniqueid":"1760958001.9","time":${at(55)},"caller":"","agent":"","category":"Support","summary":"Wi-Fi gone after a power cut. Router light orange; a restart fixed it.","resolution":5}]"""
        // Uses the full fourteen-entry reason list, while the dashboard shows only the top six.
        return "{\"range\":\"$range\",\"sorted\":41,\"reasons\":${reasonJson(reasonList)}$calls}"
    }

    /** Who is calling, and how often, for the callers list. */
    private val callerList: List<Pair<Triple<String, String, List<Int>>, String>> = listOf(
        // number, name, [calls, reached, missed], reasons json
        Triple("4165550182", "", listOf(14, 9, 5)) to """[{"name":"Internet down","calls":6},{"name":"Bill or payment question","calls":3}]""",
        Triple("9055550147", "M Haddad", listOf(9, 8, 1)) to """[{"name":"TV channels not working","calls":5}]""",
        Triple("6475550133", "", listOf(7, 4, 3)) to """[{"name":"Card update or failed payment","calls":4}]""",
        Triple("2895550119", "", listOf(6, 6, 0)) to """[{"name":"Slow or weak Wi-Fi","calls":3}]""",
        Triple("4165550161", "J Bell", listOf(5, 5, 0)) to """[{"name":"Moving","calls":2},{"name":"Install appointment","calls":2}]""",
        Triple("9055550174", "", listOf(5, 3, 2)) to "[]",
        Triple("4375550108", "", listOf(4, 3, 1)) to """[{"name":"Plan or channel change","calls":2}]""",
        Triple("6475550155", "S Ortiz", listOf(4, 4, 0)) to """[{"name":"Fire TV app","calls":2}]""",
        Triple("9055550126", "", listOf(4, 2, 2)) to """[{"name":"Cancel service","calls":2}]""",
        Triple("4165550193", "", listOf(3, 3, 0)) to "[]",
    )

    /**
     * Same pattern as issues, but the default range here is week.
     */
    private fun callers(url: String): String {
        // Same lowercase-or-digit rule as in issues, so an unmatched value falls back to week.
        val range = Regex("""range=([a-z0-9]+)""").find(url)?.groupValues?.get(1) ?: "week"
        // Only digits are captured, so a number with a leading plus or dashes matches nothing and
        // the calls list is left out.
        val number = Regex("""number=([0-9]+)""").find(url)?.groupValues?.get(1)
        // The four calls are identical for any number; the two unanswered ones carry empty agent,
        // reason and summary.
        val calls = if (number == null) "" else ""","number":"$number","calls":[
            {"time":${at(40)},"reached":true,"state":"answered","agent":"Shannon","reason":"Internet down","summary":"Internet down again since this morning. Third call this week; line team ticket still open. Asked for a supervisor callback."},
            {"time":${at(52)},"reached":false,"state":"queue","agent":"","reason":"","summary":""},
            {"time":${at(1460)},"reached":true,"state":"answered","agent":"Cory","reason":"Bill or payment question","summary":"Asked why the bill went up. Explained the promo ended; wants a call from billing."},
            {"time":${at(1700)},"reached":false,"state":"menu","agent":"","reason":"","summary":""}]"""
        // callersJson(10) covers all ten entries of callerList.
        return "{\"range\":\"$range\",\"callers\":${callersJson(10)}$calls}"
    }

    /** Fixed "now", taken when the board is created. */
    private val createdAt = ZonedDateTime.now()

    /** A quoted timestamp [minutesAgo] minutes before [createdAt], as portal JSON. */
    private fun at(minutesAgo: Long): String = "\"" + createdAt.minusMinutes(minutesAgo).withNano(0).toOffsetDateTime() + "\""

    /** Twenty-four hour slots: zero before 07:00 and after the current hour, a plausible daily
     *  shape in between. */
    private val hours: List<Int> = List(24) { h ->
        if (h < 7 || h > createdAt.hour) 0 else listOf(6, 9, 4, 7, 10, 8, 9, 11, 7, 6, 5, 3)[(h - 7) % 12]
    }

    /**
     * Timeout and token are ignored; nothing here blocks or reaches the network.
     */
    override fun request(method: String, url: String, body: String?, token: String?, timeoutMs: Int): String {
        // Checked first, so any POST is acknowledged whatever its url.
        if (method == "POST") return """{"ok":true}"""
        if (url.contains("/api/softphone/issues")) return issues(url)
        if (url.contains("/api/softphone/callers")) return callers(url)
        // Unlike the contains checks above, the dashboard url must end with the path, so a
        // dashboard url with a query string gets a 404.
        if (!url.endsWith("/api/softphone/dashboard")) throw ChatHttpError(404, "")
        // Counted only for dashboard reads that pass the path check, after the POST, issues and
        // callers returns.
        reads.incrementAndGet()
        val fiber = url.contains("fiberlinx")
        // Reads the volatile flag once so stats, queued, missed and parked agree within one reply;
        // the other tenant ignores it.
        val quiet = fiber && this.quiet
        // today_calls is the sum of the hourly slots, so it matches the chart; created at 09:xx,
        // slots 7 to 9 give 6+9+4 = 19.
        val stats = if (quiet) """{"waiting":0,"longest_wait":0,"online":6,"total_extensions":8,"on_calls":4,"missed":0,"today_calls":${hours.sum()},"parked":0}"""
            else if (fiber) """{"waiting":2,"longest_wait":102,"online":6,"total_extensions":8,"on_calls":4,"missed":3,"today_calls":${hours.sum()},"parked":1}"""
            else """{"waiting":0,"longest_wait":0,"on_calls":1}"""
        // Empty for the other tenant and for a quiet board.
        val queued = if (fiber && !quiet) """[{"caller":"9055550142","caller_name":"Joleen","queue":"Installs","position":1,"wait":102,
              "customers":[{"id":41,"name":"Acme Homes","url":"https://crm.example/customers/41"}]},
            {"caller":"2895550187","caller_name":"","queue":"Sales","position":2,"wait":38}]"""
            else "[]"
        // Quiet does not affect active calls; the fiberlinx board always lists four.
        val active = if (fiber) """[{"sip":"214","name":"Cory","other":"(905) 555-0199","direction":"Inbound (QDIR)","duration":252,
              "customers":[{"id":7,"name":"Harbour Dental","url":"https://crm.example/customers/7"},{"id":8,"name":"Pat Lee","url":null}]},
            {"sip":"215","name":"Shannon","other":"Pat Lee","direction":"Inbound","duration":125},
            {"sip":"216","name":"Mohammad","other":"(416) 555-0123","direction":"Outbound","duration":41},
            {"sip":"200","name":"Sandro","other":"Cory (214)","direction":"Outbound","duration":12}]"""
                else """[{"sip":"154","name":"Joleen","other":"(416) 555-0144","direction":"Inbound","duration":65}]"""
        // The other tenant omits the missed key entirely, while a quiet fiberlinx board sends an
        // empty array.
        val missed = when {
            quiet -> ",\"missed\":[]"
            fiber -> ""","missed":[{"uniqueid":"1760960001.5","caller":"6475550111","caller_name":"","time":${at(9)},"wait":52},
            {"uniqueid":"1760958001.2","caller":"9055550177","caller_name":"Jordan Smith","time":${at(38)},"wait":90,
              "customers":[{"id":12,"name":"Smith Renovations","url":"https://crm.example/customers/12"}]},
            {"uniqueid":"1760954001.9","caller":"2895550155","caller_name":"","time":${at(105)},"wait":20}]"""
            else -> ""
        }
        // Each hour's arrivals split across three queues; Installs takes the remainder.
        val series = listOf("Sales" to "#3498db", "Support" to "#27ae60", "Installs" to "#e67e22")
        // The remainder rule keeps each hour's three parts summing to its total: 7 splits 3, 2, 2
        // and 6 splits 3, 2, 1.
        val split = series.mapIndexed { i, (q, color) ->
            val per = hours.map { n -> when (i) { 0 -> n / 2; 1 -> n / 3; else -> n - n / 2 - n / 3 } }
            """{"name":"$q","total":${per.sum()},"color":"$color","data":[${per.joinToString(",")}]}"""
        }
        // Labels 00:00 through 23:00, one per slot in hours.
        val hourCats = (0..23).joinToString(",") { "\"" + it.toString().padStart(2, '0') + ":00\"" }
        // The chart block is sent only for fiberlinx.
        val today = if (fiber) ",\"today\":{\"labels\":[$hourCats],\"data\":[${hours.joinToString(",")}]," +
            "\"queues\":[${split.joinToString(",")}]}" else ""
        // Both tenants get an extension list, each with at least one unregistered entry.
        val extensions = if (fiber) ""","extensions":[{"number":"200","name":"Sandro","registered":true,"status":"Registered"},
            {"number":"201","name":"Front desk","registered":true,"status":"Registered"},
            {"number":"214","name":"Cory","registered":true,"status":"Registered"},
            {"number":"215","name":"Shannon","registered":true,"status":"Registered"},
            {"number":"216","name":"Mohammad","registered":true,"status":"Registered"},
            {"number":"220","name":"Warehouse","registered":false,"status":"Offline"},
            {"number":"221","name":"Boardroom","registered":false,"status":"Unreachable"},
            {"number":"230","name":"Lobby phone","registered":true,"status":"Registered"}]"""
        else ""","extensions":[{"number":"154","name":"Joleen","registered":true,"status":"Registered"},
            {"number":"155","name":"Support desk","registered":true,"status":"Registered"},
            {"number":"156","name":"","registered":false,"status":"Offline"}]"""
        // One parked caller normally, an empty array when quiet, and no key for the other tenant.
        val parked = if (fiber && !quiet) ""","parked":[{"slot":"701","caller":"4165550168","caller_name":"Dana Wu","parked_by":"Shannon","duration":48}]"""
        else if (fiber) ",\"parked\":[]" else ""
        // sorted and more are fixed, and the rows are the first five callers.
        val issues = if (fiber) ""","issues":{"sorted":36,"more":8,"reasons":$reasonsTop},"callers":${callersJson(5)}"""
        else ""
        // Anything that is not a fiberlinx url is reported as NexFibre, id 2.
        val name = if (fiber) "Fiberlinx" else "NexFibre"
        val id = if (fiber) 1 else 2
        // updated_at uses the live clock, so it moves on every read while the other timestamps
        // stay anchored to createdAt; each optional fragment carries its own leading comma, so
        // omitted ones leave valid JSON.
        return """{"board":true,"company":{"id":$id,"name":"$name"},"updated_at":"${OffsetDateTime.now().withNano(0)}","blocks":{"stats":$stats,"queued":$queued,"active":$active$missed$today$extensions$parked$issues}}"""
    }
}
