package io.sybera.qwing

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.SystemClock
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.view.WindowManager.LayoutParams.FLAG_SECURE
import android.widget.Toast
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import dagger.hilt.android.AndroidEntryPoint
import io.sybera.qwing.crypto.CryptoProvider
import io.sybera.qwing.data.local.QwingDatabase
import io.sybera.qwing.data.local.SecurePrefs
import io.sybera.qwing.data.remote.AuthInterceptor
import io.sybera.qwing.data.remote.QwingApi
import io.sybera.qwing.data.repository.AccountSealService
import io.sybera.qwing.data.repository.AuthRepository
import io.sybera.qwing.data.repository.CallRepository
import io.sybera.qwing.p2p.SignalingService
import io.sybera.qwing.ui.components.UpdateAvailableDialog
import io.sybera.qwing.ui.navigation.QwingNavGraph
import io.sybera.qwing.ui.screens.lock.LockScreen
import io.sybera.qwing.ui.screens.lock.UnlockScreen
import io.sybera.qwing.ui.screens.onboarding.LegacyMigrationModal
import io.sybera.qwing.ui.screens.onboarding.OnboardingNav
import io.sybera.qwing.ui.screens.settings.EnrollMnemonicNav
import io.sybera.qwing.ui.theme.QwingTheme
import io.sybera.qwing.util.RootDetector
import io.sybera.qwing.util.UpdateChecker
import io.sybera.qwing.util.UpdateInfo
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@AndroidEntryPoint
class MainActivity : Hilt_MainActivity() {
    // Invite hash extracted from a qwing:HASH or qwing://HASH deep link
    companion object {
        var pendingAddContactHash: String? = null
        // Group invite token from a qwing:gi:<token> deep link. Stored with the
        // `qwing:gi:…` scheme prefix intact (unlike contact invite hashes).
        var pendingGroupInvite: String? = null
    }

    @Inject lateinit var securePrefs: SecurePrefs
    @Inject lateinit var dbLazy: dagger.Lazy<QwingDatabase>
    @Inject lateinit var accountSealService: AccountSealService
    @Inject lateinit var crypto: CryptoProvider
    // Used by emergencyWipe to call api.deleteAccount() before wiping storage.
    @Inject lateinit var api: QwingApi
    // Held so onCreate can wire the onAuthExpired callback.
    @Inject lateinit var authInterceptor: AuthInterceptor
    // Used for silent re-authentication when the session expires.
    @Inject lateinit var authRepository: AuthRepository

    // Lazy so the call repository is only created when first touched.
    @Inject lateinit var callRepositoryLazy: dagger.Lazy<CallRepository>
    private val callRepository: CallRepository get() = callRepositoryLazy.get()
    // Lazy so onCreate doesn't open the DB unconditionally.
    private val db: QwingDatabase get() = dbLazy.get()

    private var isUnlocked by mutableStateOf(false)

    // Guards against re-triggering the biometric prompt on every onResume.
    // Reset when isUnlocked is cleared on lock.
    private var biometricTriggered = false

    // Elapsed-realtime timestamp captured in onStop for the auto-lock grace period.
    private var backgroundedAt = 0L

    internal var currentTheme by mutableStateOf("light")
    private var availableUpdate: UpdateInfo? by mutableStateOf(null)

    @Inject lateinit var updateChecker: UpdateChecker

    // onStart fires every foreground; check at most once per 30 minutes.
    private var lastUpdateCheckMs = 0L
    private val updateCheckIntervalMs = 30L * 60L * 1000L   // 30 minutes

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Register JWT refresh callback so an expired session triggers a silent re-auth
        authInterceptor.onAuthExpired = {
            lifecycleScope.launch(Dispatchers.IO) {
                authRepository.silentReAuthenticate()
            }
        }

        // Extend content behind system bars
        applyEdgeToEdge()

        // Advisory only, not blocking.
        if (RootDetector.isRooted()) {
            Toast.makeText(
                this,
                "This device looks rooted. Encrypted data may be readable by other apps — Qwing works best on a stock device.",
                Toast.LENGTH_LONG,
            ).show()
        }

