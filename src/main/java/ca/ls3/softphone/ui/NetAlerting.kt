/*
 * Declares the alert operations: a health snapshot, a fix action, an alarm flag, and tone
 * selection with preview.
 */
package ca.ls3.softphone.ui

/** The net-alerting capabilities. */
interface NetAlerting {
    fun health(): NetHealth
    fun fix()
    var alarmOnCritical: Boolean
    fun tones(): List<NetTone>
    var toneKey: String
    fun previewTone(key: String)
}
