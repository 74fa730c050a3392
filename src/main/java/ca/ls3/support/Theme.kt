/*
 * Supplies the app's colours and type styles to Compose. LS3Theme resolves a ThemeChoice to a dark
 * flag and takes a palette from Platform.palette when one is set, or else LightPalette or
 * DarkPalette. It maps a few palette colours onto a Material 3 colour scheme and publishes the
 * full palette through LocalPalette for colours Material has no slot for. hostPalette builds such
 * a palette by overriding fields of the built-in one for the mode, and hexColor turns #RRGGBB text
 * into a Color.
 */
package ca.ls3.support

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Light-mode values, also the default of LocalPalette; foreground colours are paired with the
 * surface they sit on, such as onAccent with accent and onNotice with notice.
 */
val LightPalette = Palette(
    ground = Color(0xFFF3F4F6),
    card = Color.White,
    well = Color(0xFFF7F8FA),
    line = Color(0xFFE3E6EA),
    ink = Color(0xFF0E1116),
    ink2 = Color(0xFF262D38),
    muted = Color(0xFF5A6371),
    faint = Color(0xFF8A929F),
    accent = Color(0xFF3E6B1B),
    onAccent = Color.White,
    accentTint = Color(0xFFEAF4DF),
    ok = Color(0xFF137A4B),
    okBg = Color(0xFFE5F5EC),
    warn = Color(0xFF8A4B05),
    warnBg = Color(0xFFFFF2DE),
    bad = Color(0xFFB42318),
    badBg = Color(0xFFFDE8E6),
    side = Color(0xFF0C0F14),
    sideInk = Color(0xFFAEB6C2),
    bubbleMine = Color(0xFF3E6B1B),
    onBubbleMine = Color.White,
    notice = Color(0xFFB95A14),
    onNotice = Color(0xFFFFFFFF),
    select = Color(0xFFE6E9ED),
    dark = false,
)

/**
 * Dark counterpart with the same fields; sideInk and onBubbleMine match the light palette exactly.
 */
val DarkPalette = Palette(
    ground = Color(0xFF0B0E13),
    card = Color(0xFF12161D),
    well = Color(0xFF0F1319),
    line = Color(0xFF262D38),
    ink = Color(0xFFE9EDF3),
    ink2 = Color(0xFFC9D0DB),
    muted = Color(0xFF97A1AF),
    faint = Color(0xFF6F7987),
    accent = Color(0xFF8FC655),
    onAccent = Color(0xFF1D3309),
    accentTint = Color(0xFF1C2A12),
    ok = Color(0xFF4CD38B),
    okBg = Color(0xFF0F2A1D),
    warn = Color(0xFFF2B35B),
    warnBg = Color(0xFF2D2010),
    bad = Color(0xFFFF7A6E),
    badBg = Color(0xFF33130F),
    side = Color(0xFF07090D),
    sideInk = Color(0xFFAEB6C2),
    bubbleMine = Color(0xFF365C1C),
    onBubbleMine = Color.White,
    notice = Color(0xFFF08C2E),
    onNotice = Color(0xFF2A1605),
    select = Color(0xFF1C222B),
    dark = true,
)

/**
 * Reads outside any provider get LightPalette, and because the local is static, a new palette from
 * LS3Theme recomposes everything under the provider rather than only the readers.
 */
val LocalPalette = staticCompositionLocalOf { LightPalette }

/**
 * Builds a palette from a host app's colours, starting from the built-in palette for the mode.
 * [fill] and [onFill] default to [accent] and [onAccent].
 */
fun hostPalette(
    dark: Boolean,
    ground: Color,
    card: Color,
    well: Color,
    line: Color,
    ink: Color,
    muted: Color,
    accent: Color,
    onAccent: Color,
    accentTint: Color,
    mine: Color,
    bad: Color,
    notice: Color,
    onNotice: Color,
    fill: Color = accent,
    onFill: Color = onAccent,
): Palette {
    // Some fields are derived rather than passed: ink2 reuses ink, side reuses ground, and sideInk
    // reuses muted. select is ink at 7 percent alpha in dark mode or 6 percent in light,
    // composited over ground, so the stored colour is opaque.
    val base = if (dark) DarkPalette else LightPalette
    // Fields not listed here keep the built-in values for the mode, such as the ok, warn and badBg
    // colours.
    return base.copy(
        ground = ground,
        card = card,
        well = well,
        line = line,
        ink = ink,
        ink2 = ink,
        muted = muted,
        faint = muted.copy(alpha = 0.75f),
        accent = accent,
        onAccent = onAccent,
        accentTint = accentTint,
        bad = bad,
        side = ground,
        sideInk = muted,
        bubbleMine = mine,
        onBubbleMine = ink,
        notice = notice,
        onNotice = onNotice,
        select = ink.copy(alpha = if (dark) 0.07f else 0.06f).compositeOver(ground),
        fill = fill,
        onFill = onFill,
    )
}

