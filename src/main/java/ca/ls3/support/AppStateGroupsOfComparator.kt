/*
 * Orders channels alphabetically by name, ignoring letter case by lowercasing both names.
 */
package ca.ls3.support

import java.util.Comparator

private class AppStateGroupsOfComparator : Comparator<Channel> {
        override fun compare(a: Channel, b: Channel): Int =
            compareValues(a.name.lowercase(), b.name.lowercase())
    }
