package io.sybera.qwing.ui.screens.onboarding

/** A multiple-choice challenge: which word was at [position] in the phrase? */
internal data class VerifyChallenge(
    val position: Int,
    val correct: String,
    val options: List<String>,
)
