package ca.ls3.support

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

class CalendarState(private val app: AppState) {
    private var forUser = ""
    private var reminderJob: Job? = null
    private var lastReminderLoad = 0L
    private var reminderLoadedFor = ""
    private var reminderNextTry = 0L
    private val pending = HashMap<String, AlarmAnswer>()
    private val since = HashMap<String, Long>()
    private var lastRing = 0L
    private var lastPull = 0L
    private var lastPush = 0L
    private var test: CalEvent? = null

    private fun saveAnswers() {
        val all = answersMap()
        all.entries.removeAll { it.value.expired(Platform.now()) }
        // Expired answers are dropped, and keys starting with "0@" are never written to the file.
        Platform.writeText("cal-alarms.txt", answersText(all.filterKeys { !it.startsWith("0@") }))
    }

    fun startReminders(scope: CoroutineScope) {
        if (reminderJob?.isActive == true) return
        reminderJob = scope.launch {
            while (true) {
                try {
                    remindersTick()
                } catch (e: CancellationException) {
                    // ensureActive rethrows only when this loop itself is cancelled; a
                    // cancellation raised inside a tick is treated like any other failed tick.
                    currentCoroutineContext().ensureActive()
                } catch (e: Exception) {
                    // a failed tick is simply retried on the next one
                }
                delay(1000L)
            }
        }
    }

    private fun mayRun(): Boolean =
        remindersMayRun(remindersOn, app.phase == Phase.SignedIn, app.userId, forUser)

    private suspend fun remindersTick() {
        if (!remindersOn || app.phase != Phase.SignedIn) {
            clearAlarms()
            clearSync()
            return
        }
        if (reminderLoadDue(app.userId, reminderLoadedFor, Platform.now() - lastReminderLoad) &&
            Platform.now() >= reminderNextTry
        ) {
            reloadForReminders()
            if (error == null) pullAnswers()
        }
        if (!mayRun()) {
            clearAlarms()
            return
        }
        val open = alarms.map(::reminderKey).toSet()
        val hasLive = alarms.any { it.id > 0 }
        // a due event that has no open alarm yet asks for a fresh load
        var missing = due().any { !open.contains(reminderKey(it)) && it.id > 0 }
        if (missing) {
            reloadForReminders()
            // The reload suspends, so the run conditions are checked again before using its
            // result.
            if (!mayRun()) {
                clearAlarms()
                return
            }
            missing = due().any { !open.contains(reminderKey(it)) && it.id > 0 }
        }
        val now = Platform.now()
        if (alarmPullDue(now - lastPull, Platform.appShown(), hasLive, missing, hasLive && ringComing(now))) {
            pullAnswers()
        } else if (pending.isNotEmpty() && now - lastPush >= 3000L) {
            lastPush = now
            // Iterates over a copy of the keys, so pending may change during the pushes.
            for (k in pending.keys.toList()) {
                push(k)
            }
        }
        // Re-checked because the pull or push above suspends, and sign-in state or user may change
        // meanwhile.
        if (!mayRun()) {
            clearAlarms()
            return
        }
        alarmPass()
    }

    private fun ringComing(now: Long): Boolean {
        if (alarms.isNotEmpty() && alarmSound) {
            // The level grows with the age of the oldest open alarm; with no start times that age
            // is 0.
            if (ringDue(now - lastRing, alarmLevel(now - (since.values.minOrNull() ?: now)))) {
                return true
            }
        }
        return false
    }

    private fun clearSync() {
        if (syncWarnings.isEmpty()) return
        for (c in syncWarnings) {
            // runCatching lets one failed clear not stop the rest.
            runCatching { Platform.clearReminder(syncKey(c)) }
        }
        syncWarnings = emptyList()
        relinkAsk = null
    }

    private fun clearAlarms() {
        if (alarms.isNotEmpty()) alarms = emptyList()
        since.clear()
    }

    private fun due(): List<CalEvent> =
        dueAlarms(events + listOfNotNull(test), Platform.now(), alarmLead, answersMap()) {
            since[it] ?: Platform.now()
        }
}
