/*
 * Shows the native Windows open-file dialog from a JVM app through JNA, without blocking the
 * caller. `open` picks the owner window on the calling thread. It then starts a daemon thread that
 * initializes COM as a single-threaded apartment, runs `show`, and balances the COM
 * initialization. `show` fills an `OPENFILENAMEW` structure in native memory and calls
 * `GetOpenFileNameW`. It turns a selection, a cancel or an extended error code into a `File`, null
 * or an exception, which `open` routes to `onResult` or `onFail`.
 */
package ca.ls3.support

import com.sun.jna.Library
import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.Structure
import com.sun.jna.WString
import java.awt.KeyboardFocusManager
import java.awt.Window
import java.io.File
import kotlin.jvm.JvmField

/**
 * Windows file picker via comdlg32 `GetOpenFileNameW`.
 */
internal object WinFileDialog {

    /**
     * False when the `os.name` property is missing, since the fallback empty string never starts
     * with "Windows".
     */
    val available: Boolean = (System.getProperty("os.name") ?: "").startsWith("Windows")

    /**
     * Lazy, so neither DLL is loaded until the first dialog is shown.
     */
    private val comdlg: Comdlg32 by lazy { Native.load("comdlg32", Comdlg32::class.java) }
    private val ole: Ole32 by lazy { Native.load("ole32", Ole32::class.java) }

    /**
     * Returns immediately; the dialog runs on a fresh daemon thread that calls [onFail] on
     * failure or [onResult] when done, with the picked file or null if nothing was picked.
     */
    fun open(
        title: String,
        filter: List<Pair<String, String>> = emptyList(),
        initial: File? = null,
        onFail: () -> Unit,
        onResult: (File?) -> Unit,
    ) {
        // Any exception here yields a null owner, so the dialog simply appears unowned.
        val owner = runCatching {
            (KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow
                ?: Window.getWindows().firstOrNull { it.isShowing })
        }.getOrNull()
        val owner_hwnd: Pointer? = owner?.let { w -> runCatching { Native.getWindowPointer(w) }.getOrNull() }

        Thread({
            // `runCatching` catches every Throwable, including a failed library load, and all of
            // them reach `onFail`; a cancel is not a failure and reaches `onResult` as null.
            runCatching {
                // Any non-negative HRESULT, including S_FALSE when COM is already initialized on
                // this thread, must be paired with `CoUninitialize`; a negative one must not be.
                val hr = ole.CoInitializeEx(null, COINIT_APARTMENTTHREADED)
                try {
                    show(title, filter, initial, owner_hwnd)
                } finally {
                    if (hr >= 0) ole.CoUninitialize()
                }
            }.onSuccess(onResult)
                .onFailure { onFail() }
        }, "file-picker").apply { isDaemon = true }.start()
    }