        // Self-heal: if app lock is enabled but there is no PIN to unlock with, turn the
        // lock flag off so it can never strand the user on the LockScreen.
        if (securePrefs.appLockEnabled && securePrefs.pinHash == null) {
            securePrefs.appLockEnabled = false
        }

        // App starts unlocked if lock is disabled; stays locked if enabled
        if (!securePrefs.appLockEnabled) {
            isUnlocked = true
        }

        // When the account is locked, skip all account/token-dependent work.
        if (!securePrefs.sealed) {
        // FCM incoming-call intent: hand the auto-answer contact to CallRepository.
        if (intent?.getBooleanExtra("incoming_call", false) == true) {
            val contactId = intent?.getStringExtra("contact_id")
            val isAutoAnswer = intent?.getBooleanExtra("auto_answer", false) ?: false
            if (contactId != null && isAutoAnswer) {
                android.util.Log.d("MainActivity", "FCM auto-answer intent for ${contactId.take(8)}")
                callRepository.setPendingAutoAnswerContactId(contactId)
            }
        }
        }  // end if (!securePrefs.sealed)

        // Extract invite hash from launch intent if app was opened via deep link
        extractAddContactHash(intent)

        currentTheme = securePrefs.theme
        setContent {
            val effectiveDark = when (currentTheme) {
                "light" -> false
                "dark"  -> true
                else    -> isSystemInDarkTheme()
            }
            QwingTheme(darkTheme = effectiveDark) {
                Surface(modifier = Modifier.fillMaxSize()) {
                    // State for legacy migration enrollment modal
                    var showEnrollMnemonic by remember { mutableStateOf(false) }

                    when {
                        // Account locked -> unlock screen for PIN or recovery phrase.
                        securePrefs.sealed -> {
                            val hasRecoveryPhrase = accountSealService.hasRecoveryPhrase()
                            UnlockScreen(
                                hasMnemonic = hasRecoveryPhrase,
                                onPin = { pin -> unlockWithPin(pin) },
                                onPhrase = { words -> unlockWithPhrase(words) }
                            )
                        }
                        // Fresh install — no identity keys yet, show onboarding with recovery phrase
                        isFreshInstall() -> {
                            OnboardingNav(
                                onComplete = { recreate() }
                            )
                        }
                        // App-lock gate — legacy profiles also land here before the
                        // enrollment modal, so biometric prompt doesn't appear on top
                        // of the mnemonic modal.
                        !isUnlocked && securePrefs.appLockEnabled -> {
                            LockScreen(
                                onPinAttempt = { pin -> verifyPin(pin) },
                                onUnlock     = { isUnlocked = true },
                                onBiometric  = { triggerBiometric() },
                                biometricAvailable = isBiometricAvailable()
                            )
                        }
                        // Legacy account without 24-word phrase — prompt once, then show enrollment
                        isLegacyAccount() && !showEnrollMnemonic -> {
                            LegacyMigrationModal(
                                onSetUp  = { showEnrollMnemonic = true },
                                onLater  = {
                                    securePrefs.recoveryMode = "none"
                                    recreate()
                                }
                            )
                        }
                        // Legacy account, user tapped "Set Up Now" — show mini enrollment nav
                        isLegacyAccount() && showEnrollMnemonic -> {
                            EnrollMnemonicNav(
                                onComplete = { recreate() },
                                onBack     = { showEnrollMnemonic = false }
                            )
                        }
                        else -> {
                            // The local screenshot-blocking setting keeps the window secure; the lock
                            // screens clear the flag when they close.
                            SideEffect { if (securePrefs.screenshotBlocking) window.addFlags(FLAG_SECURE) }
                            QwingNavGraph(startAuthenticated = securePrefs.accessToken != null)
                        }
                    }

                    // Update-available sticky dialog — shown over all states
                    val upd = availableUpdate
                    if (upd != null) {
                        UpdateAvailableDialog(
                            update  = upd,
                            onUpdate = {
                                val intent = android.content.Intent(
                                    android.content.Intent.ACTION_VIEW,
                                    android.net.Uri.parse(upd.url),
                                )
                                startActivity(intent)
                                availableUpdate = null
                            },
                            onDismiss = { availableUpdate = null },
                        )
                    }
                }
            }
        }

