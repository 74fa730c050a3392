package ca.ls3.softphone.ui

import ca.ls3.softphone.core.NamedList
import ca.ls3.softphone.core.TaskClient

/** Creates a list named [name] on [writer]. */
private fun taskStateCreateListMade(
    writer: TaskClient,
    name: String,
): NamedList? = writer.createList(name)
