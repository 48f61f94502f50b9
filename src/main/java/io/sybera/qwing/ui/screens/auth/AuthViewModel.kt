/*
 * Drives the welcome, profile and login screens by holding one AuthUiState in a StateFlow, which
 * every handler replaces with a copy. onGetStarted and onBackToWelcome only switch steps.
 * onDisplayNameChanged stores the name that onContinueWithProfile saves after it has generated
 * keys, logged in and cleared the local database. onLogin can take a registration-lock PIN and
 * opens the PIN dialog on some 403 replies. friendlyAuthError turns the failures of both flows
 * into short messages.
 */
package io.sybera.qwing.ui.screens.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import io.sybera.qwing.data.local.QwingDatabase
import io.sybera.qwing.data.repository.AuthRepository
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.inject.Inject
import javax.net.ssl.SSLException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.HttpException

@HiltViewModel
class AuthViewModel @Inject constructor(
    private val authRepo: AuthRepository,
    private val db: QwingDatabase
) : ViewModel() {

    /**
     * The starting flags are read from the repository once, at construction. hasKeys is true
     * whenever currentUser is non-null.
     */
    private val _uiState = MutableStateFlow(AuthUiState(isAuthenticated = authRepo.isAuthenticated, hasKeys = authRepo.currentUser != null))
    val uiState: StateFlow<AuthUiState> = _uiState.asStateFlow()

    fun onGetStarted() {
        _uiState.value = _uiState.value.copy(step = AuthStep.SETUP_PROFILE, error = null)
    }

    fun onDisplayNameChanged(name: String) {
        // Input longer than 30 characters is rejected whole, not truncated, so the state keeps the
        // last accepted name.
        if (name.length <= 30) {
            _uiState.value = _uiState.value.copy(displayName = name)
        }
    }

    fun onContinueWithProfile() {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // An exception from key generation or from login falls to the outer catch, which
                // sends the user back to SETUP_PROFILE.
                _uiState.value = _uiState.value.copy(step = AuthStep.GENERATING_KEYS, isLoading = true, error = null, generationProgress = "Creating your secure identity...")
                authRepo.generateKeys()

                _uiState.value = _uiState.value.copy(generationProgress = "Connecting to the network...")
                val user = authRepo.login()

                // Start the new account with an empty local database
                withContext(Dispatchers.IO) {
                    // Tables are cleared only after login has succeeded, so a failed attempt
                    // leaves the local data untouched.
                    db.clearAllTables()
                }

                // Set display name if provided — failure here shouldn't block login
                val name = _uiState.value.displayName.trim()
                // The name is trimmed, and a blank name skips the update. A failed update is
                // swallowed, so the account still ends authenticated.
                if (name.isNotEmpty()) {
                    _uiState.value = _uiState.value.copy(generationProgress = "Setting up profile...")
                    try {
                        authRepo.updateDisplayName(name)
                    } catch (_: Exception) {
                        // Non-fatal: user is registered but name wasn't saved
                    }
                }
                _uiState.value = _uiState.value.copy(isLoading = false, isAuthenticated = true, user = user)
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(
                    step = AuthStep.SETUP_PROFILE,
                    isLoading = false,
                    error = friendlyAuthError(e)
                )
            }
        }
    }

    /**
     * Checks run in order and the first match wins. For example, an SSLException whose message
     * contains "timeout" gets the timed-out text. A null message counts as empty, so only the type
     * checks can match it.
     */
    private fun friendlyAuthError(e: Throwable): String {
        val msg = e.message ?: ""
        return when {
            e is UnknownHostException ||
                msg.contains("Unable to resolve host", true) ||
                msg.contains("CLEARTEXT", true) ->
                "Couldn't reach the server. Check your internet connection."
            e is SocketTimeoutException || msg.contains("timeout", true) ->
                "Connection timed out. Please try again."
            e is SSLException || msg.contains("ssl", true) ->
                "Secure connection failed. Try again on a different network."
            else -> "Couldn't create your account. Try again."
        }
    }

    fun onBackToWelcome() {
        _uiState.value = _uiState.value.copy(step = AuthStep.WELCOME, error = null)
    }

    fun onLogin(regLockPin: String? = null) {
        viewModelScope.launch {
            try {
                // The dialog is hidden at the start of each attempt, so it comes back only when
                // the reply calls for it.
                _uiState.value = _uiState.value.copy(isLoading = true, error = null, showRegLockDialog = false)
                val user = authRepo.login(regLockPin)
                _uiState.value = _uiState.value.copy(isLoading = false, isAuthenticated = true, user = user)
            } catch (e: HttpException) {
                // Reading the body can throw. It then becomes an empty string, so the branches
                // below depend only on the status code and the PIN.
                val errorBody = try { e.response()?.errorBody()?.string() ?: "" } catch (_: Exception) { "" }
                when {
                    // For example, a 403 whose body contains "Invalid" after a PIN was sent
                    // reopens the dialog with "Wrong PIN".
                    e.code() == 403 && errorBody.contains("Invalid", ignoreCase = true) && regLockPin != null ->
                        _uiState.value = _uiState.value.copy(isLoading = false, showRegLockDialog = true, error = "Wrong PIN")
                    // A 403 with no PIN always shows the dialog. With a PIN, the body must mention
                    // the registration lock. Any other 403 gets the generic message.
                    e.code() == 403 && (errorBody.contains("Registration lock", ignoreCase = true) || regLockPin == null) ->
                        _uiState.value = _uiState.value.copy(isLoading = false, showRegLockDialog = true)
                    else ->
                        _uiState.value = _uiState.value.copy(isLoading = false, error = friendlyAuthError(e))
                }
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(isLoading = false, error = friendlyAuthError(e))
            }
        }
    }

    fun dismissRegLockDialog() {
        _uiState.value = _uiState.value.copy(showRegLockDialog = false)
    }

}
