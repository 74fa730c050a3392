package ca.ls3.support

/** Channel choices (id to name) and people. */
class FileChoices(
    val channels: List<Pair<Int, String>>,
    val people: List<GroupPerson>,
)
