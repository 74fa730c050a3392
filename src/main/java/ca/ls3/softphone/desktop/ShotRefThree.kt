package ca.ls3.softphone.desktop

import ca.ls3.softphone.ui.AppState
import java.io.File

/**
 * Forwards each call to shot, with the state and output file fixed at construction.
 */
internal class ShotRefThree(private val state: AppState, private val out: File) : (String, Int, Int, Int, Pair<Float, Float>?, AppState, Press, Long) -> Unit {
    override fun invoke(name: String, w: Int, h: Int, scale: Int, seedPos: Pair<Float, Float>?, seedState: AppState, press: Press, dur: Long) =
        shot(state, out, name, w, h, scale, seedPos, seedState, press, dur)
}
