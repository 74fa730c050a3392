package ca.ls3.softphone.ui

import ca.ls3.softphone.core.TaskClient
import ca.ls3.softphone.core.TaskList

/** Reads [client]'s own task list, keeping any failure in the result. */
internal fun taskStateRefreshOwn(
    client: TaskClient,
): kotlin.Result<TaskList> =
    runCatching { client.mine() }
