package ca.ls3.support

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.draganddrop.dragAndDropTarget
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.DragAndDropTarget
import androidx.compose.ui.draganddrop.awtTransferable
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import org.jetbrains.exposed.sql.Database
import java.awt.Desktop
import java.awt.EventQueue
import java.io.File
import java.net.URI
import javax.swing.SwingUtilities

/**
 * Wires the desktop (JVM) target into [Platform]'s function slots.
 */
object DesktopHost {

    fun install(appName: String) {
        Platform.roomDatabase = ::roomDatabaseBuilder
        Platform.decodeImage = ::decodeImage
        Platform.imageSize = ::imageSize
        Platform.decodeThumb = ::decodeThumb
        Platform.openUrl = ::openUrl
        Platform.pickFile = ::pickFile
        Platform.pasteFile = ::pasteFile
        Platform.fileDrop = { onHover, onFiles -> fileDropTarget(onHover, onFiles) }
        // The photo slot is set only when the helper exists and is executable; otherwise it is
        // left as it was.
        cameraHelper()?.let { helper ->
            Platform.takePhoto = { onResult -> takePhoto(helper, onResult) }
        }
        // The second parameter is ignored; only the name and bytes are written.
        Platform.saveFile = { name, _, bytes -> saveFile(appName, name, bytes) }
        Platform.alarmSound = ::playPcm
        Platform.chatScrollbar = { listState, modifier ->
            VerticalScrollbar(rememberScrollbarAdapter(listState), modifier)
        }
    }

    /** Plays 16-bit mono PCM through the default output device on a daemon thread. */
    private fun playPcm(pcm: ShortArray, sampleRate: Int): Boolean {
        // Runs as a daemon so a chime still playing never keeps the JVM alive on exit. Any audio
        // error is swallowed inside the thread.
        Thread({
            runCatching {
                val fmt = javax.sound.sampled.AudioFormat(
                    sampleRate.toFloat(), 16, 1, true, /* bigEndian = */ false)
                // Samples are split little-endian to match bigEndian = false: even indices take
                // the low byte and odd indices the high byte, so 0x1234 becomes 0x34, 0x12.
                val bytes = ByteArray(pcm.size * 2) { i ->
                    if (i % 2 == 0) pcm[i / 2].toByte()
                    else (pcm[i / 2].toInt() shr 8).toByte()
                }
                val line = javax.sound.sampled.AudioSystem.getSourceDataLine(fmt)
                line.open(fmt)
                try {
                    line.start()
                    line.write(bytes, 0, bytes.size)
                    line.drain()
                } finally {
                    line.close()
                }
            }
        }, "reminder-chime").apply { isDaemon = true }.start()
        // True only means playback was started, not that a line opened or the sound was heard.
        return true
    }

    /**
     * Uses the native Windows file dialog when it is available, else AWT's
     * FileDialog.
     */
    private fun pickFile(onResult: (PickedFile?) -> Unit) {
        if (WinFileDialog.available) {
            WinFileDialog.open(
                title = "Send a picture or file",
                onFail = { pickWithAwtDialog(onResult) },
                onResult = { readPickedFile(onResult, it) },
            )
        } else {
            pickWithAwtDialog(onResult)
        }
    }

