/*
 * Holds Compose-observable onboarding state and runs registration calls on viewModelScope.
 * generatePhrase fills generatedWords, and finishMnemonic later submits that same list, so
 * generation must succeed first. Each coroutine sets working before its repository call and clears
 * it in finally, while failures go to error until clearError resets it.
 */
package io.sybera.qwing.ui.screens.onboarding

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import io.sybera.qwing.data.local.SecurePrefs
import io.sybera.qwing.data.repository.AuthRepository
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * State-holder for the onboarding wizard: the generated phrase, the last
 * error and the busy flag, plus the repository calls that drive them.
 */
@HiltViewModel
class OnboardingViewModel @Inject constructor(
    private val authRepo: AuthRepository,
    private val securePrefs: SecurePrefs,
) : ViewModel() {
    /**
     * Stays empty until generatePhrase succeeds; each generation clears the previous list first, so
     * a failed generation leaves it empty.
     */
    var generatedWords by mutableStateOf<List<String>>(emptyList())
        private set
    var error by mutableStateOf<String?>(null)
        private set
    var working by mutableStateOf(false)
        private set

    fun generatePhrase() = viewModelScope.launch {
        generatedWords = emptyList()
        working = true
        try {
            generatedWords = authRepo.beginMnemonicRegistration().words
        } catch (e: Exception) {
            // Uses a fixed text when the exception has no message, whereas the finish methods
            // embed the message directly, which shows as "null" when absent.
            error = e.message ?: "phrase generation failed"
        } finally {
            working = false
        }
    }

    fun clearError() { error = null }

    fun setProfileChoices(displayName: String, avatarEmoji: String?, avatarColor: String?) {
        // A blank name such as "  " is stored as null rather than as whitespace.
        securePrefs.displayName = displayName.takeIf { it.isNotBlank() }
        securePrefs.avatarEmoji = avatarEmoji
        securePrefs.avatarColor = avatarColor
    }

    fun finishMnemonic(onDone: () -> Unit) = viewModelScope.launch {
        working = true
        try {
            // Submits whatever generatedWords holds now, so it relies on an earlier
            // generatePhrase; onDone runs only if this call does not throw.
            authRepo.completeMnemonicRegistration(generatedWords)
            onDone()
        } catch (e: Exception) {
            error = "Registration failed: ${e.message}"
        } finally {
            working = false
        }
    }

    fun finishNoRecovery(onDone: () -> Unit) = viewModelScope.launch {
        working = true
        try {
            // Keys are generated before login; if either throws, onDone is skipped.
            authRepo.generateKeys()
            authRepo.login()
            onDone()
        } catch (e: Exception) {
            error = "Registration failed: ${e.message}"
        } finally {
            working = false
        }
    }
}
