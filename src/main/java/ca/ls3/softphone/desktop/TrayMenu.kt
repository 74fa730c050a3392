package ca.ls3.softphone.desktop

import java.awt.Desktop
import java.awt.Font
import java.awt.Image
import java.awt.SystemTray
import java.awt.TrayIcon
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.io.File
import javax.imageio.ImageIO
import javax.swing.BorderFactory
import javax.swing.JMenuItem
import javax.swing.JPopupMenu
import javax.swing.JWindow
import javax.swing.SwingUtilities
import javax.swing.event.PopupMenuEvent
import javax.swing.event.PopupMenuListener

/**
 * Menu-bar / tray icon for the desktop build, built on java.awt.SystemTray.
 *
 * Everything degrades to a no-op on failure. A headless host, a locked-down
 * desktop, or a platform without a tray should get a working window, not a
 * crash on the way to one.
 */
object TrayMenu {

    /** The live icon, null until installed. */
    private var icon: TrayIcon? = null

    /** The invisible window that owns the popup menu; see install(). */
    private var host: JWindow? = null

    /**
     * Installs the menu-bar icon. Returns true when it took.
     *
     * [onCheckForUpdates] is optional: when null the entry is simply not
     * shown.
     */
    fun install(
        tooltip: String,
        onOpen: () -> Unit,
        onQuit: () -> Unit,
        onCheckForUpdates: (() -> Unit)? = null,
    ): Boolean {
        // Without a tray this returns false before touching SystemTray, and nothing is logged.
        if (!SystemTray.isSupported()) return false
        return runCatching {
            // Null here means the resource is missing or ImageIO could not read it; install then
            // returns false without logging.
            val image = TrayMenu::class.java.getResourceAsStream("/tray-icon.png")
                ?.use { ImageIO.read(it) } ?: return false
            val tray = SystemTray.getSystemTray()
            // Scaled to the size the tray renders icons at.
            val size = tray.trayIconSize
            // Scaling to the reported tray size keeps the icon from being clipped or drawn at the
            // wrong size.
            val scaled = image.getScaledInstance(size.width, size.height, Image.SCALE_SMOOTH)
            val trayIcon = TrayIcon(scaled, tooltip)

            // The menu is built once, up front, and shown on a small
            // always-on-top host window.
            val menu = buildMenu(onOpen, onQuit, onCheckForUpdates)
            // JPopupMenu.show needs a Swing component to anchor to and TrayIcon is not one, so
            // this 1x1 window serves as the anchor.
            val owner = JWindow()
            owner.isAlwaysOnTop = true
            owner.setSize(1, 1)
            // The host is hidden whenever the menu goes away, however it was
            // dismissed.
            menu.addPopupMenuListener(object : PopupMenuListener {
                override fun popupMenuWillBecomeVisible(e: PopupMenuEvent) = Unit
                override fun popupMenuWillBecomeInvisible(e: PopupMenuEvent) {
                    owner.isVisible = false
                }
                override fun popupMenuCanceled(e: PopupMenuEvent) {
                    owner.isVisible = false
                }
            })
            fun showMenu(e: MouseEvent) {
                // Deferred to the event queue: the host is placed at the click,
                // shown, and the menu opened on it and given focus.
                SwingUtilities.invokeLater {
                    // The host goes to the event's coordinates and the menu opens at the host's
                    // origin, so the menu appears where the click was.
                    owner.setLocation(e.x, e.y)
                    owner.isVisible = true
                    menu.show(owner, 0, 0)
                    menu.requestFocusInWindow()
                }
            }
            trayIcon.addMouseListener(object : MouseAdapter() {
                override fun mouseReleased(e: MouseEvent) {
                    // The popup trigger is checked before the button, so a click that is also a
                    // popup trigger opens the menu rather than the window.
                    if (e.isPopupTrigger) {
                        showMenu(e)
                    } else if (e.button == MouseEvent.BUTTON1) {
                        SwingUtilities.invokeLater { onOpen() }
                    }
                }
                override fun mousePressed(e: MouseEvent) {
                    // The popup trigger arrives on press on some platforms and
                    // on release on others, so both are handled.
                    if (e.isPopupTrigger) {
                        showMenu(e)
                    } else if (e.button == MouseEvent.BUTTON1) {
                        // Left-click opens the window.
                        SwingUtilities.invokeLater { onOpen() }
                    }
                }
            })

            // tray.add can throw; the fields are assigned only after it succeeds, so a failed
            // install leaves icon and host null.
            tray.add(trayIcon)
            icon = trayIcon
            host = owner
            true
        }.getOrElse { e ->
            System.err.println("[tray] not available: ${e.message}")
            false
        }
    }

