package io.sybera.qwing.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.unit.sp

/** Material type scale QwingTheme hands to MaterialTheme; the Material defaults. */
val qwingTypography = Typography()

/** Font sizes of the chat bubble text and its timestamp. */
object QwingTypography {
    val fontSizeMessage = 15.sp
    val fontSizeTimestamp = 11.sp
}
