/*
 * Retries a key backup once a minute until it succeeds, gets stuck or the active client changes;
 * success records user and device so later calls return at once.
 */
package ca.ls3.support

import de.connect2x.trixnity.client.MatrixClient
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

internal suspend fun AppState.ensureKeyBackup(c: MatrixClient) {
    val mark = "${c.userId} ${c.deviceId}"
    if (Platform.readText("keybackup.txt")?.trim() == mark) return
    var tries = 0
    while (client === c) {
        // Failures other than cancellation count as Later and are retried.
        when (try { keyBackupOnce(c) } catch (e: CancellationException) { throw e } catch (_: Exception) { AppState.Backup.Later }) {
            AppState.Backup.Done -> {
                Platform.writeText("keybackup.txt", mark)
                return
            }
            AppState.Backup.Stuck -> return
            AppState.Backup.Later -> {
                if (++tries >= 60) {
                    backupStuck(c, "no backup after an hour of tries")
                    return
                }
                delay(60_000)
            }
        }
    }
}
