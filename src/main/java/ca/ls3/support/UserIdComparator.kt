/*
 * Orders user ids by plain string comparison of their full form.
 */
package ca.ls3.support

import de.connect2x.trixnity.core.model.UserId

class UserIdComparator : Comparator<UserId> {
    override fun compare(a: UserId, b: UserId): Int = compareValues(a.full, b.full)
}
