/*
 * Runs account recovery from a list of phrase words through the auth repository, publishing
 * progress, a failure message, the recovered name and a completion flag as Compose state for the
 * screen.
 */
package io.sybera.qwing.ui.screens.auth

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import io.sybera.qwing.data.repository.AuthRepository
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

@HiltViewModel
class RecoveryViewModel @Inject constructor(private val authRepo: AuthRepository) : ViewModel() {
    var working by mutableStateOf(false); private set
    var error by mutableStateOf<String?>(null); private set
    var restoredName by mutableStateOf<String?>(null); private set
    var done by mutableStateOf(false); private set

    /**
     * Clears any earlier error before starting, and the finally block resets working whether the
     * call returns or throws.
     */
    fun restore(words: List<String>): Job = viewModelScope.launch {
        working = true; error = null
        try {
            val u = authRepo.loginFromMnemonic(words)
            // Falls back to username when displayName is null.
            restoredName = u.displayName ?: u.username
            done = true
        } catch (e: Exception) {
            error = "Account not found, or wrong phrase."
        } finally { working = false }
    }
}
