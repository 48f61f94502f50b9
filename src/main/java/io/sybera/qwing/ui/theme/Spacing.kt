/*
 * Fixed spacing scale in 4 dp steps, plus a separate 60 dp statusBar value.
 */
package io.sybera.qwing.ui.theme

import androidx.compose.ui.unit.dp

object Spacing {
    val xs = 4.dp
    val sm = 8.dp
    val md = 12.dp
    val lg = 16.dp
    val xl = 20.dp
    val xxl = 24.dp
    val statusBar = 60.dp
}