    /**
     * Drop target for files: the AWT transferable's file list comes back as
     * java.io.File entries; directories are skipped.
     */
    @Composable
    private fun fileDropTarget(onHover: (Boolean) -> Unit, onFiles: (List<PickedFile>) -> Unit): Modifier {
        // The target is remembered once, so it reads the callbacks through these states to always
        // call the latest ones.
        val latestHover = rememberUpdatedState(onHover)
        val latestDrop = rememberUpdatedState(onFiles)
        // onDrop returns at once; the files are read on a background thread.
        val dndTarget = remember {
            object : DragAndDropTarget {
                override fun onEntered(event: DragAndDropEvent) = latestHover.value(true)
                override fun onExited(event: DragAndDropEvent) = latestHover.value(false)
                override fun onEnded(event: DragAndDropEvent) = latestHover.value(false)
                override fun onDrop(event: DragAndDropEvent): Boolean {
                    latestHover.value(false)
                    val transferable = event.awtTransferable
                    // Returning false rejects the drop when no file list is offered.
                    if (!transferable.isDataFlavorSupported(java.awt.datatransfer.DataFlavor.javaFileListFlavor)) return false
                    val files = runCatching {
                        transferable.getTransferData(java.awt.datatransfer.DataFlavor.javaFileListFlavor) as? java.util.List<*>
                    }.getOrNull()?.mapNotNull { it as? File }?.filter { it.isFile } ?: return false
                    if (files.isEmpty()) return false
                    Thread {
                        // Files read in full are skipped once the drop would pass 500 MB in total.
                        var total = 0L
                        val picked = files.mapNotNull {
                            runCatching {
                                // An oversized file comes back with empty bytes and its real size
                                // and does not count toward the total. A file that would push the
                                // total past 524,288,000 bytes (500 × 1024 × 1024) is dropped, as
                                // is any file whose read throws.
                                if (it.length() > Platform.maxUpload) PickedFile(it.name, "application/octet-stream", ByteArray(0), it.length())
                                else if (total + it.length() > 524_288_000L) null
                                else PickedFile(
                                    it.name,
                                    runCatching { java.nio.file.Files.probeContentType(it.toPath()) }.getOrNull() ?: mimeOf(it.name),
                                    it.readBytes(),
                                ).also { file -> total += file.size }
                            }.getOrNull()
                        }
                        // The picked list is handed back on the event dispatch thread and may be
                        // empty.
                        EventQueue.invokeLater { latestDrop.value(picked) }
                    }.apply { isDaemon = true }.start()
                    return true
                }
            }
        }
        // Only drags that offer a file list are accepted. A transferable that throws when queried
        // counts as no.
        val shouldStart = remember { { event: DragAndDropEvent ->
            runCatching { event.awtTransferable.isDataFlavorSupported(java.awt.datatransfer.DataFlavor.javaFileListFlavor) }.getOrDefault(false)
        } }
        return Modifier.dragAndDropTarget(shouldStart, dndTarget)
    }

    /** True while the ls3-camera helper is running, so only one photo is taken at a time. */
    @Volatile
    private var cameraOpen = false

    /** The ls3-camera helper next to the packaged app, if it is executable. */
    private fun cameraHelper(): File? =
        System.getProperty("jpackage.app-path")?.let { app ->
            File(File(app).parentFile, "ls3-camera").takeIf { it.canExecute() }
        }

    private fun takePhoto(helper: File, onResult: (PickedFile?) -> Unit) {
        // A request made while a photo is pending is ignored, and its onResult is never called.
        if (cameraOpen) return
        cameraOpen = true
        Thread {
            val out = File.createTempFile("ls3-photo", ".jpg")
            val picked = runCatching {
                val p = ProcessBuilder(helper.path, out.path)
                    .redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .start()
                // A nonzero exit code or an empty output file means no photo, so the result is
                // null.
                if (p.waitFor() != 0 || out.length() == 0L) null
                else PickedFile(
                    "Photo ${java.text.SimpleDateFormat("yyyy-MM-dd HH.mm.ss", java.util.Locale.US).format(java.util.Date())}.jpg",
                    "image/jpeg", out.readBytes(),
                )
            }.getOrNull()
            out.delete()
            // The flag is cleared before the callback, so the callback may start another photo.
            cameraOpen = false
            SwingUtilities.invokeLater { onResult(picked) }
        }.start()
    }

    /** Enough extensions to sniff well; anything else is opaque binary. */
    internal fun mimeOf(name: String): String = when (name.substringAfterLast('.', "").lowercase()) {
        "png" -> "image/png"
        "jpg", "jpeg" -> "image/jpeg"
        "heic" -> "image/heic"
        "gif" -> "image/gif"
        "webp" -> "image/webp"
        "pdf" -> "application/pdf"
        "txt", "log" -> "text/plain"
        "csv" -> "text/csv"
        "mp4", "m4v" -> "video/mp4"
        "mov" -> "video/quicktime"
        "zip" -> "application/zip"
        else -> "application/octet-stream"
    }

