/*
 * Exposes a plain update check as a suspend function returning its result unchanged.
 */
package ca.ls3.support

internal class AppStateCheckForUpdate(private val check: () -> AvailableUpdate?) :
    suspend () -> AvailableUpdate? {
    override suspend operator fun invoke(): AvailableUpdate? = check()
}
