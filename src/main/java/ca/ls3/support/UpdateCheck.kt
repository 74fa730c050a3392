/*
 * Converts between this package's update types and the host app's, passing check and download
 * straight through.
 */
package ca.ls3.support

import ca.ls3.softphone.core.UpdateCheck as AppUpdates

/** The support app's update hooks, served by the host app's update check. */
object UpdateCheck {
    fun check(): AvailableUpdate? = AppUpdates.check()?.let { u ->
        AvailableUpdate(ReleaseInfo(u.info.version, u.info.file, u.info.md5, u.info.bytes, u.info.releaseNotes), u.url)
    }

    /**
     * The host's ReleaseInfo takes the notes second, unlike the order in which check reads them.
     */
    fun download(u: AvailableUpdate, dir: String, onProgress: (Float) -> Unit): String? = AppUpdates.download(
        ca.ls3.softphone.core.AvailableUpdate(
            ca.ls3.softphone.core.ReleaseInfo(u.info.version, u.info.notes, u.info.file, u.info.md5, u.info.bytes), u.url,
        ),
        dir, onProgress,
    )
}
