/*
 * Click handler that toggles chId in the company's set in the shared map. It removes chId when
 * chOn is true and adds it otherwise. A missing entry counts as an empty set.
 */
package ca.ls3.support

import androidx.compose.runtime.snapshots.SnapshotStateMap

internal class PeoplePaneToggleWhere(
    private val where: SnapshotStateMap<Int, Set<Int>>,
    private val co: AppState.ManagedCompany,
    private val chOn: Boolean,
    private val chId: Int,
) : () -> Unit {
    override fun invoke() {
        val prev = where[co.id] ?: emptySet()
        where[co.id] = if (chOn) prev - chId else prev + chId
    }
}
