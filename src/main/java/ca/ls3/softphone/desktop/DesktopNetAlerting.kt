package ca.ls3.softphone.desktop

import ca.ls3.softphone.core.JvmNetPortalStore
import ca.ls3.softphone.core.Ringtones
import ca.ls3.softphone.ui.NetAlerting
import ca.ls3.softphone.ui.NetHealth
import ca.ls3.softphone.ui.NetTone

/**
 * Desktop [NetAlerting]. It does **no** network work of its own: [health] reports a default
 * [NetHealth] and [fix] is a deliberate no-op.
 *
 * [alarmOnCritical]/[toneKey] persist straight on the [JvmNetPortalStore]. Ringing and silencing
 * the alarm go through [ring]/[silence].
 */
class DesktopNetAlerting(private val store: JvmNetPortalStore) : NetAlerting {

    private companion object {
        /** The tone used when no alarm tone has been chosen yet. */
        const val DEFAULT_ALARM_TONE = "ascent"
    }

    /**
     * Idempotency latch: true while the alarm is sounding, so repeated [ring] calls don't restart
     * playback.
     */
    @Volatile private var sounding = false

    override fun health(): NetHealth = NetHealth()

    /** Deliberate no-op. */
    override fun fix() = Unit

    override var alarmOnCritical: Boolean
        get() = store.alarmOnCritical
        set(v) {
            store.alarmOnCritical = v
            if (!v) silence()  // turning it off while it's sounding stops the alarm too
        }

    override fun tones(): List<NetTone> =
        Ringtones.builtIn.map { NetTone(it.id, it.label, it.description) }

    override var toneKey: String
        get() = store.alarmToneId.ifEmpty { DEFAULT_ALARM_TONE }
        set(v) {
            // Stored as given. An empty value reads back as DEFAULT_ALARM_TONE.
            store.alarmToneId = v
        }

    /**
     * Live preview: restart on the chosen tone if the alarm is sounding, else play a
     * [Ringer.preview] of it.
     */
    override fun previewTone(key: String) {
        // Ringer.start swaps the playing tone and leaves the latch set. The stored toneKey is
        // unchanged, so the next ring still uses the saved tone.
        if (sounding) Ringer.start(Ringtones.uriFor(key)) else Ringer.preview(Ringtones.uriFor(key))
    }

    /**
     * Start the alarm on [toneKey], unless alarming is off, it is already sounding, or a call is
     * incoming.
     */
    fun ring(callIncoming: Boolean) {
        // An incoming call owns Ringer, so the alarm must not replace its ringtone.
        if (!alarmOnCritical || sounding || callIncoming) return
        sounding = true
        Ringer.start(Ringtones.uriFor(toneKey))
    }

    /**
     * Stop the alarm - but only if it was started here.
     */
    fun silence() {
        if (!sounding) return
        sounding = false
        Ringer.stop()
    }

    /**
     * Forget that the alarm is sounding without stopping [Ringer], so a call's ringtone playing
     * through it is left alone ([silence] would route through [Ringer.stop]).
     */
    fun yieldToCall() {
        // From here silence is a no-op, so it cannot stop the call's ringtone, and a later ring
        // may start the alarm again.
        sounding = false
    }
}
