/*
 * Reads stored phrase words once at construction, turning a null result into an empty list; later
 * storage changes are not reflected.
 */
package io.sybera.qwing.ui.screens.settings

import androidx.lifecycle.ViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import io.sybera.qwing.data.repository.AuthRepository
import javax.inject.Inject

@HiltViewModel
class RecoveryPhraseViewModel @Inject constructor(
    authRepo: AuthRepository,
) : ViewModel() {
    val words: List<String> = authRepo.getStoredMnemonicWords() ?: emptyList()
}