/** Parse a #RRGGBB string into a Color; returns [fallback] when it can't be parsed. */
fun hexColor(hex: String, fallback: Color = Color(0xFFD6E2FF)): Color = runCatching {
    // Surrounding whitespace and one leading # are dropped, so " #1A2B3C " and "1A2B3C" parse
    // alike.
    val h = hex.trim().removePrefix("#")
    // runCatching is inline, so this return exits hexColor itself; a three-digit or eight-digit
    // string yields the fallback.
    if (h.length != 6) return fallback
    // Six hex digits fill only the low 24 bits, and OR-ing with 0xFF000000 makes the colour fully
    // opaque; a non-hex character makes toLong throw, which getOrElse turns into the fallback.
    Color(0xFF000000 or (h.toLong(16)))
}.getOrElse { fallback }

/**
 * Rebuilt from the library defaults on every LS3Theme composition; the result depends only on dark
 * and Platform.fontFamily.
 */
private fun typography(dark: Boolean): Typography {
    val d = Typography()
    // In dark mode, Medium weights drop to Normal (applied to title and label styles).
    val demote: (TextStyle) -> TextStyle = {
        if (dark && it.fontWeight == FontWeight.Medium) it.copy(fontWeight = FontWeight.Normal) else it
    }
    // Zero letter spacing on every style.
    val letter: (TextStyle) -> TextStyle = { it.copy(letterSpacing = 0.sp) }
    // demote runs before letter, so in dark mode titleLarge ends with Normal weight and zero
    // spacing, while styles whose default weight is not Medium keep their weight.
    val base = d.copy(
        displayLarge = letter(d.displayLarge),
        displayMedium = letter(d.displayMedium),
        displaySmall = letter(d.displaySmall),
        headlineLarge = letter(d.headlineLarge),
        headlineMedium = letter(d.headlineMedium),
        headlineSmall = letter(d.headlineSmall),
        titleLarge = letter(demote(d.titleLarge)),
        titleMedium = letter(demote(d.titleMedium)),
        titleSmall = letter(demote(d.titleSmall)),
        bodyLarge = letter(d.bodyLarge),
        bodyMedium = letter(d.bodyMedium),
        bodySmall = letter(d.bodySmall),
        labelLarge = letter(demote(d.labelLarge)),
        labelMedium = letter(demote(d.labelMedium)),
        labelSmall = letter(demote(d.labelSmall)),
    )
    // With no family set, the spacing and weight changes are the whole result; otherwise the
    // family is layered over base, keeping its sizes, weights and spacing.
    val family = Platform.fontFamily ?: return base
    return base.copy(
        displayLarge = base.displayLarge.copy(fontFamily = family),
        displayMedium = base.displayMedium.copy(fontFamily = family),
        displaySmall = base.displaySmall.copy(fontFamily = family),
        headlineLarge = base.headlineLarge.copy(fontFamily = family),
        headlineMedium = base.headlineMedium.copy(fontFamily = family),
        headlineSmall = base.headlineSmall.copy(fontFamily = family),
        titleLarge = base.titleLarge.copy(fontFamily = family),
        titleMedium = base.titleMedium.copy(fontFamily = family),
        titleSmall = base.titleSmall.copy(fontFamily = family),
        bodyLarge = base.bodyLarge.copy(fontFamily = family),
        bodyMedium = base.bodyMedium.copy(fontFamily = family),
        bodySmall = base.bodySmall.copy(fontFamily = family),
        labelLarge = base.labelLarge.copy(fontFamily = family),
        labelMedium = base.labelMedium.copy(fontFamily = family),
        labelSmall = base.labelSmall.copy(fontFamily = family),
    )
}

/**
 * Callers read Material slots from MaterialTheme.colorScheme and every other colour through
 * LocalPalette.
 */
@Composable
fun LS3Theme(choice: ThemeChoice, content: @Composable () -> Unit) {
    // System follows the device setting and is read again when the configuration changes.
    val dark = when (choice) {
        ThemeChoice.System -> isSystemInDarkTheme()
        ThemeChoice.Light -> false
        ThemeChoice.Dark -> true
    }
    // A host app may supply its own palette; otherwise the built-in one for the mode is used.
    val palette = Platform.palette?.invoke(dark) ?: if (dark) DarkPalette else LightPalette
    // Both branches pass the same eight mappings; the dark and light builders differ only in their
    // defaults for slots not named here.
    val scheme = if (dark) {
        darkColorScheme(
            primary = palette.accent,
            onPrimary = palette.onAccent,
            background = palette.ground,
            onBackground = palette.ink,
            surface = palette.card,
            onSurface = palette.ink,
            error = palette.bad,
            outline = palette.line,
        )
    } else {
        lightColorScheme(
            primary = palette.accent,
            onPrimary = palette.onAccent,
            background = palette.ground,
            onBackground = palette.ink,
            surface = palette.card,
            onSurface = palette.ink,
            error = palette.bad,
            outline = palette.line,
        )
    }
    // Keep the shared dark flag in step with the resolved mode.
    if (Wt.dark != dark) Wt.dark = dark
    CompositionLocalProvider(LocalPalette provides palette) {
        // typography gets the same flag as the colour scheme, so weights and colours switch mode
        // together.
        MaterialTheme(colorScheme = scheme, typography = typography(dark), content = content)
    }
}
