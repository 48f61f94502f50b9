/*
 * Holds fifteen composable content values as fields of one object, so each field is set once when
 * the object is first used and every read returns that same reference. The fields fall into three
 * kinds by parameter type: content given a RowScope, content given a LazyItemScope, and content
 * that takes no argument. Callers read a field and pass it on as a content slot.
 */
package io.sybera.qwing.ui.screens.chats

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * A field's number does not match the suffix of the value it holds. For example, lambda_2 holds
 * ComposableSingletonsGroupInfoScreenKt8 and lambda_10 holds
 * ComposableSingletonsGroupInfoScreenKt2, so match fields by their assigned value, not by number.
 */
internal object ComposableSingletonsGroupInfoScreenKt {
    internal val lambda_1: @Composable (RowScope) -> Unit = ComposableSingletonsGroupInfoScreenKt1
    internal val lambda_2: @Composable (RowScope) -> Unit = ComposableSingletonsGroupInfoScreenKt8
    internal val lambda_3: @Composable () -> Unit = ComposableSingletonsGroupInfoScreenKt9
    internal val lambda_4: @Composable (RowScope) -> Unit = ComposableSingletonsGroupInfoScreenKt10
    internal val lambda_5: @Composable (RowScope) -> Unit = ComposableSingletonsGroupInfoScreenKt11
    internal val lambda_6: @Composable () -> Unit = ComposableSingletonsGroupInfoScreenKt12
    internal val lambda_7: @Composable (RowScope) -> Unit = ComposableSingletonsGroupInfoScreenKt13
    internal val lambda_8: @Composable (RowScope) -> Unit = ComposableSingletonsGroupInfoScreenKt14
    internal val lambda_9: @Composable () -> Unit = ComposableSingletonsGroupInfoScreenKt15
    /**
     * These two are the only fields typed for LazyItemScope, so only they fit a lazy list's item
     * content.
     */
    internal val lambda_10: @Composable (LazyItemScope) -> Unit = ComposableSingletonsGroupInfoScreenKt2
    internal val lambda_11: @Composable (LazyItemScope) -> Unit = ComposableSingletonsGroupInfoScreenKt3
    internal val lambda_12: @Composable (RowScope) -> Unit = ComposableSingletonsGroupInfoScreenKt4
    internal val lambda_13: @Composable (RowScope) -> Unit = ComposableSingletonsGroupInfoScreenKt5
    internal val lambda_14: @Composable (RowScope) -> Unit = ComposableSingletonsGroupInfoScreenKt6
    internal val lambda_15: @Composable () -> Unit = ComposableSingletonsGroupInfoScreenKt7
}
