package ca.ls3.softphone.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/** Someone a task can belong to or be given to; [open] counts their open tasks. */
@Serializable
data class TaskPerson(val id: Int, val name: String, val open: Int? = null, val email: String = "") {
    // Name and email, lowercased with all whitespace removed, for the give dialog's search.
    val match: String get() = (name + email).lowercase().filterNot(Char::isWhitespace)
}

/** One task as the PBX sends it. [given] is set on tasks the caller gave to someone else. */
@Serializable
data class PhoneTask(
    val id: Int,
    val title: String,
    val rank: Int = 0,
    @SerialName("list_id") val listId: Int? = null,
    @SerialName("list_name") val listName: String? = null,
    @SerialName("due_on") val dueOn: String? = null,
    val notes: String? = null,
    val why: String? = null,
    @SerialName("pinned_on") val pinnedOn: String? = null,
    @SerialName("pin_order") val pinOrder: Int? = null,
    @SerialName("given_by") val givenBy: String? = null,
    val person: TaskPerson? = null,
    val mine: Boolean = true,
    @SerialName("given_by_me") val given: Boolean = false,
    @Transient val givenTo: TaskPerson? = null,
)

/** The answer of a task read: own tasks, or every open task of one list. No `api` means 1. */
@Serializable
data class TaskList(
    val api: Int = 1,
    val today: String? = null,
    @SerialName("objective_label") val objectiveLabel: String? = null,
    val tasks: List<PhoneTask> = emptyList(),
)

@Serializable
data class PbxCompany(val id: Int, val name: String = "")

/** One of a company's task lists with its count of open tasks. */
@Serializable
data class NamedList(val id: Int, val name: String, val open: Int = 0)

/** The lists read: the company, its lists, and the caller's own and given-to-me counts. */
@Serializable
data class ListsAnswer(
    val api: Int = 1,
    val today: String? = null,
    val company: PbxCompany? = null,
    val lists: List<NamedList> = emptyList(),
    val mine: Int = 0,
    val given: Int = 0,
)

@Serializable
private class PeopleAnswer(val people: List<TaskPerson> = emptyList())

/** Tasks on one line's PBX. Blocking calls; failures throw [ChatHttpError]. */
class TaskClient(transport: ChatTransport, baseUrl: String, credential: String) {
    private val api = PbxApi(transport, baseUrl, credential)

    fun mine(): TaskList = api.read("tasks")
    fun list(id: Int): TaskList = api.read("tasks?list=$id")
    fun lists(): ListsAnswer = api.read("lists")
    fun people(): List<TaskPerson> = api.read<PeopleAnswer>("people").people

    fun add(title: String, notes: String?, dueOn: String?, listId: Int?) {
        api.post("tasks", fields(title, notes, dueOn, listId))
    }

    // The new list, or null when the server answers without one.
    fun createList(name: String): NamedList? {
        val o = pbxJson.parseToJsonElement(api.post("lists", buildJsonObject { put("name", name) })).jsonObject
        return if ("id" in o) pbxJson.decodeFromJsonElement<NamedList>(o) else null
    }

    fun edit(id: Int, title: String, notes: String?, dueOn: String?, listId: Int?) {
        api.post("tasks/$id", fields(title, notes, dueOn, listId))
    }

    fun done(id: Int, done: Boolean = true) { api.post("tasks/$id/done", buildJsonObject { put("done", done) }) }
    fun pin(id: Int, on: Boolean) { api.post("tasks/$id/pin", buildJsonObject { put("pin", on) }) }
    fun snooze(id: Int, until: String) { api.post("tasks/$id/snooze", buildJsonObject { put("until", until) }) }
    fun give(id: Int, personId: Int) { api.post("tasks/$id/give", buildJsonObject { put("person_id", personId) }) }
    fun delete(id: Int) { api.post("tasks/$id/delete") }

    private fun fields(title: String, notes: String?, dueOn: String?, listId: Int?): JsonObject = buildJsonObject {
        put("title", title); put("notes", notes); put("due_on", dueOn); put("list_id", listId)
    }
}
