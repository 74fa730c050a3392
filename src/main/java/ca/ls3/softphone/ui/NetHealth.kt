package ca.ls3.softphone.ui

/** Which settings that net alerts depend on are off or restricted. */
data class NetHealth(
    val notificationsOff: Boolean = false,
    val exactAlarmsOff: Boolean = false,
    val fullScreenOff: Boolean = false,
    val batteryRestricted: Boolean = false,
) {
    /**
     * True only when no flag is set, which is exactly when firstProblem is null.
     */
    val allWell: Boolean
        get() = !notificationsOff && !exactAlarmsOff && !fullScreenOff && !batteryRestricted

    /** The first thing worth fixing, in plain English, or null when all is well. */
    val firstProblem: String?
        get() = when {
            // Order matters: with several flags set, only the earliest message is shown.
            notificationsOff -> "Notifications are switched off for this app, so it cannot wake you."
            exactAlarmsOff -> "Android is not letting this app set exact alarms, so checks will drift."
            fullScreenOff -> "Allow full-screen alerts and a critical alarm will light the screen."
            batteryRestricted -> "Battery optimisation can stop the checks. Allow this app to run unrestricted."
            else -> null
        }
}
