package io.sybera.qwing.ui.screens.onboarding

/**
 * The screens in the onboarding wizard.
 */
internal sealed interface Step {
    /**
     * Data objects give each single-instance step a readable toString and stable equality.
     */
    data object Welcome : Step
    data object ChooseMode : Step
    data object MnemonicDisplay : Step
    data object MnemonicVerify : Step
    data object NoRecoveryConfirm : Step

    /** Profile setup; [pendingMnemonic] marks whether a mnemonic is involved. */
    data class SetupProfile(val pendingMnemonic: Boolean) : Step
}
