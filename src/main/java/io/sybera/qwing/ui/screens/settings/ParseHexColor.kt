package io.sybera.qwing.ui.screens.settings

import androidx.compose.ui.graphics.Color

/** "#RRGGBB" or "#AARRGGBB" as a Color; null for anything else. */
fun parseHexColor(hex: String): Color? =
    runCatching { Color(android.graphics.Color.parseColor(hex)) }.getOrNull()
