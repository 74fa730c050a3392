package ca.ls3.softphone.ui

import ca.ls3.softphone.core.TaskClient
import ca.ls3.softphone.core.TaskPerson

/** The people known to [reader]'s account. */
private fun taskStateLoadPeopleFound(
    reader: TaskClient,
): List<TaskPerson> = reader.people()
