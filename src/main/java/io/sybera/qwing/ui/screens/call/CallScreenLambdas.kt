package io.sybera.qwing.ui.screens.call

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * callAgainContent and closeContent point to CallAgainContent and CloseContent.
 */
object CallScreenLambdas {
    internal val callAgainContent: @Composable RowScope.() -> Unit = CallAgainContent

    internal val closeContent: @Composable RowScope.() -> Unit = CloseContent
}
