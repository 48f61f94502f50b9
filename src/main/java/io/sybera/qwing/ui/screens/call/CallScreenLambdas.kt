package io.sybera.qwing.ui.screens.call

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * lambda_1 and lambda_2 point to CallAgainContent and CloseContent.
 */
object CallScreenLambdas {
    internal val lambda_1: @Composable RowScope.() -> Unit = CallAgainContent

    internal val lambda_2: @Composable RowScope.() -> Unit = CloseContent
}