    /**
     * Pastes a file from the clipboard: a copied file, else an image flavor.
     * Returns false when the clipboard holds text or nothing; otherwise the
     * PickedFile is built on a background thread and handed back on the event
     * dispatch thread.
     */
    private fun pasteFile(onResult: (PickedFile?) -> Unit): Boolean {
        val clipboard = runCatching { java.awt.Toolkit.getDefaultToolkit().systemClipboard }.getOrNull() ?: return false
        val flavors = runCatching { clipboard.availableDataFlavors.toSet() }.getOrNull()
            ?: return false
        val files = if (flavors.contains(java.awt.datatransfer.DataFlavor.javaFileListFlavor)) {
            runCatching { clipboard.getData(java.awt.datatransfer.DataFlavor.javaFileListFlavor) as? java.util.List<*> }
                .getOrNull()?.mapNotNull { it as? File }?.filter { it.isFile }.orEmpty()
        } else emptyList()
        // Non-blank text on the clipboard means there is no image to paste.
        val text = files.isEmpty() &&
            flavors.contains(java.awt.datatransfer.DataFlavor.stringFlavor) &&
            runCatching { (clipboard.getData(java.awt.datatransfer.DataFlavor.stringFlavor) as? String)?.isNotBlank() == true }.getOrDefault(false)
        val pngFlavor = flavors.firstOrNull {
            it.isMimeTypeEqual("image/png") &&
                it.representationClass == java.io.InputStream::class.java
        }
        // A copied file wins over everything else. Non-blank text then wins over an image flavor,
        // so copied text is never pasted as a picture.
        val image = files.isEmpty() && !text && (pngFlavor != null || flavors.contains(java.awt.datatransfer.DataFlavor.imageFlavor))
        // False tells the caller nothing was pasted, so text can be handled there.
        if (files.isEmpty() && !image) return false
        Thread {
            val picked = try {
                // When several files were copied, only the first is sent.
                val file = files.firstOrNull()
                if (file != null) {
                    if (file.length() > Platform.maxUpload) PickedFile(file.name, "application/octet-stream", ByteArray(0), file.length())
                    else PickedFile(file.name, java.nio.file.Files.probeContentType(file.toPath()) ?: mimeOf(file.name), file.readBytes())
                }
                else {
                    val name = "Pasted picture ${java.text.SimpleDateFormat("yyyy-MM-dd HH.mm.ss", java.util.Locale.US).format(java.util.Date())}.png"
                    val raw = pngFlavor?.let { flavor ->
                        runCatching {
                            (clipboard.getData(flavor) as java.io.InputStream).use { it.readBytes() }
                                // Raw bytes are kept only if they carry the PNG signature.
                                .takeIf { it.size > 8 && it[1] == 'P'.code.toByte() && it[2] == 'N'.code.toByte() && it[3] == 'G'.code.toByte() }
                        }.getOrNull()
                    }
                    if (raw != null) PickedFile(name, "image/png", raw)
                    else {
                        // Multi-resolution clipboard images are encoded from their largest variant.
                        val shot = clipboard.getData(java.awt.datatransfer.DataFlavor.imageFlavor) as java.awt.Image
                        val largest = (shot as? java.awt.image.MultiResolutionImage)
                            ?.resolutionVariants?.maxByOrNull { it.getWidth(null) * it.getHeight(null) } ?: shot
                        // ImageIO needs a BufferedImage, so any other image is drawn onto an ARGB
                        // buffer of the same size first.
                        val img = largest as? java.awt.image.BufferedImage ?: java.awt.image.BufferedImage(largest.getWidth(null), largest.getHeight(null), java.awt.image.BufferedImage.TYPE_INT_ARGB).also { buffered ->
                            val g = buffered.createGraphics(); g.drawImage(largest, 0, 0, null); g.dispose()
                        }
                        val out = java.io.ByteArrayOutputStream()
                        javax.imageio.ImageIO.write(img, "png", out)
                        PickedFile(name, "image/png", out.toByteArray())
                    }
                }
            } catch (e: Throwable) { null }
            SwingUtilities.invokeLater { onResult(picked) }
        }.start()
        return true
    }

