package io.sybera.qwing.ui.screens.chats

// Does nothing when invoked.
internal object ChatScreenEmptyAction : () -> Unit {
    /**
     * Invoking it has no side effects, so it may be called any number of times.
     */
    override fun invoke() {
    }
}
