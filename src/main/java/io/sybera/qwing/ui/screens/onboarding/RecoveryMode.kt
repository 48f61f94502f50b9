package io.sybera.qwing.ui.screens.onboarding

/**
 * Recovery choice the user makes on the mode picker.
 *
 *   - [Mnemonic] is the word-phrase flow.
 *   - [None] skips the recovery phrase.
 */
enum class RecoveryMode {
    /**
     * None is an enum constant, distinct from a Kotlin null.
     */
    Mnemonic, None,
}