        // Background update check on each onCreate.
        lifecycleScope.launch {
            availableUpdate = updateChecker.checkForUpdate()
        }
    }

    override fun onStart() {
        super.onStart()
        val now = System.currentTimeMillis()
        if (now - lastUpdateCheckMs < updateCheckIntervalMs) return
        lastUpdateCheckMs = now
        lifecycleScope.launch {
            val info = updateChecker.checkForUpdate()
            if (info != null) availableUpdate = info
        }
    }

    // FCM answer intent arrives here when the activity is already running
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (!securePrefs.sealed && intent.getBooleanExtra("incoming_call", false)) {
            val contactId = intent.getStringExtra("contact_id")
            val isAutoAnswer = intent.getBooleanExtra("auto_answer", false)
            if (contactId != null && isAutoAnswer) {
                android.util.Log.d("MainActivity", "FCM auto-answer intent (onNewIntent) for ${contactId.take(8)}")
                callRepository.setPendingAutoAnswerContactId(contactId)
            }
        }
        extractAddContactHash(intent)
    }

    private fun extractAddContactHash(intent: Intent?) {
        if (intent?.action != Intent.ACTION_VIEW) return
        val data = intent.data ?: return
        if (data.scheme != "qwing") return
        // Normalize input: strip an optional "//" so
        // qwing://f2b5… and qwing:f2b5… both yield the same value.
        val raw = (data.schemeSpecificPart ?: return).removePrefix("//").trim()
        // Group-invite branch: qwing:gi:<token>. Stored with the scheme prefix
        // intact so the group consumer can tell it apart from a contact hash.
        if (raw.startsWith("gi:")) {
            pendingGroupInvite = "qwing:$raw"
            return
        }
        // Strict hex shape: 32-128 hex chars. Everything else is dropped with a warning.
        val normalized = raw.lowercase()
        if (!Regex("^[0-9a-f]{32,128}$").matches(normalized)) {
            android.util.Log.w("MainActivity", "Ignored qwing: deep link with invalid hash format")
            return
        }
        pendingAddContactHash = normalized
    }

    override fun onResume() {
        super.onResume()
        // Enforce auto-lock from the last onStop. If it's time to lock, clear
        // isUnlocked so LockScreen is the top-most composable and the biometric
        // prompt fires from here.
        if (securePrefs.appLockEnabled && backgroundedAt > 0L) {
            val autoLockSec  = securePrefs.autoLockSeconds
            val backgroundMs = SystemClock.elapsedRealtime() - backgroundedAt
            if (autoLockSec >= 0 && (autoLockSec == 0 || backgroundMs >= autoLockSec * 1000L)) {
                isUnlocked         = false
                biometricTriggered = false
            }
            backgroundedAt = 0L
        }

        // Auto-trigger system biometric prompt while the app is locked.
        if (!isUnlocked && securePrefs.appLockEnabled &&
            isBiometricAvailable() && !biometricTriggered) {
            biometricTriggered = true
            triggerBiometric()
        }
    }

    /**
     * Captures the backgrounding timestamp for auto-lock grace.
     */
    override fun onStop() {
        super.onStop()
        // Do NOT lock the app mid-call — the user must be able to navigate freely
        // or hang up. Skip both the lock-state mutation AND backgroundedAt capture.
        val curCall = callRepository.callState.value
        val inCall = curCall != null && (
            curCall.phase == io.sybera.qwing.domain.model.CallPhase.ACTIVE ||
            curCall.phase == io.sybera.qwing.domain.model.CallPhase.CONNECTING ||
            curCall.phase == io.sybera.qwing.domain.model.CallPhase.OUTGOING_RINGING ||
            curCall.phase == io.sybera.qwing.domain.model.CallPhase.INCOMING_RINGING
        )
        if (securePrefs.appLockEnabled && !inCall) {
            backgroundedAt = SystemClock.elapsedRealtime()
            // With autoLockSeconds == 0 the app locks immediately on backgrounding.
            if (securePrefs.autoLockSeconds == 0) {
                isUnlocked         = false
                biometricTriggered = false
            }
        }
    }

    // ── App lock helpers ──────────────────────────────────────────────────────

    /**
     * True when the user has never completed onboarding on this device (no keys generated).
     * Shows the 24-word enrollment screen before registration.
     */
    private fun isFreshInstall(): Boolean {
        return securePrefs.dilithiumPublicKey == null && securePrefs.recoveryMode == null
    }

    /**
     * True when the user has keys but no 24-word phrase enrolled.
     * Shows a one-time migration modal.
     */
    private fun isLegacyAccount(): Boolean {
        return securePrefs.dilithiumPublicKey != null && securePrefs.recoveryMode == null
    }

    private fun isBiometricAvailable(): Boolean {
        if (!securePrefs.biometricEnabled) return false

        val biometricManager = BiometricManager.from(this)
        return biometricManager.canAuthenticate(
            BiometricManager.Authenticators.BIOMETRIC_STRONG
        ) == BiometricManager.BIOMETRIC_SUCCESS
    }

    /**
     * Biometric prompt bound to a keystore-backed CryptoObject.
     */
    private fun triggerBiometric() {
        val executor = ContextCompat.getMainExecutor(this)
        val prompt = BiometricPrompt(this, executor, object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                // A successful biometric unlock also clears the PIN lockout state.
                securePrefs.pinFailedAttempts = 0
                securePrefs.pinLockedUntil    = 0L
                isUnlocked = true
            }
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                android.util.Log.d("MainActivity", "Biometric error: $errString")
                // No isUnlocked toggle — LockScreen stays up.
            }
            override fun onAuthenticationFailed() { /* retry allowed */ }
        })

        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle("Unlock Qwing")
            .setSubtitle("Use biometrics to unlock")
            .setNegativeButtonText("Use PIN")
            .setAllowedAuthenticators(
                BiometricManager.Authenticators.BIOMETRIC_STRONG
            )
            .build()

        // Wrap in BiometricPrompt.CryptoObject bound to the biometric keystore alias.
        try {
            val cipher = javax.crypto.Cipher.getInstance(
                "AES/GCM/NoPadding"
            )
            val ks = java.security.KeyStore.getInstance("AndroidKeyStore")
            ks.load(null)
            val alias = "qwing_biometric_key"
            if (!ks.containsAlias(alias)) {
                generateBiometricKey(alias)
            }
            try {
                val key = ks.getKey(alias, null) as javax.crypto.SecretKey
                cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, key)
            } catch (_: KeyPermanentlyInvalidatedException) {
                // Biometric enrollment changed — delete + regenerate via the
                // same try/catch-StrongBox helper so this path is consistent.
                ks.deleteEntry(alias)
                generateBiometricKey(alias)
                val key = ks.getKey(alias, null) as javax.crypto.SecretKey
                cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, key)
            }
            prompt.authenticate(info, BiometricPrompt.CryptoObject(cipher))
        } catch (e: Exception) {
            // Hard-fail rather than prompting without a CryptoObject. Log and
            // wait; the user falls back to PIN.
            android.util.Log.e("MainActivity", "CryptoObject setup failed — biometric disabled until key is fixed", e)
        }
    }

    private fun generateBiometricKey(alias: String) {
        val keyGenerator = javax.crypto.KeyGenerator.getInstance(
            android.security.keystore.KeyProperties.KEY_ALGORITHM_AES,
            "AndroidKeyStore"
        )
        val builder = android.security.keystore.KeyGenParameterSpec.Builder(
            alias,
            android.security.keystore.KeyProperties.PURPOSE_ENCRYPT or
            android.security.keystore.KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(android.security.keystore.KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(android.security.keystore.KeyProperties.ENCRYPTION_PADDING_NONE)
            .setUserAuthenticationRequired(true)
            .setInvalidatedByBiometricEnrollment(true)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            builder.setUserAuthenticationParameters(
                0,
                android.security.keystore.KeyProperties.AUTH_BIOMETRIC_STRONG
            )
        }
        // Prefer StrongBox for the biometric key. Falls back to regular
        // Keystore generation if StrongBox is missing or rejects the key.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            builder.setIsStrongBoxBacked(true)
        }
        val spec = builder.build()
        try {
            keyGenerator.init(spec)
            keyGenerator.generateKey()
        } catch (e: Exception) {
            android.util.Log.w(
                "MainActivity",
                "StrongBox-backed biometric keygen failed (${e::class.simpleName}: ${e.message}); falling back to TEE"
            )
            val fallback = android.security.keystore.KeyGenParameterSpec.Builder(
                alias,
                android.security.keystore.KeyProperties.PURPOSE_ENCRYPT or
                android.security.keystore.KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(android.security.keystore.KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(android.security.keystore.KeyProperties.ENCRYPTION_PADDING_NONE)
                .setUserAuthenticationRequired(true)
                .setInvalidatedByBiometricEnrollment(true)
                .also {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                        it.setUserAuthenticationParameters(
                            0,
                            android.security.keystore.KeyProperties.AUTH_BIOMETRIC_STRONG
                        )
                    }
                }
                .build()
            keyGenerator.init(fallback)
            keyGenerator.generateKey()
        }
    }

    private suspend fun verifyPin(pin: String): String = withContext(Dispatchers.Default) {
        // 1. Panic-duress PIN. If the user entered the wipe-me credential,
        //    start the emergency wipe.
        val panicSalt = securePrefs.panicPinSalt
        val panicHash = securePrefs.panicPinHash
        if (panicSalt != null && panicHash != null &&
            io.sybera.qwing.crypto.PinHasher.verify(pin, panicSalt, panicHash)) {
            emergencyWipe()
            return@withContext "wiped"
        }

        // 2. Reject during an active lockout window.
        val lockedUntil = securePrefs.pinLockedUntil
        if (lockedUntil > 0L && System.currentTimeMillis() < lockedUntil) {
            return@withContext "locked:${(lockedUntil - System.currentTimeMillis()) / 1000}"
        }

        // 3. Compare the real PIN — fetch salt and hash once only.
        val salt = securePrefs.pinSalt ?: return@withContext "wrong"
        val hash = securePrefs.pinHash  ?: return@withContext "wrong"
        if (io.sybera.qwing.crypto.PinHasher.verify(pin, salt, hash)) {
            securePrefs.pinFailedAttempts = 0
            securePrefs.pinLockedUntil    = 0L
            return@withContext "ok"
        }

        // 4. Wrong — bump counter atomically.
        //    3 fails → 1 min, 4 → 2 min, 5 → 4 min, 6 → 8 min, 7 → 16 min,
        //    8 → 32 min, 9 → 64 min. 10+ fails → hard wipe.
        val result = synchronized(securePrefs) {
            val attempts = securePrefs.pinFailedAttempts + 1
            securePrefs.pinFailedAttempts = attempts
            when {
                attempts >= 10 -> "wipe"
                attempts >= 3  -> {
                    val delay = (1L shl (attempts - 3)) * 60_000L
                    securePrefs.pinLockedUntil = System.currentTimeMillis() + delay
                    "locked:${delay / 1000}"
                }
                else -> "wrong"
            }
        }
        if (result == "wipe") { emergencyWipe(); return@withContext "wiped" }
        return@withContext result
    }

    // Hard wipe: requests server-side account deletion, then clears the Room DB,
    // caches, files, SecurePrefs, other shared preferences and keystore entries.
    private fun emergencyWipe() {
        // 0. Server-side account deletion in a non-lifecycle-scoped coroutine so
        //    it survives finishAffinity(). Best-effort — the offline wipe below
        //    is authoritative.
        kotlinx.coroutines.CoroutineScope(Dispatchers.IO).launch {
            try { api.deleteAccount() } catch (_: Exception) { /* best-effort */ }
        }
        SignalingService.stop(this)

        try { db.clearAllTables() }                                                          catch (_: Exception) {}
        try { db.close() }                                                                   catch (_: Exception) {}
        try { cacheDir.deleteRecursively() }                                                 catch (_: Exception) {}
        try { filesDir.deleteRecursively() }                                                 catch (_: Exception) {}
        try {
            val dbFile = getDatabasePath("qwing.db")
            dbFile.delete()
            java.io.File(dbFile.path + "-wal").delete()
            java.io.File(dbFile.path + "-shm").delete()
            // Rollback journal file — independent of the -wal/-shm companions above.
            java.io.File(dbFile.path + "-journal").delete()
        } catch (_: Exception) {}
        try { securePrefs.clearAll() }                                                       catch (_: Exception) {}
        try { deleteSharedPreferences("qwing_secure_prefs") }                                catch (_: Exception) {}
        try { deleteSharedPreferences("qwing_sessions") }                                    catch (_: Exception) {}
        try { deleteSharedPreferences("qwing_db_prefs") }                                    catch (_: Exception) {}
        try { deleteSharedPreferences("qwing_db_prefs_v2") }                                 catch (_: Exception) {}
        try { deleteSharedPreferences("qwing_chat_drafts") }                                 catch (_: Exception) {}
        try { deleteSharedPreferences("qwing_wallet_history") }                              catch (_: Exception) {}
        try {
            val ks = java.security.KeyStore.getInstance("AndroidKeyStore")
            ks.load(null)
            // Database key.
            ks.deleteEntry("qwing_db_key")
            // Keystore-wrap aliases, so wrapped keys can't be unwrapped again.
            ks.deleteEntry("qwing_vault_master_wrap")
            ks.deleteEntry("qwing_identity_key_wrap")
            ks.deleteEntry("qwing_wallet_key_wrap")
            ks.deleteEntry("qwing_wallet_mnemonic_wrap")
            // Biometric CryptoObject key.
            ks.deleteEntry("qwing_biometric_key")
        } catch (_: Exception) {}
        finishAffinity()
    }

    private suspend fun unlockWithPin(pin: String): String {
        // Shares the app-lock PIN lockout timer.
        val lockedUntil = securePrefs.pinLockedUntil
        if (lockedUntil > 0L && System.currentTimeMillis() < lockedUntil) {
            return "locked:${(lockedUntil - System.currentTimeMillis()) / 1000}"
        }
        val outcome = withContext(Dispatchers.Default) { accountSealService.unlockWithPin(pin) }
        return when (outcome) {
            AccountSealService.UnlockOutcome.OK,
            AccountSealService.UnlockOutcome.NOT_SEALED -> {
                securePrefs.pinFailedAttempts = 0
                securePrefs.pinLockedUntil = 0L
                restartIntoApp()
                "ok"
            }
            AccountSealService.UnlockOutcome.WRONG_CREDENTIAL -> {
                val result = synchronized(securePrefs) {
                    val n = securePrefs.pinFailedAttempts + 1
                    securePrefs.pinFailedAttempts = n
                    when {
                        n >= 10 -> "wipe"
                        n >= 3 -> {
                            val delay = (1L shl (n - 3)) * 60_000L
                            securePrefs.pinLockedUntil = System.currentTimeMillis() + delay
                            "locked:${delay / 1000}"
                        }
                        else -> "wrong"
                    }
                }
                if (result == "wipe") { emergencyWipe(); "wiped" } else result
            }
            AccountSealService.UnlockOutcome.ERROR -> "error"
        }
    }

    private suspend fun unlockWithPhrase(words: List<String>): String {
        val outcome = withContext(Dispatchers.Default) { accountSealService.unlockWithMnemonic(words) }
        return handleUnlock(outcome)
    }

    private fun handleUnlock(outcome: AccountSealService.UnlockOutcome): String = when (outcome) {
        AccountSealService.UnlockOutcome.OK,
        AccountSealService.UnlockOutcome.NOT_SEALED -> { restartIntoApp(); "ok" }
        AccountSealService.UnlockOutcome.WRONG_CREDENTIAL -> "wrong"
        AccountSealService.UnlockOutcome.ERROR -> "error"
    }

    /** Relaunch the app's entry activity in a fresh task and exit the current process. */
    private fun restartIntoApp() {
        val launch = packageManager.getLaunchIntentForPackage(packageName)
        if (launch != null) {
            launch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(launch)
        }
        Runtime.getRuntime().exit(0)
    }

    internal fun applyEdgeToEdge() {
        val isDark = when (currentTheme) {
            "light" -> false
            "dark"  -> true
            else    -> (resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK) ==
                        android.content.res.Configuration.UI_MODE_NIGHT_YES
        }

        if (isDark) {
            enableEdgeToEdge(
                statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
                navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT)
            )
        } else {
            enableEdgeToEdge(
                statusBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
                navigationBarStyle = SystemBarStyle.light(
                    Color.argb(0x19, 0, 0, 0), // #19000000
                    Color.argb(0x19, 0, 0, 0)
                )
            )
        }
    }
}
