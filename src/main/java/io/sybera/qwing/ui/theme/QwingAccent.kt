package io.sybera.qwing.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * User-selectable accent-color preference.
 *
 * Each preset has a [bright] color plus a deeper [shade] for gradients and "dark"
 * roles. Applied by [withAccent].
 */
enum class QwingAccent(val id: String, val bright: Color, val shade: Color) {
    Indigo("indigo", Color(0xFF6C5CE7), Color(0xFF4A3FB0)),
    Emerald("emerald", Color(0xFF2ECC71), Color(0xFF1E9E54)),
    Sunset("sunset", Color(0xFFFF6B6B), Color(0xFFD64545)),
    Amber("amber", Color(0xFFFFB020), Color(0xFFCC8A12)),
    Rose("rose", Color(0xFFFF4D8D), Color(0xFFD63A72));

    companion object {
        /**
         * Returns null for a null or unrecognised id, so callers choose their own fallback. Ids
         * must stay unique, because only the first match is returned.
         */
        fun fromId(id: String?): QwingAccent? = entries.firstOrNull { it.id == id }
    }
}
