package ca.ls3.support

import androidx.compose.runtime.snapshots.SnapshotStateMap

/**
 * `{ chosen[ch.roomId] = it }` or `{ for (k in keys) chosen[k] = it }`. [sub] chooses which [invoke] body to run.
 */
internal class SetChosen(
    private val sub: Boolean,
    private val chosen: SnapshotStateMap<String, Boolean>,
    private val ch: Channel,
    private val keys: List<String>,
) : (Boolean) -> Unit {
    override fun invoke(v: Boolean) {
        // When sub is false, every listed key gets v and ch is ignored; an empty keys list writes
        // nothing.
        if (sub) chosen[ch.roomId.full] = v else for (it in keys) chosen[it] = v
    }
}
