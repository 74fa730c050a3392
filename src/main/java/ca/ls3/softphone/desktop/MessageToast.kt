/*
 * Keeps one toast at a time in Compose state and shows it as a small borderless dialog near the
 * top-right of the screen. Calls to show are posted to the Swing event thread, where a plain toast
 * never replaces an announcement. MessageToastWindow draws the toast and closes it after its
 * seconds run out, but not while the pointer hovers over it. FitWindowToContent measures the drawn
 * content, resizes the native window to match, and pulls the window back inside the screen.
 */
package ca.ls3.softphone.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogWindow
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberDialogState
import ca.ls3.softphone.ui.SoftphoneColors
import java.awt.GraphicsEnvironment
import java.awt.Window
import java.util.Locale
import javax.swing.SwingUtilities
import kotlin.math.ceil
import kotlin.math.min
import kotlinx.coroutines.delay

/** Holds the toast currently shown in the app. */
object MessageToast {
    /**
     * The id comes from System.nanoTime, so two toasts with the same text still differ, and the
     * close timer in MessageToastWindow restarts for each one. A secs value of zero or less turns
     * off auto-close.
     */
    class Toast(
        val id: Long,
        val title: String,
        val body: String,
        val calendar: Boolean,
        val key: Int,
        val secs: Int,
        // An announcement is never displaced by a plain toast.
        val announcement: Boolean = false,
    )

    /**
     * Held in snapshot state, so any composable that reads it recomposes when it changes; null
     * means no toast is shown.
     */
    var current: Toast? by mutableStateOf(null)

    /** [calendar]: a calendar reminder; [key]: the chat's key to open on a click;
     *  [announcement]: an announcement. */
    fun show(
        title: String,
        body: String,
        calendar: Boolean = false,
        key: Int = 0,
        popupSecs: Int = 8,
        announcement: Boolean = false,
    ) {
        // Toast changes run on the EDT.
        SwingUtilities.invokeLater {
            if (!announcement && current?.announcement == true) {
                // An announcement may replace anything, including another announcement.
                return@invokeLater  // Never overwrite an announcement.
            }
            current = Toast(System.nanoTime(), title, body, calendar, key, popupSecs, announcement)
        }
    }
}


// The container is measured at runtime and its size is applied directly to the native window,
// which is then moved back inside the screen bounds if needed.
@Composable
fun FitWindowToContent(window: java.awt.Window, content: @Composable () -> Unit) {
    // Measured size of the content in pixels; it stays zero until the first layout pass.
    var px by remember { mutableStateOf(IntSize.Zero) }
    LaunchedEffect(px) {
        if (px.width == 0 || px.height == 0) return@LaunchedEffect
        // The default transform gives the display scale, for example 2.0 at 200%; a missing or
        // non-positive scale falls back to 1.0.
        val scale = window.graphicsConfiguration?.defaultTransform?.scaleX?.takeIf { it > 0.0 } ?: 1.0
        // Rounding up keeps content from being clipped: 761 px at scale 2.0 is 380.5, which
        // becomes 381.
        val width = ceil(px.width / scale).toInt()
        val height = ceil(px.height / scale).toInt()
        if (window.width == width && window.height == height) return@LaunchedEffect
        window.setSize(width, height)
        val bounds = window.graphicsConfiguration?.bounds ?: return@LaunchedEffect
        // Clamps to the right edge first and the left edge last, so a window wider than the screen
        // lines up with its left side. With bounds x=0 and width 1920, a 381-wide window at x=1700
        // moves to 1539.
        val x = min(window.x, bounds.x + bounds.width - width).coerceAtLeast(bounds.x)
        val y = min(window.y, bounds.y + bounds.height - height).coerceAtLeast(bounds.y)
        if (x != window.x || y != window.y) window.setLocation(x, y)
    }
    // wrapContentSize lets the content take its natural size instead of filling the window, so
    // onSizeChanged reports the content's own size.
    Box(Modifier.wrapContentSize(Alignment.TopStart).onSizeChanged { px = it }) { content() }
}

/**
 * Draws one toast; clicking the card calls onOpen, while the close button and the timer both call
 * onClose.
 */