    /**
     * Registers [show] for the "app re-opened" event macOS sends when the user
     * launches the app again while it is already running. Returns whether the
     * event is supported here.
     */
    fun onReopen(show: () -> Unit): Boolean {
        return runCatching {
            val desktop = Desktop.getDesktop()
            if (desktop.isSupported(Desktop.Action.APP_EVENT_REOPENED)) {
                // On a host without Desktop support, getDesktop throws, and runCatching turns that
                // into false.
                desktop.addAppEventListener(java.awt.desktop.AppReopenedListener {
                    SwingUtilities.invokeLater { show() }
                })
                true
            } else false
        }.getOrDefault(false)
    }

    /**
     * Sends a desktop notification.
     *
     * On Linux notify-send is tried first; otherwise, or if that fails, the
     * message goes through TrayIcon.displayMessage.
     */
    fun notify(title: String, body: String) {
        val os = System.getProperty("os.name").lowercase()
        // If notify-send fails or times out, the tray balloon is used instead.
        if (os.contains("linux") && linuxNotify(title, body)) return
        // With no icon installed the notification is dropped.
        icon?.displayMessage(title, body, TrayIcon.MessageType.INFO)
    }

    /**
     * Sends one through notify-send.
     *
     * Bounded in time because Process.waitFor() has no default timeout.
     */
    private fun linuxNotify(title: String, body: String): Boolean = runCatching {
        // The app's icon, found relative to jpackage's launcher, is passed
        // when it exists.
        val ownPath = System.getProperty("jpackage.app-path")
        // For an app-path of /opt/x/bin/App this gives /opt/x, and the icon is looked for at
        // /opt/x/lib/LS3_Bridge.png.
        val ownApp = ownPath?.let { File(it).parentFile?.parentFile } // launcher's directory's parent
        val icon = ownApp?.let { File(it, "lib/LS3_Bridge.png") }?.takeIf { it.isFile }?.absolutePath
        val command = buildList {
            add("notify-send")
            add("-a"); add("Communications Bridge")
            if (icon != null) { add("-i"); add(icon) }
            add(title)
            add(body)
        }
        // True only when notify-send exits within 5 seconds with code 0; false on timeout or failure.
        ProcessBuilder(command)
            .redirectErrorStream(true)
            .start()
            .let { it.waitFor(5, java.util.concurrent.TimeUnit.SECONDS) && it.exitValue() == 0 }
    }.getOrDefault(false)

    fun remove() {
        // Each step is wrapped separately, so a failed tray removal still lets the window be
        // disposed; calling remove twice does nothing.
        icon?.let { ti -> runCatching { SystemTray.getSystemTray().remove(ti) } }
        // The invisible host window is disposed of here as well.
        host?.let { w -> runCatching { w.dispose() } }
        icon = null
        host = null
    }

    /**
     * The popup is a Swing JPopupMenu of JMenuItems, with an explicit font,
     * rather than AWT's MenuItems.
     */
    private fun buildMenu(
        onOpen: () -> Unit,
        onQuit: () -> Unit,
        onCheckForUpdates: (() -> Unit)?,
    ): JPopupMenu {
        val font = Font("SansSerif", Font.PLAIN, 14)
        val menu = JPopupMenu()
        menu.border = BorderFactory.createEmptyBorder(4, 0, 4, 0)

        menu.add(buildMenuItem(font, "Open Communications Bridge", onOpen))
        if (onCheckForUpdates != null) {
            // The window is opened before the update check runs, so the check has somewhere to
            // show.
            menu.add(buildMenuItem(font, "Check for updates") {
                onOpen()
                onCheckForUpdates()
            })
        }
        menu.addSeparator()
        menu.add(buildMenuItem(font, "Quit", onQuit))
        return menu
    }

    private fun buildMenuItem(font: Font, text: String, action: () -> Unit): JMenuItem {
        val item = JMenuItem(text)
        item.font = font
        item.border = BorderFactory.createEmptyBorder(6, 14, 6, 22)
        // The action is queued and runs after the current click event has been handled.
        item.addActionListener { SwingUtilities.invokeLater { action() } }
        return item
    }
}