    /** Reads the chosen file on a background thread and hands the result back
     *  on the event dispatch thread; a file over the upload limit comes back
     *  without bytes, only with its size. */
    private fun readPickedFile(onResult: (PickedFile?) -> Unit, file: File?) {
        // A missing file is still reported through the event dispatch thread, the same as a real
        // result.
        if (file == null) { SwingUtilities.invokeLater { onResult(null) }; return }
        Thread {
            // A read error hands back null instead of killing the thread.
            val picked = runCatching {
                if (file.length() > Platform.maxUpload) PickedFile(file.name, "application/octet-stream", ByteArray(0), file.length())
                else PickedFile(file.name, java.nio.file.Files.probeContentType(file.toPath()) ?: mimeOf(file.name), file.readBytes())
            }.getOrNull()
            SwingUtilities.invokeLater { onResult(picked) }
        }.start()
    }

    /**
     * Opens AWT's single-file picker. The read and mime probe happen on
     * another thread; the callback returns on the event dispatch thread.
     */
    private fun pickWithAwtDialog(onResult: (PickedFile?) -> Unit) {
        SwingUtilities.invokeLater {
            val dialog = java.awt.FileDialog(null as java.awt.Frame?, "Send a picture or file", java.awt.FileDialog.LOAD)
            dialog.isVisible = true  // blocks (modal) until the user picks or cancels
            // Cancelling leaves files empty, so onResult gets null. The dialog is disposed once read.
            readPickedFile(onResult, dialog.files?.firstOrNull().also { dialog.dispose() })
        }
    }

    private fun roomDatabaseBuilder(path: String): Database {
        // The embedded H2 driver needs nothing installed on the system; it keeps the store in
        // chat.db.mv.db beside the other chat files. Each transaction takes a connection of its own,
        // so DB_CLOSE_DELAY=-1 keeps the store open between them; wipeChatData shuts it down.
        return Database.connect("jdbc:h2:file:$path;DB_CLOSE_DELAY=-1", "org.h2.Driver")
    }

    /** Decodes the image with Skia; null when the bytes can't be decoded. */
    private fun decodeImage(bytes: ByteArray): ImageBitmap? = runCatching {
        // Bytes Skia cannot decode throw, which becomes null here.
        org.jetbrains.skia.Image.makeFromEncoded(bytes).toComposeImageBitmap()
    }.getOrNull()

    /**
     * Decodes a downscaled thumbnail: null when the header reports no size or
     * more than 40 MP, otherwise scaled to fit maxEdge on its long side and
     * 16 MP in total.
     */
    private fun decodeThumb(bytes: ByteArray, maxEdge: Int): ImageBitmap? {
        // Header-only probe, so an oversized image is refused before it is decoded.
        val codec = org.jetbrains.skia.Codec.makeFromData(org.jetbrains.skia.Data.makeFromBytes(bytes))
        val w = codec.width
        val h = codec.height
        // The product is taken as Long so huge headers cannot overflow Int. For example, 50,000 ×
        // 50,000 would exceed Int.MAX_VALUE. With this limit 8000 × 6000 (48 MP) is refused and
        // 6000 × 6000 (36 MP) passes.
        if (w <= 0 || h <= 0 || w.toLong() * h > 40_000_000) return null
        val source = org.jetbrains.skia.Image.makeFromEncoded(bytes)
        val sw = source.width
        val sh = source.height
        // Both caps at once: the long edge and the total pixel count.
        val edgeFit = maxEdge.toFloat() / maxOf(sw, sh)
        // For 6000 × 6000, sqrt(16 MP / 36 MP) ≈ 0.667 gives 4000 × 4000. With maxEdge 1024, 4000
        // × 3000 scales by 0.256 to 1024 × 768.
        val areaFit = kotlin.math.sqrt(16_000_000f / (sw.toFloat() * sh))
        val scale = minOf(1f, edgeFit, areaFit)
        // A scale of 1 or more means the image already fits, so it is never upscaled.
        if (scale >= 1f) return source.toComposeImageBitmap()
        // For extreme aspect ratios the short side is kept at one pixel at least.
        val tw = maxOf(1, (sw * scale).toInt())
        val th = maxOf(1, (sh * scale).toInt())
        val surface = org.jetbrains.skia.Surface.makeRasterN32Premul(tw, th)
        surface.canvas.drawImageRect(
            source,
            org.jetbrains.skia.Rect.makeWH(sw.toFloat(), sh.toFloat()),
            org.jetbrains.skia.Rect.makeWH(tw.toFloat(), th.toFloat()),
            org.jetbrains.skia.FilterMipmap(org.jetbrains.skia.FilterMode.LINEAR, org.jetbrains.skia.MipmapMode.LINEAR),
            null,
            true,
        )
        return surface.makeImageSnapshot().toComposeImageBitmap()
    }

