package io.sybera.qwing.ui.components

/**
 * The chat backdrops [QwingChatBackground] draws. [id] is the value stored in SecurePrefs
 * (chatBackgroundStyle and the per-chat overrides); [displayName] labels the settings chip.
 */
enum class QwingChatBackgroundStyle(val id: String, val displayName: String) {
    NONE("none", "None"),
    LATTICE("lattice", "Lattice"),
    DOTS("dots", "Dots"),
    FOREST("forest", "Forest"),
    OCEAN("ocean", "Ocean"),
    SUNSET("sunset", "Sunset"),
    AURORA("aurora", "Aurora");

    companion object {
        /** A null or unknown id gives LATTICE, the default SecurePrefs stores. */
        fun fromId(id: String?): QwingChatBackgroundStyle = entries.firstOrNull { it.id == id } ?: LATTICE
    }
}
