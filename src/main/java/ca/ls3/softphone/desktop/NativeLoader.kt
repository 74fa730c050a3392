package ca.ls3.softphone.desktop

import java.io.File

/**
 * Brings the bundled PJSIP native libraries into this JVM so that pjsua2's JNI
 * wrapper can resolve them at runtime.
 *
 * The PJSIP libraries are loaded explicitly here, followed by the JNI wrapper.
 * Without a bundled library directory this falls back to `System.loadLibrary("pjsua2")`.
 *
 * Library naming is platform-specific:
 *   - Linux:   `libpj.so.2` or `libpj.so`
 *   - macOS:   `libpj.2.dylib` or `libpj.dylib`
 *   - Windows: `libpj.dll` or `pj.dll`
 */
object NativeLoader {

    // Loaded in dependency order.
    // List the *logical* library names; each is resolved to the platform-specific
    // file name before loading.
    private val order = listOf(
        "pj", "pjlib-util", "pjnath", "resample", "speex", "srtp", "webrtc", "yuv",
        "g7221codec", "gsmcodec", "ilbccodec", "pjmedia", "pjmedia-audiodev",
        "pjmedia-videodev", "pjmedia-codec", "pjsdp", "pjsip", "pjsip-simple",
        "pjsip-ua", "pjsua", "pjsua2",
    )

    // Windows runtime DLLs, preloaded by absolute path before the PJSIP libraries.
    private val windowsRuntime = listOf(
        "libwinpthread-1.dll",
        "libgcc_s_seh-1.dll",
        "libstdc++-6.dll",
    )

    /**
     * Each library load failure is ignored, but a failed wrapper load propagates. With no bundled
     * wrapper, System.loadLibrary throws UnsatisfiedLinkError if pjsua2 is not on
     * java.library.path.
     */
    fun load() {
        val dir = nativeDir()
        if (dir != null) {
            // Pre-load the Windows runtime from its exact bundled location, if present.
            if (System.getProperty("os.name").lowercase().contains("win")) {
                // Runtime DLLs absent from the directory are skipped, so a system-installed copy
                // may be used instead.
                windowsRuntime.forEach { rt ->
                    File(dir, rt).takeIf { it.isFile }
                        ?.let { runCatching { System.load(it.absolutePath) } }
                }
            }
            // Pre-load OpenSSL (libcrypto/libssl) from its exact bundled location.
            // If it fails, catch it and continue.
            if (System.getProperty("os.name").lowercase().contains("linux")) {
                // Only the 1.1 sonames are looked for; other OpenSSL versions are left to the
                // system loader.
                listOf("libcrypto.so.1.1", "libssl.so.1.1").forEach { sslLib ->
                    File(dir, sslLib).takeIf { it.isFile }?.let {
                        runCatching { System.load(it.absolutePath) }
                    }
                }
            }

            // A library that is missing or fails to load is skipped, and the remaining ones are
            // still tried.
            order.forEach { logical ->
                versionedLibrary(dir, logical)?.let { runCatching { System.load(it.absolutePath) } }
            }
            // Then the JNI wrapper (resolves the now-loaded PJSIP symbols).
            wrapperLibrary(dir)?.let { System.load(it.absolutePath); return }
        }
        // Fall back to java.library.path.
        System.loadLibrary("pjsua2")
    }

    /** Resolve the directory of bundled native libs: packaged install → dev paths. */
    private fun nativeDir(): File? {
        // The packaged resources directory takes precedence over the development paths.
        System.getProperty("compose.application.resources.dir")?.let { r ->
            File(r).takeIf { it.isDirectory }?.let { return it }
        }
        // Relative paths resolve against the working directory; the first existing directory wins.
        listOf("libs/native", "../libs/native", "app/libs/native").forEach { c ->
            File(c).takeIf { it.isDirectory }?.let { return it }
        }
        return null
    }

    /** Resolve a logical PJSIP library name to the file in [dir], or null. */
    private fun versionedLibrary(dir: File, name: String): File? {
        val os = System.getProperty("os.name").lowercase()
        // Versioned names come first, so "pj" on Linux tries libpj.so.2 and then libpj.so.
        val candidates = when {
            os.contains("win") -> listOf("lib$name.dll", "$name.dll")
            os.contains("mac") -> listOf("lib$name.2.dylib", "lib$name.dylib")
            else -> listOf("lib$name.so.2", "lib$name.so")
        }
        return candidates.map { File(dir, it) }.firstOrNull { it.isFile }
    }

    /** Resolve the pjsua2 JNI wrapper file in [dir], or null. */
    private fun wrapperLibrary(dir: File): File? {
        val os = System.getProperty("os.name").lowercase()
        val candidates = when {
            // The unprefixed Windows name is tried before the lib-prefixed one.
            os.contains("win") -> listOf("pjsua2.dll", "libpjsua2.dll")
            os.contains("mac") -> listOf("libpjsua2.jnilib", "libpjsua2.dylib")
            else -> listOf("libpjsua2.so")
        }
        return candidates.map { File(dir, it) }.firstOrNull { it.isFile }
    }
}
