/*
 * Shows a card that loads the advanced network settings once from `Platform.advancedNet`, lets the
 * user edit them in local state and writes them back through `hooks.save` when Save is pressed.
 * Every edit sets `dirty`, which turns the button into an enabled "Save". Pressing it checks the
 * port, but only while the proxy switch is on, and turns the site text into a rule list. A
 * non-null result from `hooks.save` is shown as the error and leaves the page dirty so the user
 * can try again. The status line is polled from `hooks.status()` while the page is composed and is
 * also read right after each save. `SwitchLine` puts a title and hint beside a `ToggleSwitch`.
 */
package ca.ls3.softphone.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * The advanced network settings: the routing switches the platform offers and the
 * list of sites that go through the Bridge. Draws nothing when the platform has no
 * advanced network hooks.
 */
@Composable
fun AdvancedNetSettingsPage(c: SoftphoneColors) {
    val hooks = Platform.advancedNet ?: return
    // The loaded settings are read once, when the page enters composition. Later saves do not
    // refresh this value, so the port fallback on save keeps using the port loaded when the page
    // opened.
    val saved = remember { hooks.get() }
    var proxy by remember { mutableStateOf(saved.proxy) }
    var port by remember { mutableStateOf(saved.port.toString()) }
    var whole by remember { mutableStateOf(saved.whole) }
    // The rules are joined with newlines so each one shows on its own line. Saving splits on
    // newlines, commas and spaces, so the text round-trips to the same list.
    var list by remember { mutableStateOf(saved.list.joinToString("\n")) }
    var error by remember { mutableStateOf<String?>(null) }
    var status by remember { mutableStateOf(hooks.status()) }
    // `dirty` starts false, so the button reads "Saved" and ignores clicks until the first edit.
    var dirty by remember { mutableStateOf(false) }

    // Refresh the status line every two seconds while the page is open.
    LaunchedEffect(Unit) {
        // The loop has no exit of its own. It stops when the effect's coroutine is cancelled as
        // the page leaves composition, which `delay` observes. Because the effect is keyed on
        // `Unit`, only one loop runs per visit.
        while (true) {
            status = hooks.status()
            delay(2000)
        }
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp)
            .background(c.surface, RoundedCornerShape(10.dp))
            .border(1.dp, c.borderSoft, RoundedCornerShape(10.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // A hidden switch still sends its loaded value on save, because `proxy` and `whole` are
        // always passed to `AdvancedNetSettings`.
        if (hooks.proxyOffered) {
            SwitchLine(
                c,
                "Use the Bridge for other apps",
                "Browsers and most apps on this computer follow it on their own. Turn it off to go back to normal.",
                proxy,
            ) { proxy = it; dirty = true }
        }
        if (hooks.wholeOffered) {
            SwitchLine(
                c,
                "Whole phone through the Bridge",
                "Every app on this phone. It uses the phone's VPN slot, so it will not start while another VPN is on.",
                whole,
            ) { whole = it; dirty = true }
        }

        Text("Only these sites", color = c.text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, fontFamily = sans)
        Text(
            "One per line: example.com, *.example.com (the site and everything under it) or an address (203.0.113.5, 203.0.113.0/24). Leave it empty to send everything.",
            color = c.muted,
            fontSize = 12.sp,
            fontFamily = sans,
        )
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 110.dp)
                .background(c.inputBackground, RoundedCornerShape(8.dp))
                .border(
                    1.dp,
                    if (error != null) c.danger else c.borderSoft,
                    RoundedCornerShape(8.dp),
                )
                .padding(10.dp),
        ) {
            BasicTextField(
                value = list,
                onValueChange = { list = it; dirty = true },
                textStyle = TextStyle(color = c.text, fontSize = 13.sp, fontFamily = sans),
                cursorBrush = SolidColor(c.accent),
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 90.dp),
            )
            // `Box` stacks its children, so this placeholder draws over the empty text field
            // rather than below it.
            if (list.isEmpty()) {
                Text("Empty: everything", color = c.muted, fontSize = 13.sp, fontFamily = sans)
            }
        }

        // The port field appears only while the proxy is on, which matches the save check: the
        // port is validated only when `proxy` is true.
        if (hooks.proxyOffered && proxy) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "For apps that ignore this computer's setting: proxy 127.0.0.1 :",
                    color = c.muted,
                    fontSize = 12.sp,
                    fontFamily = sans,
                )
                Spacer(Modifier.width(6.dp))
                Box(
                    modifier = Modifier
                        .width(80.dp)
                        .background(c.inputBackground, RoundedCornerShape(8.dp))
                        .border(1.dp, c.borderSoft, RoundedCornerShape(8.dp))
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                ) {
                    BasicTextField(
                        value = port,
                        onValueChange = { port = it.filter(Char::isDigit).take(5); dirty = true },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        textStyle = TextStyle(color = c.text, fontSize = 12.sp, fontFamily = sans),
                        cursorBrush = SolidColor(c.accent),
                    )
                }
            }
        }

        error?.let { Text(it, color = c.danger, fontSize = 12.sp, fontFamily = sans) }

        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .background(if (dirty) c.fill else c.borderSoft, RoundedCornerShape(8.dp))
                    .clickable(enabled = dirty) {
                        // An empty or blank port gives null here rather than throwing.
                        val p = port.trim().toIntOrNull()
                        // With the proxy on, "1024" or an empty port sets this error and saves
                        // nothing. With the proxy off, an empty port passes this check, and the
                        // save falls back to the loaded port.
                        if (proxy && (p == null || p !in 1025..65535)) {
                            error = "The port is a number from 1025 to 65535."
                            return@clickable
                        }
                        val rules = list.split('\n', ',', ' ')
                            .map { it.trim() }
                            .filter { it.isNotEmpty() }
                        // A successful save returns null, which also clears any earlier error
                        // message.
                        error = hooks.save(AdvancedNetSettings(proxy, p ?: saved.port, whole, rules))
                        dirty = error != null
                        // The status is read right away so the result of the save shows before the
                        // next two-second poll.
                        status = hooks.status()
                    }
                    .padding(horizontal = 16.dp, vertical = 9.dp),
            ) {
                Text(
                    if (dirty) "Save" else "Saved",
                    color = if (dirty) c.onFill else c.muted,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = sans,
                )
            }
            Spacer(Modifier.width(12.dp))
            // The status text takes the remaining row width, so a long message wraps next to the
            // button instead of pushing it aside.
            if (status.isNotEmpty()) {
                Text(status, color = c.muted, fontSize = 12.sp, fontFamily = sans, modifier = Modifier.weight(1f))
            }
        }
        Spacer(Modifier.height(2.dp))
    }
}

/**
 * Lays out one labelled switch. The title and hint column takes all width left over after the
 * toggle and keeps a 12 dp gap from it. Each change is passed straight to `onChange`, and the
 * caller owns the state.
 */
@Composable
private fun SwitchLine(
    c: SoftphoneColors,
    title: String,
    hint: String,
    on: Boolean,
    onChange: (Boolean) -> Unit,
) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f).padding(end = 12.dp)) {
            Text(title, color = c.text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, fontFamily = sans)
            Text(hint, color = c.muted, fontSize = 12.sp, fontFamily = sans)
        }
        ToggleSwitch(on, c, onChange)
    }
}