    private fun show(
        title: String,
        filter: List<Pair<String, String>>,
        initial: File?,
        hwndOwner: Pointer?,
    ): File? {
        // Counted in UTF-16 characters, so the buffer is 65536 bytes; clearing it makes the
        // starting file name empty.
        val nMaxFile = 32768
        val lpstrFile = Memory(nMaxFile.toLong() * 2)
        lpstrFile.clear()

        if (initial != null) {
            // Only an existing file is preselected, truncated to 32767 characters to leave room
            // for the terminator.
            val existingFile = initial.takeIf { it.isFile }
            existingFile?.absolutePath?.take(nMaxFile - 1)?.let { lpstrFile.setWideString(0L, it) }
        }

        // For example, ("Text", "*.txt") becomes "Text\0*.txt\0"; the two extra characters of
        // zeroed memory below supply the terminators that end the list.
        val filterString = filter.joinToString("") { (name, pattern) ->
            "$name\u0000$pattern\u0000"
        }
        val lpstrFilter: Memory? = if (filterString.isEmpty()) null else {
            val mem = Memory((filterString.length + 2).toLong() * 2)
            mem.clear()
            mem.setWideString(0L, filterString)
            mem
        }

        val ofn = OpenFileName().apply {
            lStructSize = size()
            this.hwndOwner = hwndOwner
            this.lpstrFilter = lpstrFilter
            // Index 1 selects the first filter pair; 0 is used when there is no filter.
            nFilterIndex = if (lpstrFilter != null) 1 else 0
            this.lpstrFile = lpstrFile
            this.nMaxFile = nMaxFile
            lpstrTitle = WString(title)
            // A directory is used as is, a file contributes its parent, and a path without a
            // parent leaves this null.
            lpstrInitialDir = initial
                ?.let { if (it.isDirectory) it else it.parentFile }
                ?.absolutePath
                ?.let { WString(it) }
            Flags = OFN_FILEMUSTEXIST or OFN_PATHMUSTEXIST or OFN_EXPLORER or OFN_NOCHANGEDIR
        }

        val ok = comdlg.GetOpenFileNameW(ofn)
        if (!ok) {
            // A zero extended error means the user cancelled.
            val err = comdlg.CommDlgExtendedError()
            // For example, error 12291 is reported as "file dialog error 0x3003".
            if (err != 0) throw IllegalStateException("file dialog error 0x${Integer.toString(err, 16)}")
            return null
        }
        // Without a multi-select flag, the buffer holds a single full path; anything that is not
        // an existing file becomes null.
        val chosen = File(lpstrFile.getWideString(0L))
        return chosen.takeIf { it.isFile }
    }

    private const val OFN_FILEMUSTEXIST = 0x00001000
    private const val OFN_PATHMUSTEXIST = 0x00000800
    private const val OFN_EXPLORER = 0x00080000
    private const val OFN_NOCHANGEDIR = 0x00000008

    private const val COINIT_APARTMENTTHREADED = 0x2

    private interface Comdlg32 : Library {
        fun GetOpenFileNameW(ofn: OpenFileName): Boolean
        fun CommDlgExtendedError(): Int
    }

    private interface Ole32 : Library {
        fun CoInitializeEx(reserved: Pointer?, coInit: Int): Int
        fun CoUninitialize()
    }

    /**
     * JNA lays out the native struct in this order, and `size()` in `show` depends on it, so the
     * list must match the `OPENFILENAMEW` field sequence.
     */
    @Structure.FieldOrder(
        "lStructSize", "hwndOwner", "hInstance", "lpstrFilter",
        "lpstrCustomFilter", "nMaxCustFilter", "nFilterIndex",
        "lpstrFile", "nMaxFile",
        "lpstrFileTitle", "nMaxFileTitle", "lpstrInitialDir", "lpstrTitle",
        "Flags", "nFileOffset", "nFileExtension",
        "lpstrDefExt", "lCustData", "lpfnHook", "lpTemplateName",
        "pvReserved", "dwReserved", "FlagsEx",
    )
    class OpenFileName : Structure() {
        @JvmField var lStructSize: Int = 0
        @JvmField var hwndOwner: Pointer? = null
        @JvmField var hInstance: Pointer? = null
        @JvmField var lpstrFilter: Pointer? = null
        @JvmField var lpstrCustomFilter: Pointer? = null
        @JvmField var nMaxCustFilter: Int = 0
        @JvmField var nFilterIndex: Int = 0
        @JvmField var lpstrFile: Pointer? = null
        @JvmField var nMaxFile: Int = 0
        @JvmField var lpstrFileTitle: Pointer? = null
        @JvmField var nMaxFileTitle: Int = 0
        @JvmField var lpstrInitialDir: WString? = null
        @JvmField var lpstrTitle: WString? = null
        @JvmField var Flags: Int = 0
        @JvmField var nFileOffset: Short = 0
        @JvmField var nFileExtension: Short = 0
        @JvmField var lpstrDefExt: WString? = null
        @JvmField var lCustData: Pointer? = null
        @JvmField var lpfnHook: Pointer? = null
        @JvmField var lpTemplateName: Pointer? = null
        @JvmField var pvReserved: Pointer? = null
        @JvmField var dwReserved: Int = 0
        @JvmField var FlagsEx: Int = 0
    }
}
