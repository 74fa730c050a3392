package ca.ls3.softphone.desktop

import ca.ls3.softphone.ui.AppState
import java.io.File

/**
 * Forwards each call to shot, with the state and output file fixed at construction.
 */
internal class BoundShot(private val state: AppState, private val out: File) : (String, Int, Int, Int, Pair<Float, Float>?, AppState, Press, Long) -> Unit {
    override fun invoke(name: String, w: Int, h: Int, frames: Int, tap: Pair<Float, Float>?, app: AppState, press: Press, settle: Long) =
        shot(state, out, name, w, h, frames, tap, app, press, settle)
}
