/*
 * Holds one re-enrollment's state as Compose state: init fetches fresh words, confirm sends those
 * same words back to complete enrollment, and done or error records the outcome. The setters are
 * private, so only these coroutines and clearError change the values.
 */
package io.sybera.qwing.ui.screens.settings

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
class EnrollViewModel @Inject constructor(
    private val authRepo: AuthRepository,
) : ViewModel() {

    var words by mutableStateOf<List<String>>(emptyList())
        private set
    var error by mutableStateOf<String?>(null)
        private set
    var done by mutableStateOf(false)
        private set

    init {
        viewModelScope.launch {
            try {
                words = authRepo.beginMnemonicEnrollment().words
            } catch (e: Exception) {
                error = "Could not make a recovery phrase: ${e.message}"
            }
        }
    }

    fun clearError() { error = null }

    /**
     * Each call starts a new coroutine; on failure done stays false and words are kept, so confirm
     * can run again.
     */
    fun confirm(): Job = viewModelScope.launch {
        try {
            authRepo.completeMnemonicEnrollment(words)
            done = true
        } catch (e: Exception) {
            error = "Re-keying failed: ${e.message}"
        }
    }
}
