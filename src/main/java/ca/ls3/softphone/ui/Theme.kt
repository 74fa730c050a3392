package ca.ls3.softphone.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily

/** The typeface the ui sets its text in. */
val sans: FontFamily = FontFamily.SansSerif

/** Dark palette. */
val darkColors = SoftphoneColors(
    Color(0xFF1F1F1F),
    Color(0xFF292929),
    Color(0xFF2B2B2B),
    Color(0xFF333333),
    Color(0xFFE6E6E6),
    Color(0xFFADADAD),
    Color(0xFF86EFAC),
    Color(0xFF052E16),
    Color(0xFF14532D),
    Color(0xFFBBF7D0),
    Color(0xFFE5484D),
    Color(0xFFFFFFFF),
    Color(0xFF1A1A1A),
    Color(0xFF141414),
    Color(0xFF2E2E2E),
    Color(0xFF3A3A3A),
    Color(0xFFF08C2E),
    Color(0xFF2A1605),
    Color(0xFF141414),
    Color(0xFF333333),
    Color(0xFFD6D6D6),
    Color(0xFF1F3A28),
    Color(0xFF1F3A28),
    Color(0xFF292929),
    listOf(Color(0xFF7FA6D9), Color(0xFFC08BD0), Color(0xFF8CC98A), Color(0xFFD9A96A)),
)

/** Light palette. */
val lightColors = SoftphoneColors(
    Color(0xFFF5F5F5),
    Color(0xFFFFFFFF),
    Color(0xFFE1E1E1),
    Color(0xFFD8DCE3),
    Color(0xFF242424),
    Color(0xFF616161),
    Color(0xFF15803D),
    Color(0xFFFFFFFF),
    Color(0xFFDCFCE7),
    Color(0xFF166534),
    Color(0xFFCC3238),
    Color(0xFFFFFFFF),
    Color(0xFFFFFFFF),
    Color(0xFFFFFFFF),
    Color(0xFFEBEBEB),
    Color(0xFFE1E1E1),
    Color(0xFFD9741C),
    Color(0xFFFFFFFF),
    Color(0xFFEBEBEB),
    Color(0xFFE2E5EA),
    Color(0xFF4B5563),
    Color(0xFFDCFCE7),
    Color(0xFFDCFCE7),
    Color(0xFFFFFFFF),
    listOf(Color(0xFF2F5E9E), Color(0xFF8A3F9C), Color(0xFF3F7A3C), Color(0xFF9A6520)),
)
