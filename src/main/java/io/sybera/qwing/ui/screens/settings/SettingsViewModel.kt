/*
 * Backs the settings screen: it reads profile, privacy, security and storage values from
 * SecurePrefs and AuthRepository into state flows, and writes user changes back to the prefs, the
 * server API and the signaling socket. Toggles change local state and prefs at once, while server
 * calls run in viewModelScope and report failures through the error field of SettingsUiState. The
 * privacy setters all end by calling detectPreset, so the stored preset name always follows the
 * current combination of toggles. PIN, app lock, sealed logout and account deletion are
 * step-by-step flows driven by dialog flags in the UI state. Account deletion and wiping clear the
 * database, files, prefs and keystore keys in a fixed order.
 */
package io.sybera.qwing.ui.screens.settings

import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.biometric.BiometricManager
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.crashlytics.FirebaseCrashlytics
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import io.sybera.qwing.data.local.SecurePrefs
import io.sybera.qwing.data.remote.QwingApi
import io.sybera.qwing.data.remote.SignalingSocket
import io.sybera.qwing.data.repository.AccountSealService
import io.sybera.qwing.data.repository.AuthRepository
import io.sybera.qwing.data.repository.MessengerRepository
import io.sybera.qwing.di.serverUrl
import io.sybera.qwing.p2p.SignalingService
import io.sybera.qwing.ui.components.QwingChatBackgroundStyle
import io.sybera.qwing.util.UserFacingError
import io.sybera.qwing.util.copySensitiveWithFeedback
import java.io.File
import java.security.KeyStore
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Settings ViewModel injected by Hilt. It holds the application context rather than an activity,
 * so the restart path must add FLAG_ACTIVITY_NEW_TASK before startActivity.
 */