@Composable
fun MessageToastWindow(
    colors: SoftphoneColors,
    toast: MessageToast.Toast,
    onOpen: () -> Unit,
    onClose: () -> Unit,
) {
    // The inner row is 2 dp narrower so that the 1 dp inset on each side keeps the total at this
    // width.
    val width = 380.dp
    val linuxDesktop = remember {
        System.getProperty("os.name").lowercase(Locale.ROOT).contains("linux")
    }
    // The maximum window bounds leave out screen areas reserved by the desktop, such as taskbars.
    val bounds = remember { GraphicsEnvironment.getLocalGraphicsEnvironment().maximumWindowBounds }
    val position = if (linuxDesktop) {
        // On Linux the dialog is aligned to the top-right corner without using screen coordinates.
        WindowPosition(Alignment.TopEnd)
    } else {
        // Elsewhere it is placed 16 dp from the top-right corner of the usable screen bounds.
        WindowPosition(
            x = (bounds.x + bounds.width - 16).dp - width,
            y = (bounds.y + 16).dp,
        )
    }
    // The height is left unspecified so the dialog can start at its content size before
    // FitWindowToContent sets the exact size.
    val state = rememberDialogState(position = position, size = DpSize(width, Dp.Unspecified))
    val hover = remember { MutableInteractionSource() }
    val hovered by hover.collectIsHoveredAsState()
    // Keyed on the toast id and the hover state, so a new toast or any hover change restarts the
    // countdown. While hovered there is no countdown, and moving the pointer away starts the full
    // time again; 8 secs is an 8000 ms delay.
    LaunchedEffect(toast.id, hovered) {
        if (!hovered && toast.secs > 0) {
            delay(toast.secs * 1_000L)
            onClose()
        }
    }
    // With no decoration and a transparent background, only the rounded card is visible. The
    // dialog stays above other windows and does not take focus.
    DialogWindow(
        onCloseRequest = onClose,
        state = state,
        undecorated = true,
        transparent = true,
        resizable = false,
        alwaysOnTop = true,
        focusable = false,
        title = toast.title,
        icon = painterResource("app-icon.png"),
    ) {
        // window is this dialog's own AWT window, so the measured size is applied to the dialog
        // itself.
        FitWindowToContent(window) {
            val announcement = toast.announcement
            // The 1 dp inset is part of the measured size.
            Box(Modifier.padding(1.dp)) {
                // The second background lays a translucent notice tint over the surface color for
                // announcements. hoverable feeds the interaction source that pauses the close
                // timer.
                Row(
                    modifier = Modifier
                        .width(width - 2.dp)
                        .background(colors.surface, RoundedCornerShape(14.dp))
                        .background(
                            if (announcement) colors.notice.copy(alpha = 0.16f) else Color.Transparent,
                            RoundedCornerShape(14.dp)
                        )
                        .border(
                            width = if (announcement) 2.dp else 1.dp,
                            color = if (announcement) colors.notice else colors.border,
                            shape = RoundedCornerShape(14.dp)
                        )
                        .hoverable(hover)
                        .clickable(role = Role.Button, onClick = onOpen)
                        .padding(start = 16.dp, top = 12.dp, end = 6.dp, bottom = 14.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    if (announcement) {
                        // Only announcements get the leading icon.
                        Icon(Icons.Filled.Campaign, null, Modifier.padding(top = 2.dp).size(22.dp), tint = colors.notice)
                    }
                    Column(
                        modifier = Modifier.weight(1f).padding(top = 2.dp),
                        verticalArrangement = Arrangement.spacedBy(3.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // The title is kept to a single line and cut off with an ellipsis.
                        Text(
                            toast.title, color = if (announcement) colors.notice else colors.text,
                            fontSize = 14.sp, fontWeight = if (announcement) FontWeight.Bold else FontWeight.SemiBold,
                            maxLines = 1, overflow = TextOverflow.Ellipsis,
                        )
                        // Announcements may show up to five lines of body text, plain toasts
                        // three.
                        Text(
                            toast.body,
                            color = if (announcement) colors.text else colors.muted,
                            fontSize = 13.sp,
                            lineHeight = 18.sp,
                            maxLines = if (announcement) 5 else 3,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    // A 32 dp target of its own that calls onClose instead of the card's onOpen.
                    Box(
                        Modifier.size(32.dp)
                            .clickable(role = Role.Button, onClick = onClose),
                        Alignment.Center,
                    ) {
                        // "Dismiss" is the label that accessibility tools read for this icon.
                        Icon(
                            Icons.Filled.Close, "Dismiss", Modifier.size(16.dp),
                            tint = colors.muted,
                        )
                    }
                }
            }
        }
    }
}
