package ca.ls3.softphone.ui

import ca.ls3.softphone.core.ListsAnswer
import ca.ls3.softphone.core.TaskClient

/** Reads [client]'s lists, keeping any failure in the result. */
internal fun taskStateRefreshNamed(
    client: TaskClient,
): kotlin.Result<ListsAnswer> =
    runCatching { client.lists() }
