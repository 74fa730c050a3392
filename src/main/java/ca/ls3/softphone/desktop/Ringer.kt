/*
 * Streams a ringtone to a javax.sound output line as 44.1 kHz mono 16-bit PCM, either looping with
 * silence between repeats or once as a preview. load decodes the tone into a byte array,
 * converting its format when needed, and play or preview pushes that array to the line in 50 ms
 * slices. The volatile ringing flag is shared by callers and worker threads. start and stop flip
 * it under the object's lock, and every write loop checks it between slices, so a stop takes
 * effect within about one slice. A running preview also ends when ringing begins.
 */
package ca.ls3.softphone.desktop

import ca.ls3.softphone.core.Ringtones
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.SourceDataLine
import kotlin.math.min

/**
 * Plays the looping inbound-call ringtone until [stop] is called. Uses `javax.sound` to
 * stream PCM directly to an audio output line.
 */
internal object Ringer {
    @Volatile private var ringing = false

    @Volatile
    private var thread: Thread? = null

    /** The tone ringing now, null when quiet. */
    @Volatile
    var playingUri: String? = null
        private set

    @Synchronized
    fun start(ringtoneUri: String? = null) {
        // Starting the tone that is already ringing does nothing, while a different tone replaces
        // the running worker.
        if (ringing && playingUri == ringtoneUri) return
        // stop clears ringing and waits up to 300 ms for the old worker to leave its loop before
        // the new worker starts.
        if (ringing) stop()
        ringing = true
        playingUri = ringtoneUri
        thread =
            Thread(
                    {
                        // Any failure inside play is swallowed, so the worker thread simply ends.
                        runCatching { play(ringtoneUri) }
                    }, "ringer")
                .apply {
                    // As a daemon thread, the worker does not keep the JVM alive.
                    isDaemon = true
                    start()
                }
    }

    @Synchronized
    fun stop() {
        val worker = thread
        ringing = false
        thread = null
        playingUri = null
        // Joining the current thread would only wait out the full timeout, so the join is skipped
        // when stop runs on the worker itself.
        if (worker != null && worker !== Thread.currentThread()) {
            runCatching { worker.join(300) }
        }
    }

    /** One-shot audition: plays the tone once (no repeat) asynchronously. */
    @Synchronized
    fun preview(ringtoneUri: String?) {
        // Don't stomp a live ring.
        if (ringing) return
        Thread({
            runCatching {
                val pcm = load(ringtoneUri) ?: return@runCatching
                val line = AudioSystem.getSourceDataLine(LINE_FORMAT)
                line.open(LINE_FORMAT, 16_384)
                line.start()
                try {
                    // 44100 × 0.05 gives 2205 frames, and at 2 bytes per frame that is 4410 bytes
                    // per slice.
                    val chunk = (LINE_FORMAT.sampleRate * 0.05).toInt() * 2
                    var offset = 0
                    while (offset < pcm.size && !ringing) {
                        val len = min(chunk, pcm.size - offset)
                        line.write(pcm, offset, len)
                        offset += len
                    }
                    // drain lets the last queued audio finish playing before the line is closed.
                    line.drain()
                } finally {
                    runCatching {
                        line.stop()
                        line.close()
                    }
                }
            }
        }, "ringtone-preview").apply { isDaemon = true }.start()
    }

    private fun play(ringtoneUri: String?) {
        val pcm = load(ringtoneUri) ?: return
        // With the default 1.5 s gap, silence is 44100 × 1.5 × 2 = 132300 bytes.
        val gap = Ringtones.toneFor(ringtoneUri)?.gapSeconds ?: 1.5
        val silence = ByteArray((LINE_FORMAT.sampleRate * gap).toInt() * 2)
        val line = AudioSystem.getSourceDataLine(LINE_FORMAT)
        line.open(LINE_FORMAT, 16_384)
        line.start()
        try {
            while (ringing) {
                if (!write(line, pcm)) break
                if (!write(line, silence)) break
            }
            // flush discards audio still queued, so a stop is heard at once rather than after the
            // buffer empties.
            line.flush()
        } finally {
            runCatching {
                line.stop()
                line.close()
            }
        }
    }

    /**
     * Decode a ringtone — a bundled tone or a user-imported file — to raw 44.1 kHz mono
     * 16-bit PCM, or null if it can't be loaded.
     */
    private fun load(ringtoneUri: String?): ByteArray? =
        runCatching {
                // A non-null builtInId selects a bundled resource, and any other value is treated
                // as a file path. A null URI that isn't built in fails at the non-null assertion,
                // so load logs the error and returns null.
                val builtIn = Ringtones.builtInId(ringtoneUri)
                val sourceStream =
                    if (builtIn != null) {
                        val resource =
                            Ringer::class.java.getResourceAsStream("/ringtones/$builtIn.wav")
                                ?: return@runCatching null
                        // AudioSystem.getAudioInputStream needs a stream that supports mark/reset,
                        // which is why a plain resource stream is wrapped in a buffered one.
                        AudioSystem.getAudioInputStream(
                            if (resource is BufferedInputStream) resource
                            else BufferedInputStream(resource, 8192))
                    } else {
                        val file = File(ringtoneUri!!)
                        if (!file.isFile) return@runCatching null
                        AudioSystem.getAudioInputStream(file)
                    }
                sourceStream.use { src ->
                    val pcm =
                        if (src.format.matches(LINE_FORMAT)) src
                        else AudioSystem.getAudioInputStream(LINE_FORMAT, src)
                    // The whole decoded tone is held in memory so the ring loop can replay it
                    // without decoding again.
                    val out = ByteArrayOutputStream()
                    val buf = ByteArray(8192)
                    while (true) {
                        val read = pcm.read(buf)
                        if (read < 0) break
                        out.write(buf, 0, read)
                    }
                    out.toByteArray()
                }
            }
            .onFailure { System.err.println("[ringer] could not load $ringtoneUri: ${it.message}") }
            .getOrNull()

    /** Write [data] in 50 ms chunks, returning false if the ringer was stopped mid-write. */
    private fun write(line: SourceDataLine, data: ByteArray): Boolean {
        val chunk = (LINE_FORMAT.sampleRate * 0.05).toInt() * 2
        var offset = 0
        while (offset < data.size) {
            if (!ringing) return false
            val len = min(chunk, data.size - offset)
            line.write(data, offset, len)
            offset += len
        }
        // Returning ringing lets a stop that lands during the final slice still end the caller's
        // loop.
        return ringing
    }

    /**
     * The format is 44.1 kHz, 16-bit, mono, signed and little-endian, which gives the 2 bytes per
     * frame assumed by every chunk and silence size.
     */
    private val LINE_FORMAT = AudioFormat(44100f, 16, 1, true, false)
}
