package ca.ls3.support

/** Orders map entries by the `Long` in the second slot of their value, largest first. */
class MentionChatsComparator<T> :
    Comparator<Map.Entry<*, Pair<*, Long>>> {
    /**
     * Arguments are swapped (b before a) for descending order; equal values compare as 0.
     */
    override fun compare(
        a: Map.Entry<*, Pair<*, Long>>,
        b: Map.Entry<*, Pair<*, Long>>,
    ): Int = compareValues(b.value.second, a.value.second)
}
