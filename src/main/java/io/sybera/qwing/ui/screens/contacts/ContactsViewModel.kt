package io.sybera.qwing.ui.screens.contacts

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import io.sybera.qwing.data.remote.LookupResponse
import io.sybera.qwing.data.repository.ContactRepository
import io.sybera.qwing.data.repository.MessengerRepository
import io.sybera.qwing.domain.model.Contact
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Log tag string for messages written from this file.
 */
private const val TAG = "ContactsVM"

/**
 * Lookups share lookupJob, so starting one cancels the one in flight. Adds are not tracked by it
 * and can overlap a lookup.
 */
@HiltViewModel
class ContactsViewModel @Inject constructor(
    private val contactRepo: ContactRepository,
    private val messengerRepo: MessengerRepository
) : ViewModel() {

    /** Live contacts from the repository. */
    val contacts: StateFlow<List<Contact>> = messengerRepo
        .observeContacts()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    /**
     * This is written by the UI and by successful lookups, which replace the text with the
     * resolved public key.
     */
    val publicKeyInput = MutableStateFlow("")
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()
    private val _lookupResult = MutableStateFlow<LookupResponse?>(null)
    val lookupResult: StateFlow<LookupResponse?> = _lookupResult.asStateFlow()
    private val _addedSuccessfully = MutableStateFlow(false)
    val addedSuccessfully: StateFlow<Boolean> = _addedSuccessfully.asStateFlow()

    /**
     * After a successful add, the new contact's id.
     * Null otherwise; reset by [resetAddedState].
     */
    private val _lastAddedContactId = MutableStateFlow<String?>(null)
    /**
     * This is set together with addedSuccessfully and cleared together with it in resetAddedState.
     */
    val lastAddedContactId: StateFlow<String?> = _lastAddedContactId.asStateFlow()

    private var lookupJob: Job? = null

    /** Our own Q-ID hash, shown as a QR code for others to add us by. */
    val ownPublicKeyHash: String? = contactRepo.ownPublicKeyHash()

    init {
        refresh()
    }

    /**
     * Pre-fill from scanner result. If [publicKey] is a 64-char hex hash,
     * go straight to hash lookup. Otherwise, pre-fill the input and the
     * lookup result with the scanned key and name.
     */
    fun preloadFromScan(publicKey: String, displayName: String?) {
        if (looksLikeHash(publicKey)) {
            lookupAndAdd(publicKey)
        } else {
            publicKeyInput.value = publicKey
            // id is empty because there was no server lookup. addContact only reads publicKey
            // and username from this result. A blank displayName becomes null.
            _lookupResult.value = LookupResponse(
                id = "",
                publicKey = publicKey,
                username = displayName?.takeIf { it.isNotBlank() }
            )
        }
    }

    fun refresh() {
        viewModelScope.launch {
            // Sync failures are swallowed, and contacts keeps showing whatever observeContacts
            // emits.
            try { contactRepo.syncContacts() } catch (_: Exception) {}
        }
    }

    /**
     * Name the found contact and add them.
     */
    fun addContactWithName(name: String) {
        // The name is checked before launching, so a blank name never touches the network or
        // isLoading.
        if (name.isBlank()) {
            _error.value = "Please name this contact first"
            return
        }
        viewModelScope.launch {
            _isLoading.value = true
            _error.value = null
            try {
                // This prefers the lookup result's public key, because reactive search leaves the
                // typed text in publicKeyInput. Without a result, publicKeyInput is used.
                val key = (_lookupResult.value?.publicKey ?: publicKeyInput.value).trim()
                if (key.isNotEmpty()) {
                    val contact = contactRepo.addContact(key, name)
                    _lastAddedContactId.value = contact.contactId
                    _addedSuccessfully.value = true
                    publicKeyInput.value = ""
                    _lookupResult.value = null
                    // Best-effort profile-key exchange; failures here don't
                    // break the add.
                    kickoffProfileExchange(contact.contactId)
                } else {
                    _error.value = "Public key is empty"
                }
            } catch (e: Exception) {
                _error.value = e.message ?: "Failed to add contact"
            } finally { _isLoading.value = false }
        }
    }

    /**
     * Sends our profile key to the freshly-added [contactId] via
     * [MessengerRepository.sendProfileKey]. Errors are only logged because
     * the user's action (add) already succeeded.
     */
    private fun kickoffProfileExchange(contactId: String) {
        // This runs as a separate launch, so addContact's finally clears isLoading without waiting
        // for the exchange.
        viewModelScope.launch {
            try {
                messengerRepo.sendProfileKey(contactId)
            } catch (e: Exception) {
                // Only the first 8 chars of the id are logged.
                Log.w("ContactsVM", "kickoffProfileExchange failed for ${contactId.take(8)}: ${e.message}")
            }
        }
    }

    fun addContact() {
        val rawInput = publicKeyInput.value.trim()
        if (rawInput.isBlank()) {
            _error.value = "Enter a username, Q-ID public key, or hash"
            return
        }
        viewModelScope.launch {
            _isLoading.value = true; _error.value = null
            try {
                // Keys and hashes are cut to 16 chars in logs.
                Log.d("ContactsVM", "addContact: rawInput=${rawInput.take(16)}... looksLikeHash=${looksLikeHash(rawInput)}")
                // If the lookup panel already resolved a result, use its publicKey directly.
                var result = _lookupResult.value
                // If no lookup result yet but input looks like a username, resolve it first
                if (result == null && looksLikeUsername(rawInput)) {
                    val username = rawInput.removePrefix("@").trim()
                    Log.d("ContactsVM", "addContact: looking up username=$username")
                    val lookup = contactRepo.lookupByUsername(username)
                    Log.d("ContactsVM", "addContact: username lookup pk=${lookup.publicKey.take(16)}... name=${lookup.username}")
                    result = LookupResponse(id = lookup.id, publicKey = lookup.publicKey, username = lookup.username)
                    _lookupResult.value = result
                }
                // If no lookup result yet but input looks like a hash, look up the user
                if (result == null && looksLikeHash(rawInput)) {
                    // Strip "qwing:" prefix so the server gets the raw 64-char hash
                    val cleanHash = rawInput.removePrefix("qwing:").lowercase()
                    Log.d("ContactsVM", "addContact: looking up hash=$cleanHash")
                    // This check only runs if the username step left result null. The two checks
                    // are exclusive anyway, so at most one network lookup happens per add.
                    result = contactRepo.lookupByHash(cleanHash)
                    Log.d("ContactsVM", "addContact: lookup result pk=${result.publicKey.take(16)}... name=${result.username}")
                    _lookupResult.value = result
                }

                // If no lookup ran, for example when the input is a raw Q-ID public key, the input
                // itself is sent as the key.
                val pkToSend = result?.publicKey ?: rawInput
                Log.d("ContactsVM", "addContact: sending publicKey=${pkToSend.take(16)}... lookupName=${result?.username}")
                // A null username is passed when the lookup had no name.
                val contact = contactRepo.addContact(pkToSend, result?.username)
                Log.d("ContactsVM", "addContact: SUCCESS")
                _lastAddedContactId.value = contact.contactId
                _addedSuccessfully.value = true
                publicKeyInput.value = ""
                _lookupResult.value = null
                // Same profile-key exchange as addContactWithName.
                kickoffProfileExchange(contact.contactId)
            } catch (e: retrofit2.HttpException) {
                Log.e("ContactsVM", "addContact HTTP error: ${e.code()} ${e.message()}", e)
                _error.value = when (e.code()) {
                    409 -> "Contact already added."
                    404 -> "User not found. Check the public key or hash."
                    400 -> "Cannot add yourself as a contact."
                    401 -> "Authentication error. Try logging in again."
                    else -> "Server error (${e.code()}). Try again."
                }
            } catch (e: java.net.UnknownHostException) {
                Log.e("ContactsVM", "addContact: DNS error", e)
                _error.value = "Cannot reach server. Check your internet connection."
            } catch (e: Exception) {
                Log.e("ContactsVM", "addContact FAILED: ${e::class.java.simpleName}: ${e.message}", e)
                _error.value = e.message ?: "Failed to add contact"
            } finally { _isLoading.value = false }
        }
    }

    /**
     * Handle hash lookup from QR scan / hash paste.
     */
    fun lookupAndAdd(hash: String) {
        // Strip "qwing:" prefix so the server gets the raw 64-char hash
        val cleanHash = hash.removePrefix("qwing:").lowercase()
        Log.d("ContactsVM", "lookupAndAdd: hash=${cleanHash.take(16)}...")
        lookupJob?.cancel()
        lookupJob = viewModelScope.launch {
            _isLoading.value = true; _error.value = null
            try {
                val result = contactRepo.lookupByHash(cleanHash)
                Log.d("ContactsVM", "lookupAndAdd: found user pk=${result.publicKey.take(16)}... name=${result.username}")
                _lookupResult.value = result
                publicKeyInput.value = result.publicKey
            } catch (e: retrofit2.HttpException) {
                Log.e("ContactsVM", "lookupAndAdd HTTP error: ${e.code()} ${e.message()}", e)
                _error.value = when (e.code()) {
                    404 -> "No user found for this hash."
                    400 -> "Invalid hash format."
                    401 -> "Authentication error. Try logging in again."
                    else -> "Server error (${e.code()}). Try again."
                }
                _lookupResult.value = null
            } catch (e: java.net.UnknownHostException) {
                Log.e("ContactsVM", "lookupAndAdd: DNS error", e)
                _error.value = "Cannot reach server. Check your internet connection."
                _lookupResult.value = null
            } catch (e: java.net.SocketTimeoutException) {
                Log.e("ContactsVM", "lookupAndAdd: timeout", e)
                _error.value = "Connection timed out. Try again."
                _lookupResult.value = null
            } catch (e: Exception) {
                Log.e("ContactsVM", "lookupAndAdd FAILED: ${e::class.java.simpleName}: ${e.message}", e)
                _error.value = "Lookup failed: ${e.message ?: e::class.java.simpleName}"
                _lookupResult.value = null
            }
            finally { _isLoading.value = false }
        }
    }

    /**
     * Populate search field from clipboard paste.
     */
    fun pasteFromClipboard(text: String) {
        val t = text.trim()
        publicKeyInput.value = t
        when {
            // Username is tested first, though only "@"-prefixed input could otherwise be
            // ambiguous. Text matching neither pattern only fills the field.
            looksLikeUsername(t) -> lookupByUsername(t)
            looksLikeHash(t) -> lookupAndAdd(t)
        }
    }

    /**
     * Look up a user by username (a leading @ is optional).
     */
    fun lookupByUsername(input: String) {
        val username = input.removePrefix("@").trim()
        if (username.isBlank()) return
        Log.d("ContactsVM", "lookupByUsername: $username")
        lookupJob?.cancel()
        lookupJob = viewModelScope.launch {
            _isLoading.value = true; _error.value = null
            try {
                val result = contactRepo.lookupByUsername(username)
                Log.d("ContactsVM", "lookupByUsername: found pk=${result.publicKey.take(16)}... name=${result.username}")
                // The username endpoint returns a different type, so its fields are repacked into
                // a LookupResponse here.
                _lookupResult.value = LookupResponse(result.id, result.publicKey, result.username)
                publicKeyInput.value = result.publicKey
            } catch (e: retrofit2.HttpException) {
                Log.e("ContactsVM", "lookupByUsername HTTP error: ${e.code()} ${e.message()}", e)
                _error.value = when (e.code()) {
                    404 -> "No user found with that username."
                    401 -> "Authentication error. Try logging in again."
                    else -> "Server error (${e.code()}). Try again."
                }
                _lookupResult.value = null
            } catch (e: java.net.UnknownHostException) {
                Log.e("ContactsVM", "lookupByUsername: DNS error", e)
                _error.value = "Cannot reach server. Check your internet connection."
                _lookupResult.value = null
            } catch (e: Exception) {
                Log.e("ContactsVM", "lookupByUsername FAILED: ${e::class.java.simpleName}: ${e.message}", e)
                _error.value = "Lookup failed: ${e.message ?: e::class.java.simpleName}"
                _lookupResult.value = null
            }
            finally { _isLoading.value = false }
        }
    }

    /**
     * Reactive search as user types.
     * Detects username (@name or plain text) vs hash and routes to the right lookup.
     * Username detection: starts with "@", or plain 3–30 chars of letters, digits, '_' or '.' that is not a hash.
     * Hash detection: 64 hex chars (with or without qwing: prefix).
     */
    fun onSearchInput(input: String) {
        // The untrimmed text is stored so the field shows exactly what was typed. Matching uses
        // the trimmed copy.
        publicKeyInput.value = input
        _error.value = null
        _lookupResult.value = null
        lookupJob?.cancel()
        val t = input.trim()
        // The early return comes after the cancel and the cleared result, so shortening the input
        // below 3 chars still drops any stale lookup.
        if (t.length < 3) return
        lookupJob = viewModelScope.launch {
            // This is the debounce. Each keystroke cancels the previous job while it waits here,
            // so only input left unchanged for 500 ms reaches the server.
            delay(500)
            // Username: starts with @, or plain alphanumeric (user may not have typed @ yet)
            if (looksLikeUsername(t)) {
                _isLoading.value = true
                try {
                    val username = t.removePrefix("@").trim()
                    val result = contactRepo.lookupByUsername(username)
                    _lookupResult.value = LookupResponse(result.id, result.publicKey, result.username)
                } catch (e: retrofit2.HttpException) {
                    // The result was already cleared on this keystroke. Other failures are silent
                    // so that errors don't flash while the user types.
                    if (e.code() == 404) {
                        _lookupResult.value = null
                    }
                    // Other errors: stay quiet during reactive search
                } catch (_: Exception) {
                    // UnknownHostException, timeout, etc — don't flash errors while typing
                } finally {
                    _isLoading.value = false
                }
            } else if (looksLikeHash(t)) {
                // lookupAndAdd handles its own error display and state
                lookupAndAdd(t)
            }
            // If it matches neither pattern, don't call any endpoint — user is still typing
        }
    }

    fun clearError() { _error.value = null }
    fun resetAddedState() {
        // Both are cleared so that one success isn't acted on twice.
        _addedSuccessfully.value = false
        _lastAddedContactId.value = null
    }

    companion object {
        /**
         * Determines if the input is a hash (plain 64 hex chars or qwing: + 64 hex chars).
         */
        fun looksLikeHash(input: String): Boolean {
            val clean = input.removePrefix("qwing:")
            // Callers lowercase a hash before sending it, so mixed-case hex is accepted here. Only
            // one leading "qwing:" is removed, and a prefixed hash is 70 chars long.
            return clean.length == 64 && clean.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }
        }

        /**
         * Determines if the input is a username (starts with @, or plain alphanumeric 3–30 chars
         * that is NOT a hex hash). This lets user search trigger while typing before @ is added.
         */
        fun looksLikeUsername(input: String): Boolean {
            // Starts with @ — definitely a username intent
            if (input.startsWith("@")) {
                // Past the "@", the characters are not checked here. "@ab" (length 3) is rejected
                // and "@abc" is accepted.
                return input.length >= 4 // @ + at least 3 chars
            }
            // Plain alphanumeric (with dots/underscores), 3-30 chars, NOT a hex hash
            return input.matches(Regex("^[a-zA-Z0-9][a-zA-Z0-9_.]{1,28}[a-zA-Z0-9]\$")) && !looksLikeHash(input)
        }
    }
}
