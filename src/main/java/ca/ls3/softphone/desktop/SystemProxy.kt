package ca.ls3.softphone.desktop

import ca.ls3.softphone.core.defaultConfigDir
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Points this computer's proxy setting at the local Bridge proxy and puts it back. The setting
 * it replaced is kept in `system-proxy.json` until restored, so a crash cannot strand it.
 * GNOME (gsettings), Windows (the Internet Settings registry key) and macOS (networksetup).
 */
object SystemProxy {
    /** One desktop's proxy setting: read it, write it back, or the values that point it at a port. */
    private class Tool(
        val read: () -> Map<String, String?>,
        val write: (Map<String, String?>) -> Unit,
        val pointAt: (Int) -> Map<String, String?>,
    )

    private val os = (System.getProperty("os.name") ?: "").lowercase()
    private val marker get() = File(defaultConfigDir, "system-proxy.json")
    private val saved = MapSerializer(String.serializer(), String.serializer().nullable)

    private fun run(vararg command: String): String {
        val p = ProcessBuilder(*command).redirectErrorStream(true).start()
        val out = p.inputStream.bufferedReader().readText()
        if (!p.waitFor(20, TimeUnit.SECONDS)) p.destroy()
        if (p.exitValue() != 0) throw IOException("${command[0]}: ${out.trim()}")
        return out
    }

    private const val GNOME = "org.gnome.system.proxy"
    private val gnomeKeys = listOf("$GNOME mode", "$GNOME.http host", "$GNOME.http port", "$GNOME.https host", "$GNOME.https port")

    private fun gnomeRead(): Map<String, String?> =
        gnomeKeys.associateWith { k -> run("gsettings", "get", k.substringBefore(' '), k.substringAfter(' ')).trim() }

    private val gnome = Tool(
        read = ::gnomeRead,
        write = { values ->
            values.forEach { (k, v) -> if (v != null) run("gsettings", "set", k.substringBefore(' '), k.substringAfter(' '), v) }
            // gsettings reports success even where no settings service takes the change.
            val now = gnomeRead()
            if (values.any { (k, v) -> v != null && now[k] != v }) throw IOException("The desktop did not take the proxy setting.")
        },
        pointAt = { port ->
            gnomeKeys.zip(listOf("'manual'", "'127.0.0.1'", "$port", "'127.0.0.1'", "$port")).toMap()
        },
    )

    private const val WIN_KEY = """HKCU\Software\Microsoft\Windows\CurrentVersion\Internet Settings"""
    private val windows = Tool(
        read = {
            listOf("ProxyEnable", "ProxyServer").associateWith { name ->
                runCatching { run("reg", "query", WIN_KEY, "/v", name) }.getOrNull()?.lines()
                    ?.firstOrNull { it.trim().startsWith(name) }?.trim()?.split(Regex("\\s+"), limit = 3)
                    ?.takeIf { it.size == 3 }?.let { "${it[1]} ${it[2]}" }
            }
        },
        write = { values ->
            values.forEach { (name, v) ->
                if (v == null) runCatching { run("reg", "delete", WIN_KEY, "/v", name, "/f") }
                else run("reg", "add", WIN_KEY, "/v", name, "/t", v.substringBefore(' '), "/d", v.substringAfter(' '), "/f")
            }
        },
        pointAt = { port -> mapOf("ProxyEnable" to "REG_DWORD 1", "ProxyServer" to "REG_SZ 127.0.0.1:$port") },
    )

    private fun macServices() = run("networksetup", "-listallnetworkservices").lines().drop(1).filter { it.isNotBlank() && !it.startsWith("*") }
    private val mac = Tool(
        read = {
            macServices().flatMap { svc -> listOf("web", "secureweb").map { kind ->
                val got = run("networksetup", "-get${kind}proxy", svc).lines().associate { it.substringBefore(':').trim() to it.substringAfter(':', "").trim() }
                "$kind|$svc" to "${got["Enabled"]}|${got["Server"].orEmpty()}|${got["Port"] ?: "0"}"
            } }.toMap()
        },
        write = { values ->
            values.forEach { (key, v) ->
                val (kind, svc) = key.split('|', limit = 2)
                val (on, host, port) = (v ?: "No||0").split('|')
                if (host.isNotEmpty()) run("networksetup", "-set${kind}proxy", svc, host, port)
                run("networksetup", "-set${kind}proxystate", svc, if (on == "Yes") "on" else "off")
            }
        },
        pointAt = { port -> macServices().flatMap { svc -> listOf("web|$svc", "secureweb|$svc") }.associateWith { "Yes|127.0.0.1|$port" } },
    )

    private val tool: Tool? by lazy {
        when {
            "win" in os -> windows
            "mac" in os -> mac
            runCatching { run("gsettings", "get", "org.gnome.system.proxy", "mode") }.isSuccess -> gnome
            else -> null
        }
    }

    /** The computer keeps the setting after the app ends, so quitting must put it back. */
    val restoreOnQuit: Boolean get() = tool != null

    /** Puts back a setting an earlier run left pointed at its proxy. */
    fun recover() {
        val before = runCatching { Json.decodeFromString(saved, marker.readText()) }.getOrNull() ?: return
        runCatching { tool?.write(before) }.onFailure { println("[proxy] could not restore the system proxy: ${it.message}") }
        marker.delete()
    }

    /** Points the computer's proxy at 127.0.0.1:[port], or on null puts back what was there. */
    fun set(port: Int?) {
        val t = tool
        if (port == null) return recover()
        if (t == null) throw IOException("This computer has no proxy setting the app can change: set 127.0.0.1:$port in each app.")
        if (!marker.exists()) {
            marker.parentFile.mkdirs()
            marker.writeText(Json.encodeToString(saved, t.read()))
        }
        t.write(t.pointAt(port))
    }
}