    /** Width and height from the image header; null when it can't be parsed. */
    private fun imageSize(bytes: ByteArray): Pair<Int, Int>? = runCatching {
        val codec = org.jetbrains.skia.Codec.makeFromData(org.jetbrains.skia.Data.makeFromBytes(bytes))
        codec.width to codec.height
    }.getOrNull()

    private fun openUrl(url: String) {
        // A browser that cannot be opened, or a malformed URL, is ignored silently.
        runCatching { Desktop.getDesktop().browse(URI(url)) }
    }

    /**
     * Writes a received attachment into ~/Downloads under a sanitised name
     * that doesn't clash with an existing file, and returns a message naming it.
     *
     * macOS also gets `com.apple.quarantine` stamped on the file.
     */
    private fun saveFile(appName: String, name: String, bytes: ByteArray): String {
        val downloads = File(System.getProperty("user.home"), "Downloads")
        // Does nothing when the folder exists. A write failure below is thrown to the caller.
        downloads.mkdirs()
        // Path separators, reserved characters, control and bidi characters
        // become "_"; leading dots are dropped.
        val cleaned = name.replace(Regex("[\\\\/:*?\"<>|\\x00-\\x1f\\u200e\\u200f\\u202a-\\u202e\\u2066-\\u2069]"), "_")
            .trim().trimStart('.').ifBlank { "file" }.take(120)
        // A name without a dot keeps its whole text as base with no extension. "a.tar.gz" splits
        // into "a.tar" and ".gz", so a clash yields "a.tar (1).gz".
        val base = cleaned.substringBeforeLast('.')
        val ext = cleaned.substringAfterLast('.', "").let { if (it.isEmpty()) "" else ".$it" }
        var dest = File(downloads, cleaned)
        var n = 1
        // Tries " (1)", " (2)" and so on until a name is free.
        while (dest.exists()) dest = File(downloads, "$base ($n)$ext").also { n++ }
        dest.writeBytes(bytes)

        if (System.getProperty("os.name").lowercase().contains("mac")) runCatching {
            // The stamp carries the current time in seconds since the epoch, written in hex,
            // followed by the app name.
            val stamp = "0083;%x;$appName;".format(System.currentTimeMillis() / 1000)
            ProcessBuilder("xattr", "-w", "com.apple.quarantine", stamp, dest.absolutePath).start().waitFor()
        }
        // Only known document and media types are opened; anything else is
        // shown in its folder and named so the user checks it themselves.
        val ext2 = dest.name.substringAfterLast('.', "")
        // The check uses the final file name. Numbering keeps the extension, so a renamed copy is
        // treated the same way.
        return if (ext2.lowercase() in OPENABLE) {
            runCatching { Desktop.getDesktop().open(dest) }
            "Saved to Downloads: ${dest.name}"
        } else {
            if (System.getProperty("os.name").lowercase().contains("win")) runCatching {
                // Explorer expects "/select," as its own argument, followed by the path, to
                // highlight the file in its folder.
                ProcessBuilder("explorer.exe", "/select,", dest.absolutePath).start()
            } else runCatching { Desktop.getDesktop().browseFileDirectory(dest) }
            "Saved to Downloads: ${dest.name}. Not opened automatically, check it before opening."
        }
    }

    // Extensions that are opened right after saving.
    private val OPENABLE = setOf(
        "png", "jpg", "jpeg", "gif", "webp", "heic", "bmp", "tif", "tiff", "pdf",
        "txt", "log", "csv", "docx", "xlsx", "pptx", "pages", "numbers", "key",
        "odt", "ods", "odp", "mp3", "m4a", "wav", "mp4", "mov", "m4v",
    )
}
