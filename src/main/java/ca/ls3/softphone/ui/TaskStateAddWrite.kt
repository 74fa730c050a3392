package ca.ls3.softphone.ui

import ca.ls3.softphone.core.ListRef
import ca.ls3.softphone.core.TaskClient

/** Writes the new task on [writer]; without a [list] no list id is sent. */
internal fun taskStateAddWrite(
    writer: TaskClient,
    title: String,
    notes: String?,
    dueOn: String?,
    list: ListRef.List?,
) = writer.add(title, notes, dueOn, list?.id)