@HiltViewModel
class SettingsViewModel @Inject constructor(
    private val authRepo: AuthRepository,
    private val securePrefs: SecurePrefs,
    private val api: QwingApi,
    private val crypto: io.sybera.qwing.crypto.CryptoProvider,
    private val db: io.sybera.qwing.data.local.QwingDatabase,
    private val signaling: SignalingSocket,
    internal val messengerRepo: MessengerRepository,
    private val contactRepo: io.sybera.qwing.data.repository.ContactRepository,
    private val decoyTraffic: io.sybera.qwing.p2p.DecoyTrafficManager,
    internal val accountSealService: AccountSealService,
    @ApplicationContext internal val context: Context,
) : ViewModel() {

    /**
     * Holds dialog visibility, loading, error text, account-deleted and storage figures; every
     * update copies the current value so fields that are not named stay unchanged.
     */
    private val _uiState = MutableStateFlow(SettingsUiState())
    val uiState: StateFlow<SettingsUiState> = _uiState.asStateFlow()

    /**
     * Starts from the cached user or an empty string; updateDisplayName sets it before the server
     * call finishes.
     */
    val displayName = MutableStateFlow(authRepo.currentUser?.displayName ?: "")

    // If the Q-ID isn't loaded yet, re-read it once after a short delay.
    private val _publicKeyHash = MutableStateFlow(authRepo.currentUser?.publicKeyHash ?: "")
    val publicKeyHash: StateFlow<String> = _publicKeyHash.asStateFlow()

    /**
     * Runs one retry only when the first read came back empty; a null or empty result after 500 ms
     * leaves the flow empty, and nothing retries again.
     */
    init {
        if (_publicKeyHash.value.isEmpty()) {
            viewModelScope.launch {
                delay(500)
                val latest = authRepo.currentUser?.publicKeyHash
                if (!latest.isNullOrEmpty()) _publicKeyHash.value = latest
            }
        }
    }

    /**
     * Changes only after the server accepts a new username, unlike displayName, which is set
     * before the call.
     */
    val username = MutableStateFlow(authRepo.currentUser?.username ?: "")
    private val _usernameAvailable = MutableStateFlow<Boolean?>(null) // null=unchecked, true=available, false=taken
    val usernameAvailable: StateFlow<Boolean?> = _usernameAvailable.asStateFlow()
    private val _usernameError = MutableStateFlow<String?>(null)
    val usernameError: StateFlow<String?> = _usernameError.asStateFlow()

    /**
     * Each flow below starts from the stored pref once, at construction; the setters keep flow and
     * pref in step afterwards.
     */
    val biometricEnabled = MutableStateFlow(securePrefs.biometricEnabled)
    val screenshotBlocking = MutableStateFlow(securePrefs.screenshotBlocking)
    val theme = MutableStateFlow(securePrefs.theme)
    val chatBackgroundStyle = MutableStateFlow(QwingChatBackgroundStyle.fromId(securePrefs.chatBackgroundStyle))

    // Privacy settings
    val readReceipts = MutableStateFlow(securePrefs.readReceipts)
    val onlineStatus = MutableStateFlow(securePrefs.onlineStatus)
    val privacyPreset = MutableStateFlow(securePrefs.privacyPreset)
    val notificationPrivacy = MutableStateFlow(securePrefs.notificationPrivacy)
    val crashReporting = MutableStateFlow(securePrefs.crashReporting)
    /**
     * True whenever a PIN hash is stored; setPin sets it, and nothing in this class sets it back
     * to false.
     */
    val hasPin = MutableStateFlow(securePrefs.pinHash != null)
    val appLockEnabled = MutableStateFlow(securePrefs.appLockEnabled)
    val recoveryMode = MutableStateFlow(securePrefs.recoveryMode)
    val webrtcMode = MutableStateFlow(securePrefs.webrtcMode)
    val serverFallback = MutableStateFlow(securePrefs.serverFallback)
    val decoyFrequency = MutableStateFlow(securePrefs.decoyFrequency)
    val walletEnabled = MutableStateFlow(securePrefs.walletEnabled)
    /**
     * Updates the state before the pref; there is no server round trip, so this cannot fail back
     * to the UI.
     */
    fun setTheme(value: String) {
        theme.value = value
        securePrefs.theme = value
    }

    fun setChatBackgroundStyle(style: QwingChatBackgroundStyle) {
        chatBackgroundStyle.value = style
        securePrefs.chatBackgroundStyle = style.id
    }

    /**
     * The flag is stored locally before the sync coroutine runs, so a failed sync leaves the local
     * value on.
     */
    fun setWalletEnabled(enabled: Boolean) {
        walletEnabled.value = enabled
        securePrefs.walletEnabled = enabled
        viewModelScope.launch { syncWalletEnabled(enabled) }
    }

    // Blocked contacts list
    private val _blockedIds = MutableStateFlow<List<String>>(emptyList())
    val blockedIds: StateFlow<List<String>> = _blockedIds.asStateFlow()

    // App info - dynamic from package manager
    val appVersion: String = try {
        // Falls back to "1.0" when the package lookup throws or versionName is null.
        val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        pInfo.versionName ?: "1.0"
    } catch (_: Exception) { "1.0" }
    val buildInfo: String = try {
        val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        // longVersionCode exists from API 28 (P); older devices read the deprecated int
        // versionCode.
        val vc = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pInfo.longVersionCode.toString()
                 else @Suppress("DEPRECATION") pInfo.versionCode.toString()
        "Qwing v${appVersion} (build ${vc}) · ML-KEM-1024 · Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})"
    } catch (_: Exception) { "Qwing v${appVersion} · ML-KEM-1024" }

    // Profile fields
    val bio = MutableStateFlow(securePrefs.bio ?: "")
    val avatarEmoji = MutableStateFlow(securePrefs.avatarEmoji)
    val avatarColor = MutableStateFlow(securePrefs.avatarColor)
    /**
     * Null when no userId is stored. The t query value makes each built URL differ from the one
     * before it.
     */
    val avatarUrl = MutableStateFlow<String?>(
        securePrefs.userId?.let { uid ->
            val base = "https://backend.example"
            serverUrl("$base/api/v1/auth/avatar/$uid/photo?t=${System.currentTimeMillis()}")
        }
    )

    // Auto-lock timeout in seconds, read from SecurePrefs.
    var autoLockSeconds by mutableStateOf(securePrefs.autoLockSeconds)
        private set

    /**
     * autoLockSeconds has a private setter, so this is its only writer. The pref is written first
     * and the Compose state second.
     */
    fun setAutoLock(seconds: Int) {
        securePrefs.autoLockSeconds = seconds
        autoLockSeconds = seconds
    }

    // Dialog type flags
    private var pinDialogIsChange = false

    // Set when the user edits their display name locally.
    @Volatile private var nameUpdatedLocally = false

    /**
     * On any failure the previous list stays as it was and no error is shown.
     */
    fun loadBlockedContacts() {
        viewModelScope.launch {
            try {
                _blockedIds.value = api.listBlocked().blocked
            } catch (_: Exception) {}
        }
    }

    /**
     * The id is removed from the local list only after the repository call returns, so a failed
     * unblock keeps the row visible.
     */
    fun unblockUser(contactId: String) {
        viewModelScope.launch {
            try {
                contactRepo.unblockContact(contactId)
                _blockedIds.value = _blockedIds.value.filter { it != contactId }
            } catch (_: Exception) {}
        }
    }

    /**
     * The name is shown right away and not rolled back on failure; only the error message reports
     * that the server kept the old name.
     */
    fun updateDisplayName(name: String) {
        nameUpdatedLocally = true
        displayName.value = name
        viewModelScope.launch {
            try {
                authRepo.updateProfile(name)
                messengerRepo.broadcastProfileKey()
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(error = "Failed to update name")
            }
        }
    }

    fun updateBio(text: String) {
        // Trims, then cuts to 200 characters. An empty result is sent as null, so a blank bio
        // clears the field on the server.
        val trimmed = text.trim().take(200)
        bio.value = trimmed
        viewModelScope.launch {
            try {
                authRepo.updateProfile(bio = trimmed.ifEmpty { null })
                messengerRepo.broadcastProfileKey()
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(error = UserFacingError.describe(e))
            }
        }
    }

    /**
     * Optimistic update: the new emoji and color show at once, and the previous pair is saved for
     * rollback.
     */
    fun updateAvatar(emoji: String?, color: String?) {
        val previousEmoji = avatarEmoji.value
        val previousColor = avatarColor.value
        avatarEmoji.value = emoji
        avatarColor.value = color
        viewModelScope.launch {
            var profileUpdated = false
            try {
                // profileUpdated marks the point after which a rollback would be wrong, because
                // the server already holds the new values.
                authRepo.updateProfile(avatarEmoji = emoji, avatarColor = color)
                profileUpdated = true
                // Clear the server photo when the user picks an emoji.
                if (!emoji.isNullOrEmpty()) {
                    // A failed photo delete is only logged, so the emoji save still counts as a
                    // success and the key broadcast still runs.
                    try {
                        api.deleteAvatarPhoto()
                        avatarUrl.value = null
                    } catch (e: Exception) {
                        android.util.Log.w("SettingsVM", "delete server photo on emoji switch failed: ${e.message}")
                    }
                }
                messengerRepo.broadcastProfileKey()
            } catch (e: Exception) {
                android.util.Log.e("SettingsVM", "Avatar update failed", e)
                // When broadcastProfileKey fails after a successful profile update, the new avatar
                // stays and only the error is shown.
                if (!profileUpdated) {
                    avatarEmoji.value = previousEmoji
                    avatarColor.value = previousColor
                }
                _uiState.value = _uiState.value.copy(error = UserFacingError.describe(e))
            }
        }
    }

    /**
     * Reads the whole image into memory and rejects it by size before any upload.
     */
    fun uploadAvatarPhoto(uri: android.net.Uri) {
        viewModelScope.launch {
            try {
                // A null stream from the resolver ends the upload silently, with no error set.
                val stream = context.contentResolver.openInputStream(uri) ?: return@launch
                val bytes = stream.readBytes()
                stream.close()
                // The limit is 2 * 1024 * 1024 = 2,097,152 bytes. A file of exactly that size
                // passes, and 2,097,153 bytes is rejected.
                if (bytes.size > 2 * 1024 * 1024) {
                    _uiState.value = _uiState.value.copy(error = "Photo must be under 2MB")
                    return@launch
                }
                // Sent as multipart part "avatar" with file name avatar.jpg, whatever the real
                // image type is.
                val requestBody = bytes.toRequestBody("image/*".toMediaType())
                val part = MultipartBody.Part.createFormData("avatar", "avatar.jpg", requestBody)
                val resp = api.uploadAvatarPhoto(part)
                val base = "https://backend.example"
                // The server returns a path; it is joined to the base, and a timestamp query is
                // added so the new URL differs from the old one.
                avatarUrl.value = serverUrl("$base${resp.avatarUrl}?t=${System.currentTimeMillis()}")
                avatarEmoji.value = null  // Clear emoji when photo is set
                avatarColor.value = null
                android.util.Log.d("SettingsVM", "Avatar photo uploaded: ${resp.avatarUrl}")
            } catch (e: Exception) {
                android.util.Log.e("SettingsVM", "Avatar photo upload failed", e)
                _uiState.value = _uiState.value.copy(error = "Failed to upload photo: ${e.message}")
            }
        }
    }

    /**
     * Reloads emoji and color from prefs and rebuilds the photo URL with a fresh timestamp.
     */
    private fun refreshProfileFromPrefs() {
        avatarEmoji.value = securePrefs.avatarEmoji
        avatarColor.value = securePrefs.avatarColor
        avatarUrl.value = securePrefs.userId?.let { uid ->
            serverUrl("https://backend.example/api/v1/auth/avatar/$uid/photo?t=${System.currentTimeMillis()}")
        }
    }

    /**
     * Clears avatarUrl only after the server confirms; a failure is logged and shows no error.
     */
    fun deleteAvatarPhoto() {
        viewModelScope.launch {
            try {
                api.deleteAvatarPhoto()
                avatarUrl.value = null
            } catch (e: Exception) {
                android.util.Log.e("SettingsVM", "Avatar photo delete failed", e)
            }
        }
    }

    /**
     * The pending debounced availability check. Each new keystroke cancels it.
     */
    private var usernameCheckJob: Job? = null

    fun checkUsername(input: String) {
        // Cancelling first stops an older check from writing its result after a newer input.
        usernameCheckJob?.cancel()
        _usernameAvailable.value = null

        // Inputs shorter than 3 characters clear the error and skip any check, so availability
        // stays null (unchecked).
        if (input.length < 3) {
            _usernameError.value = null
            return
        }
        // Local format check for instant feedback
        val regex = Regex("^[a-zA-Z0-9][a-zA-Z0-9_.]{1,28}[a-zA-Z0-9]$")
        // The pattern needs an alphanumeric first and last character with 1 to 28 of letters,
        // digits, _ or . between them, so the length is 3 to 30. For example "ab_c" passes, while
        // "_abc" and "abc." fail.
        if (!regex.matches(input)) {
            _usernameError.value = "Letters, numbers, _ and . only (3-30 chars)"
            return
        }
        _usernameError.value = null

        usernameCheckJob = viewModelScope.launch {
            // The delay is outside the try block, so a cancel during the debounce ends the
            // coroutine and does not reach the catch.
            delay(350) // debounce
            try {
                _usernameAvailable.value = authRepo.checkUsername(input)
            } catch (_: Exception) {
                _usernameAvailable.value = null
            }
        }
    }

    /**
     * The username flow changes only after success. On failure the value captured at call time is
     * written back.
     */
    fun updateUsername(name: String) {
        val trimmed = name.trim()
        val previous = username.value
        viewModelScope.launch {
            try {
                // An input that is empty after trimming is sent as null; on success the flow
                // becomes the empty string.
                authRepo.updateUsername(trimmed.ifEmpty { null })
                username.value = trimmed
                _usernameError.value = null
            } catch (e: retrofit2.HttpException) {
                username.value = previous
                // HTTP 409 is treated as a name conflict; every other status gets the generic
                // message.
                _usernameError.value = if (e.code() == 409) "Username is already taken"
                                       else "Failed to update username"
            } catch (_: Exception) {
                username.value = previous
                _usernameError.value = "Failed to update username"
            }
        }
    }

    /**
     * Sends null to clear the username, and restores the previous value if the call throws.
     */
    fun removeUsername() {
        val previous = username.value
        viewModelScope.launch {
            try {
                authRepo.updateUsername(null)
                username.value = ""
                _usernameError.value = null
            } catch (_: Exception) {
                username.value = previous
                _usernameError.value = "Failed to remove username"
            }
        }
    }

    /**
     * Turning the setting off always succeeds. Turning it on first checks that BIOMETRIC_STRONG is
     * usable.
     */
    fun setBiometric(enabled: Boolean) {
        if (enabled) {
            // Verify the device supports biometrics before turning the preference on.
            val status = BiometricManager.from(context).canAuthenticate(
                BiometricManager.Authenticators.BIOMETRIC_STRONG
            )
            // Any status other than success maps to an error message, and the method returns
            // before the flow or pref changes.
            if (status != BiometricManager.BIOMETRIC_SUCCESS) {
                val msg = when (status) {
                    BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED ->
                        "No fingerprint or face registered on this device"
                    BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE ->
                        "This device has no biometric sensor"
                    BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE ->
                        "Biometric sensor is unavailable"
                    else -> "Biometric authentication is not available"
                }
                _uiState.value = _uiState.value.copy(error = msg)
                return
            }
        }
        biometricEnabled.value = enabled
        securePrefs.biometricEnabled = enabled
    }

    /**
     * The local setting changes at once. Contacts are notified in the background, one signal per
     * contact.
     */
    fun setScreenshotBlocking(enabled: Boolean) {
        screenshotBlocking.value = enabled
        securePrefs.screenshotBlocking = enabled
        // Send screenshot protect signal to all contacts
        viewModelScope.launch {
            try {
                // The forEach is inside the try, so an exception from one send skips the contacts
                // after it, and the error is not shown.
                val contacts = messengerRepo.loadContacts()
                contacts.forEach { c ->
                    signaling.sendScreenshotProtect(c.contactId, enabled)
                }
            } catch (_: Exception) {}
        }
        // Runs without waiting for the coroutine above, because preset detection only reads the
        // local flows.
        detectPreset()
    }

    // Preset definitions:
    // - Standard: automatic WebRTC, online status and read receipts on, screenshot blocking off
    // - Strict: relay only, online status and read receipts off, screenshot blocking on
    // - Paranoid: Strict plus high decoy traffic
    fun setPrivacyPreset(preset: String) {
        // The given name is stored first. An unknown name matches no branch, so no settings change
        // and detectPreset is not called.
        privacyPreset.value = preset
        securePrefs.privacyPreset = preset
        when (preset) {
            "standard" -> applySettings(
                webrtc = "auto", fallback = true, decoy = "off",
                online = true, receipts = true,
                notifPrivacy = true, screenshotBlk = false, crashReport = false
            )
            "strict" -> applySettings(
                webrtc = "relay", fallback = true, decoy = "off",
                online = false, receipts = false,
                notifPrivacy = true, screenshotBlk = true, crashReport = false
            )
            "paranoid" -> applySettings(
                webrtc = "relay", fallback = true, decoy = "high",
                online = false, receipts = false,
                notifPrivacy = true, screenshotBlk = true, crashReport = false
            )
        }
    }

    /**
     * Sets each privacy value from the preset. The direct assignments skip their setters' side
     * effects, while the values with side effects go through their setters.
     */
    private fun applySettings(
        webrtc: String, fallback: Boolean, decoy: String,
        online: Boolean, receipts: Boolean,
        notifPrivacy: Boolean, screenshotBlk: Boolean, crashReport: Boolean
    ) {
        webrtcMode.value = webrtc; securePrefs.webrtcMode = webrtc
        serverFallback.value = fallback; securePrefs.serverFallback = fallback
        // Setters are called only when the value differs, so presence, decoy traffic, Crashlytics
        // and contact signals fire only for real changes.
        if (decoyFrequency.value != decoy) setDecoyFrequency(decoy)
        if (onlineStatus.value != online) { setOnlineStatus(online) }
        // Read receipts are assigned directly, so there is no extra detectPreset call here.
        readReceipts.value = receipts; securePrefs.readReceipts = receipts
        if (notificationPrivacy.value != notifPrivacy) setNotificationPrivacy(notifPrivacy)
        if (screenshotBlocking.value != screenshotBlk) setScreenshotBlocking(screenshotBlk)
        if (crashReporting.value != crashReport) setCrashReporting(crashReport)
        // The setters above each call detectPreset part way through and may briefly store
        // "custom"; this last call stores the final preset name.
        detectPreset()
    }

    /**
     * Maps the current toggles back to a preset name. For example, relay with high decoy and the
     * Strict values elsewhere gives "paranoid".
     */
    private fun detectPreset() {
        val detected = when {
            // Crash reporting is false in all three tuples, so turning it on always gives
            // "custom".
            matchesPreset("auto", true, "off", true, true, true, false, false) -> "standard"
            matchesPreset("relay", true, "off", false, false, true, true, false) -> "strict"
            matchesPreset("relay", true, "high", false, false, true, true, false) -> "paranoid"
            else -> "custom"
        }
        // The pref is written only when the name changes, which avoids repeat writes from the many
        // setters that call this method.
        if (privacyPreset.value != detected) {
            privacyPreset.value = detected
            securePrefs.privacyPreset = detected
        }
    }

    /**
     * True only if all eight current flow values equal the given tuple.
     */
    private fun matchesPreset(
        webrtc: String, fallback: Boolean, decoy: String,
        online: Boolean, receipts: Boolean,
        notifPrivacy: Boolean, screenshotBlk: Boolean, crashReport: Boolean
    ): Boolean {
        return webrtcMode.value == webrtc
            && serverFallback.value == fallback
            && decoyFrequency.value == decoy
            && onlineStatus.value == online
            && readReceipts.value == receipts
            && notificationPrivacy.value == notifPrivacy
            && screenshotBlocking.value == screenshotBlk
            && crashReporting.value == crashReport
    }

    /**
     * The mode string is stored as given, with no check against the preset values.
     */
    fun setWebrtcMode(mode: String) {
        webrtcMode.value = mode
        securePrefs.webrtcMode = mode
        detectPreset()
    }

    fun setServerFallback(enabled: Boolean) {
        serverFallback.value = enabled
        securePrefs.serverFallback = enabled
        detectPreset()
    }

    /**
     * Decoy traffic is started for any value other than "off", including values that no preset
     * uses.
     */
    fun setDecoyFrequency(freq: String) {
        decoyFrequency.value = freq
        securePrefs.decoyFrequency = freq
        // Start or stop decoy traffic based on setting
        if (freq == "off") {
            decoyTraffic.stop()
        } else {
            decoyTraffic.start()
        }
        detectPreset()
    }

    /**
     * Copies the current flow value, which may still be empty if the delayed reload has not run.
     */
    fun copyPublicKeyHash() {
        copySensitiveWithFeedback(context, "Q-ID", _publicKeyHash.value, "Q-ID copied")
    }

    fun showLogoutDialog() {
        _uiState.value = _uiState.value.copy(showLogoutDialog = true)
    }

    fun dismissLogoutDialog() {
        _uiState.value = _uiState.value.copy(showLogoutDialog = false)
    }

    fun showDeleteDialog() {
        _uiState.value = _uiState.value.copy(showDeleteDialog = true)
    }

    fun dismissDeleteDialog() {
        _uiState.value = _uiState.value.copy(showDeleteDialog = false)
    }

    /**
     * Turning the lock on only shows the PIN dialog; the pref is written later by setPin. Turning
     * it off writes the pref at once and leaves the stored PIN alone.
     */
    fun setAppLockEnabled(enabled: Boolean) {
        if (enabled) {
            // Show PIN dialog first; only enable lock after PIN is set
            pinDialogIsChange = false
            appLockEnabled.value = true  // Reverted in dismissPinDialog if no PIN is set
            showPinDialog()
        } else {
            appLockEnabled.value = false
            securePrefs.appLockEnabled = false
        }
    }

    /**
     * Marks the dialog as a change, so a successful setPin also signs out and re-authenticates.
     */
    fun requestChangePin() {
        pinDialogIsChange = true
        showPinDialog()
    }

    fun showPinDialog() {
        _uiState.value = _uiState.value.copy(showPinDialog = true)
    }

    /**
     * Resets the toggle from the pref, so an enable that was cancelled before a PIN was saved
     * shows as off again.
     */
    fun dismissPinDialog() {
        // Revert appLockEnabled toggle if PIN wasn't set
        appLockEnabled.value = securePrefs.appLockEnabled
        pinDialogIsChange = false
        _uiState.value = _uiState.value.copy(showPinDialog = false)
    }

    fun showPanicPinDialog() {
        _uiState.value = _uiState.value.copy(showPanicPinDialog = true)
    }

    fun dismissPanicPinDialog() {
        _uiState.value = _uiState.value.copy(showPanicPinDialog = false)
    }

    /**
     * Saving a PIN turns the app lock on and clears the lockout counters. The dialog flag is read
     * and reset before any network call.
     */
    fun setPin(pin: String) {
        viewModelScope.launch {
            // Each save gets a new random UUID string as salt, so the same PIN gives a different
            // stored hash each time.
            val salt = java.util.UUID.randomUUID().toString()
            // Hashing runs on the Default dispatcher to keep the work off the main thread.
            val hash = withContext(Dispatchers.Default) { hashPin(pin, salt) }
            securePrefs.pinHash = hash
            securePrefs.pinSalt = salt
            // Reset failed attempts when PIN is changed
            securePrefs.pinFailedAttempts = 0
            securePrefs.pinLockedUntil = 0L
            hasPin.value = true
            appLockEnabled.value = true
            securePrefs.appLockEnabled = true
            // Copied into a local first, because the field is reset right after and the network
            // steps below run later.
            val wasChange = pinDialogIsChange
            pinDialogIsChange = false
            _uiState.value = _uiState.value.copy(showPinDialog = false)

            if (wasChange) {
                try {
                    // If the server logout throws, the coroutine ends and re-authentication is not
                    // tried; the new PIN stays saved.
                    api.logout()
                } catch (_: Exception) {
                    return@launch
                }
                try {
                    authRepo.silentReAuthenticate()
                } catch (_: Exception) {
                    // Re-auth is best-effort.
                }
            }
        }
    }

    /**
     * Stores a separate panic PIN hash with its own salt, after checking that it does not equal
     * the regular PIN.
     */
    fun setPanicPin(pin: String) {
        viewModelScope.launch {
            val existingSalt = securePrefs.pinSalt
            val existingHash = securePrefs.pinHash
            // The collision check runs only when both a regular salt and a regular hash are
            // stored; otherwise any panic PIN is accepted.
            if (existingSalt != null && existingHash != null) {
                val collides = withContext(Dispatchers.Default) {
                    isPanicPinSame(pin, existingSalt, existingHash)
                }
                if (collides) {
                    _uiState.value = _uiState.value.copy(
                        error = "Panic PIN must be different from your regular PIN"
                    )
                    return@launch
                }
            }
            // A new salt for the panic hash, separate from the regular PIN salt.
            val salt = java.util.UUID.randomUUID().toString()
            val hash = withContext(Dispatchers.Default) { hashPanicPin(pin, salt) }
            securePrefs.panicPinHash = hash
            securePrefs.panicPinSalt = salt
            _uiState.value = _uiState.value.copy(showPanicPinDialog = false)
        }
    }

    fun setReadReceipts(enabled: Boolean) {
        readReceipts.value = enabled
        securePrefs.readReceipts = enabled
        detectPreset()
    }

    /**
     * Updates the flow and pref, then tells the signaling socket about presence.
     */
    fun setOnlineStatus(enabled: Boolean) {
        onlineStatus.value = enabled
        securePrefs.onlineStatus = enabled
        // Passes the negation: turning online status off sends true.
        signaling.updatePresence(!enabled)
        detectPreset()
    }

    fun setNotificationPrivacy(enabled: Boolean) {
        notificationPrivacy.value = enabled
        securePrefs.notificationPrivacy = enabled
        detectPreset()
    }

    /**
     * Besides storing the pref, turns Crashlytics collection on or off for the running app at
     * once.
     */
    fun setCrashReporting(enabled: Boolean) {
        crashReporting.value = enabled
        securePrefs.crashReporting = enabled
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(enabled)
        detectPreset()
    }

    /**
     * The server delete runs in its own IO scope, not in viewModelScope, so it can keep going
     * after this ViewModel is cleared; local data is wiped without waiting for the server.
     */
    private fun emergencyWipe() {
        // Delete account from server in background (no need to wait)
        CoroutineScope(Dispatchers.IO).launch {
            try { api.deleteAccount() } catch (_: Exception) {}
        }
        // Wipe ALL local data immediately
        wipeLocalData()
        // Mark the account as deleted
        _uiState.value = _uiState.value.copy(isAccountDeleted = true)
    }

    /** Shows the PIN prompt for a sealed logout, or the login prompt when no PIN is set. */
    fun requestSealLogout() {
        // Picks the PIN dialog when the seal service reports a PIN, and the login dialog
        // otherwise; both close the logout dialog.
        if (accountSealService.hasPin()) {
            _uiState.value = _uiState.value.copy(
                showLogoutDialog = false,
                showSealLogoutPinDialog = true,
                sealPinError = null
            )
        } else {
            _uiState.value = _uiState.value.copy(
                showLogoutDialog = false,
                showSealLogoutLoginDialog = true
            )
        }
    }

    /**
     * Clears both seal dialogs and any old PIN error together, so a reopened dialog starts clean.
     */
    fun dismissSealPrompts() {
        _uiState.value = _uiState.value.copy(
            showSealLogoutPinDialog = false,
            showSealLogoutLoginDialog = false,
            sealPinError = null
        )
    }

    /** The log out without a PIN: the session ends (the identity stays), then [onDone] leaves. */
    fun logout(onDone: () -> Unit) {
        dismissSealPrompts()
        // onDone runs in the same coroutine, only after authRepo.logout returns.
        viewModelScope.launch { authRepo.logout(); onDone() }
    }

    /** Verifies the PIN to unseal the account, then restarts the app. */
    fun confirmSealLogout(pin: String) {
        viewModelScope.launch {
            // The seal check runs on the Default dispatcher; the outcome is handled back on the
            // main thread.
            val result = withContext(Dispatchers.Default) {
                sealWithPin(pin)
            }
            when (result) {
                // On success the process is restarted, so nothing after this branch runs.
                AccountSealService.SealOutcome.OK -> restartProcess()
                AccountSealService.SealOutcome.WRONG_PIN ->
                    _uiState.value = _uiState.value.copy(sealPinError = "Wrong PIN")
                // No stored PIN: the PIN dialog is swapped for the login dialog instead of showing
                // an error.
                AccountSealService.SealOutcome.NO_PIN ->
                    // Fall back to the login prompt.
                    _uiState.value = _uiState.value.copy(
                        showSealLogoutPinDialog = false,
                        showSealLogoutLoginDialog = true
                    )
                AccountSealService.SealOutcome.ERROR ->
                    _uiState.value = _uiState.value.copy(sealPinError = "Couldn't sign out — try again")
            }
        }
    }

    /** Relaunches the app in a fresh process. */
    private fun restartProcess() {
        // Stops the signaling service before the process exits.
        SignalingService.stop(context)
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
        // NEW_TASK is needed to start an activity from the application context, and CLEAR_TASK
        // drops the old task's activities.
        intent?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        if (intent != null) context.startActivity(intent)
        // Ends the current process right away, so the new launch starts in a fresh one.
        Runtime.getRuntime().exit(0)
    }

    /**
     * The server is asked first; local data is wiped only after the server call returns without an
     * exception.
     */
    fun deleteAccount() {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true, error = null, showDeleteDialog = false)
            try {
                // Any failure shows an error, clears loading and returns before anything is wiped,
                // so the account stays usable on this device.
                api.deleteAccount()
            } catch (e: Exception) {
                // Don't wipe local data if the server didn't actually delete the account.
                _uiState.value = _uiState.value.copy(
                    error = "Account deletion failed. Check your connection and try again.",
                    isLoading = false
                )
                return@launch
            }

            // Server delete succeeded — wipe local data on IO.
            withContext(Dispatchers.IO) { finishAccountDeletion() }

            // Mark the account as deleted.
            _uiState.value = _uiState.value.copy(isLoading = false, isAccountDeleted = true)
        }
    }

    /**
     * Wipes all local data: the database, the cache and files directories,
     * the identity, SharedPreferences and the app's AndroidKeyStore keys.
     */
    internal fun wipeLocalData() {
        // Clear decrypt-fail counts before wiping the DB
        try { messengerRepo.clearDecryptAttempts() } catch (_: Exception) {}

        // 1. Clear all Room tables.
        try { db.clearAllTables() } catch (_: Exception) {}

        // Close the database before deleting its files.
        try { db.close() } catch (_: Exception) {}

        // 2. Delete the app's cache and files directories.
        try { context.cacheDir.deleteRecursively() }  catch (_: Exception) {}
        // Deletes the files directory, which also holds the media cache counted by
        // calculateStorageUsage.
        try { context.filesDir.deleteRecursively()  } catch (_: Exception) {}

        // 2b. Delete the database file and its WAL, SHM and journal companions.
        try {
            // The database is already closed above; the WAL, SHM and journal files are deleted too
            // so no data is left beside the main file.
            val dbFile = context.getDatabasePath("qwing.db")
            dbFile.delete()
            java.io.File(dbFile.path + "-wal").delete()
            java.io.File(dbFile.path + "-shm").delete()
            java.io.File(dbFile.path + "-journal").delete()
        } catch (_: Exception) {}

        // 3. Clear the identity and SecurePrefs.
        try { authRepo.clearIdentity() }     catch (_: Exception) {}
        // Each step has its own try, so a failure in one step does not stop the steps after it.
        try { securePrefs.clearAll() }       catch (_: Exception) {}

        // 3b. Delete the app's SharedPreferences files.
        try { context.deleteSharedPreferences("qwing_secure_prefs") }   catch (_: Exception) {}
        try { context.deleteSharedPreferences("qwing_sessions") }        catch (_: Exception) {}
        try { context.deleteSharedPreferences("qwing_db_prefs") }        catch (_: Exception) {}
        try { context.deleteSharedPreferences("qwing_db_prefs_v2") }     catch (_: Exception) {}
        try { context.deleteSharedPreferences("qwing_chat_drafts") }     catch (_: Exception) {}
        try { context.deleteSharedPreferences("qwing_wallet_history") }  catch (_: Exception) {}

        // 4. Delete the app's keys from AndroidKeyStore.
        try {
            // AndroidKeyStore must be loaded with a null parameter before entries can be deleted.
            val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            listOf("qwing_db_key", "qwing_vault_master_wrap", "qwing_identity_key_wrap",
                   "qwing_wallet_key_wrap", "qwing_wallet_mnemonic_wrap",
                   "qwing_biometric_key").forEach {
                ks.deleteEntry(it)
            }
        } catch (_: Exception) {}
    }

    /**
     * Clears only the error field, leaving dialogs and loading state as they are.
     */
    fun clearError() {
        _uiState.value = _uiState.value.copy(error = null)
    }

    /**
     * Deletes the cache directory, then starts a fresh usage calculation, which runs in its own
     * coroutine.
     */
    fun clearCache() {
        viewModelScope.launch {
            try {
                // Clear cache directory
                context.cacheDir.deleteRecursively()
                // The usage is recalculated after the delete.
                calculateStorageUsage()
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(error = "Failed to clear cache")
            }
        }
    }

    /**
     * Adds up cache, database and media sizes in bytes, then divides by 1024 × 1024 to get
     * megabytes for the UI state.
     */
    fun calculateStorageUsage() {
        viewModelScope.launch {
            try {
                // Sums the storage buckets in bytes on a background thread.
                val (cacheBytes, mediaBytes, dbBytes) = withContext(Dispatchers.IO) {
                    // Counts only regular files under the cache directory, at any depth.
                    val cache = context.cacheDir.walkTopDown().filter { it.isFile }.sumOf { it.length() }
                    // The database total counts the main file, -wal and -shm, skipping any that do
                    // not exist; the journal file is not counted.
                    val database = context.getDatabasePath("qwing.db")?.let { f ->
                        listOf(f, File(f.path + "-wal"), File(f.path + "-shm"))
                            .filter { it.exists() }.sumOf { it.length() }
                    } ?: 0L
                    // A missing media_cache directory yields no files and a total of 0.
                    val media = File(context.filesDir, "media_cache")
                        .walkTopDown().filter { it.isFile }.sumOf { it.length() }
                    Triple(cache, media, database)
                }
                // For example, 2,097,152 cache bytes plus 1,048,576 database bytes and no media
                // gives 3.0 total, 1.0 for the database and 2.0 for the cache.
                val totalMb = (cacheBytes + mediaBytes + dbBytes) / (1024f * 1024f)
                val dbMb    = dbBytes    / (1024f * 1024f)
                val cacheMb = cacheBytes / (1024f * 1024f)
                val mediaMb = mediaBytes / (1024f * 1024f)
                _uiState.value = _uiState.value.copy(
                    storageUsageMb = totalMb,
                    dbSizeMb = dbMb,
                    cacheSizeMb = cacheMb,
                    mediaCacheSizeMb = mediaMb,
                )
            } catch (_: Exception) {}
        }
    }

}
