/*
 * Value pair of a display label and an integer seconds count, compared on both fields.
 */
package io.sybera.qwing.ui.screens.chats

data class SelfDestructOption(val label: String, val seconds: Int)
