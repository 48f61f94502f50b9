package io.sybera.qwing.data.local

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import dagger.hilt.android.qualifiers.ApplicationContext
import io.sybera.qwing.BuildConfig
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class SecurePrefs @Inject constructor(
  @ApplicationContext context: Context,
) {

  private val masterKey: MasterKey = buildMasterKey(context)

  private val prefs: SharedPreferences = EncryptedSharedPreferences.create(
    context,
    "qwing_secure_prefs",
    masterKey,
    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
  )

  // Separate encrypted file for session state
  private val sessionPrefs: SharedPreferences = EncryptedSharedPreferences.create(
    context,
    "qwing_sessions",
    masterKey,
    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
  )

  private val prefsGson = Gson()

  // ── MasterKey setup ────────────────────────────────────────────────────────

  // Prefer a StrongBox-backed key; fall back to a regular one if that fails.
  private fun buildMasterKey(context: Context): MasterKey {
    return try {
      MasterKey.Builder(context)
        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
        .setRequestStrongBoxBacked(true)
        .build()
    } catch (e: Exception) {
      MasterKey.Builder(context)
        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
        .build()
    }
  }

  // ── Identity keys ──────────────────────────────────────────────────────────

  var dilithiumPublicKey: String?
    get() = prefs.getString(KEY_DILITHIUM_PK, null)
    set(v) = prefs.edit().putString(KEY_DILITHIUM_PK, v).apply()
  /**
   * Legacy plaintext getter, kept so an old value can still be read for
   * migration. New code must use [dilithiumPrivateKeyWrapped]. The setter
   * only accepts null (which removes the value) and throws otherwise.
   */
  var dilithiumPrivateKey: String?
    get() = prefs.getString(KEY_DILITHIUM_SK, null)
    set(v) {
      if (v != null) {
        throw UnsupportedOperationException(
          "dilithiumPrivateKey is read-only legacy; use dilithiumPrivateKeyWrapped"
        )
      }
      prefs.edit().remove(KEY_DILITHIUM_SK).apply()
    }

  // ── Wrapped secret storage ─────────────────────────────────────────────────
  //
  // These accessors hold the already-wrapped form of each secret; setting
  // null removes the stored value.

  var dilithiumPrivateKeyWrapped: String?
    get() = prefs.getString(KEY_DILITHIUM_SK_WRAPPED, null)
    set(v) = if (v == null) prefs.edit().remove(KEY_DILITHIUM_SK_WRAPPED).apply()
             else prefs.edit().putString(KEY_DILITHIUM_SK_WRAPPED, v).apply()

  var userId: String?
    get() = prefs.getString(KEY_USER_ID, null)
    set(v) = prefs.edit().putString(KEY_USER_ID, v).apply()

  // ── Auth tokens ────────────────────────────────────────────────────────────

  var accessToken: String?
    get() = prefs.getString(KEY_ACCESS_TOKEN, null)
    set(v) = prefs.edit().putString(KEY_ACCESS_TOKEN, v).apply()

  var refreshToken: String?
    get() = prefs.getString(KEY_REFRESH_TOKEN, null)
    set(v) = prefs.edit().putString(KEY_REFRESH_TOKEN, v).apply()

  // ── Vault ──────────────────────────────────────────────────────────────────

  var vaultMasterKey: String?
    get() = prefs.getString(KEY_VAULT_MASTER_KEY, null)
    set(v) {
      // Refuse plaintext writes — callers must use vaultMasterKeyWrapped instead.
      if (v != null) {
        throw UnsupportedOperationException(
          "vaultMasterKey is read-only legacy; use vaultMasterKeyWrapped"
        )
      }
      prefs.edit().remove(KEY_VAULT_MASTER_KEY).apply()
    }

  /**
   * Wrapped master key for the user's vault. Replaces the legacy
   * [vaultMasterKey] plaintext storage, whose getter is kept read-only
   * so migration can peek at it.
   */
  var vaultMasterKeyWrapped: String?
    get() = prefs.getString(KEY_VAULT_MASTER_KEY_WRAPPED, null)
    set(v) = if (v == null) prefs.edit().remove(KEY_VAULT_MASTER_KEY_WRAPPED).apply()
             else prefs.edit().putString(KEY_VAULT_MASTER_KEY_WRAPPED, v).apply()

  // ── Recovery mode and BIP39 mnemonic ──────────────────────────────────────

  var recoveryMode: String?
    get() = prefs.getString(KEY_RECOVERY_MODE, null)
    set(v) = if (v == null) prefs.edit().remove(KEY_RECOVERY_MODE).apply()
             else prefs.edit().putString(KEY_RECOVERY_MODE, v).apply()

  var mnemonicCreatedAt: Long
    get() = prefs.getLong(KEY_MNEMONIC_CREATED_AT, 0L)
    set(v) = prefs.edit().putLong(KEY_MNEMONIC_CREATED_AT, v).apply()

  /**
   * Wrapped BIP39 mnemonic phrase. Setting to null clears it.
   */
  var mnemonicPhraseWrapped: String?
    get() = prefs.getString(KEY_MNEMONIC_PHRASE_WRAPPED, null)
    set(v) = if (v == null) prefs.edit().remove(KEY_MNEMONIC_PHRASE_WRAPPED).apply()
             else prefs.edit().putString(KEY_MNEMONIC_PHRASE_WRAPPED, v).apply()

  // ── Wallet ─────────────────────────────────────────────────────────────────

  /**
   * Legacy plaintext getter; the setter only accepts null. See
   * [dilithiumPrivateKey].
   */
  var walletMnemonic: String?
    get() = prefs.getString(KEY_WALLET_MNEMONIC, null)
    set(v) {
      if (v != null) {
        throw UnsupportedOperationException(
          "walletMnemonic is read-only legacy; use walletMnemonicWrapped"
        )
      }
      prefs.edit().remove(KEY_WALLET_MNEMONIC).apply()
    }
  var walletMnemonicWrapped: String?
    get() = prefs.getString(KEY_WALLET_MNEMONIC_WRAPPED, null)
    set(v) = if (v == null) prefs.edit().remove(KEY_WALLET_MNEMONIC_WRAPPED).apply()
             else prefs.edit().putString(KEY_WALLET_MNEMONIC_WRAPPED, v).apply()

  /** Legacy plaintext getter; the setter only accepts null. */
  var walletPrivateKey: String?
    get() = prefs.getString(KEY_WALLET_PK, null)
    set(v) {
      if (v != null) {
        throw UnsupportedOperationException(
          "walletPrivateKey is read-only legacy; use walletPrivateKeyWrapped"
        )
      }
      prefs.edit().remove(KEY_WALLET_PK).apply()
    }
  var walletPrivateKeyWrapped: String?
    get() = prefs.getString(KEY_WALLET_PK_WRAPPED, null)
    set(v) = if (v == null) prefs.edit().remove(KEY_WALLET_PK_WRAPPED).apply()
             else prefs.edit().putString(KEY_WALLET_PK_WRAPPED, v).apply()

  var walletAddress: String?
    get() = prefs.getString(KEY_WALLET_ADDRESS, null)
    set(v) = prefs.edit().putString(KEY_WALLET_ADDRESS, v).apply()

  // Wallet address derivation version; 0 when unset.
  var walletAddressVersion: Int
    get() = prefs.getInt(KEY_WALLET_ADDRESS_VERSION, 0)
    set(v) = prefs.edit().putInt(KEY_WALLET_ADDRESS_VERSION, v).apply()

  // Wallet-enabled flag. The wallet feature is compile-time gated by
  // BuildConfig.WALLET_FEATURE; this adds a runtime switch on top of it
  // (defaults to on).
  var walletEnabled: Boolean
    get() = BuildConfig.WALLET_FEATURE && prefs.getBoolean(KEY_WALLET_ENABLED, true)
    set(v) = prefs.edit().putBoolean(KEY_WALLET_ENABLED, v).apply()

  /**
   * Observe changes to [walletEnabled]. Registers a
   * `SharedPreferences.OnSharedPreferenceChangeListener` that calls
   * [onChanged] with the current value whenever the flag changes, and
   * returns a function that unregisters the listener.
   */
  fun observeWalletEnabled(onChanged: (Boolean) -> Unit): () -> Unit {
    val listener = SharedPreferences.OnSharedPreferenceChangeListener { sp, key ->
      if (key == KEY_WALLET_ENABLED) onChanged(walletEnabled)
    }
    prefs.registerOnSharedPreferenceChangeListener(listener)
    return { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
  }

  // Per-contact bootstrap tracking, stored as a `,`-joined string.
  // Cleared on `clearAll()`.
  var bootstrappedContactIds: Set<String>
    get() = (prefs.getString(KEY_BOOTSTRAPPED_CONTACTS, "") ?: "")
      .split(",").filter { it.isNotBlank() }.toSet()
    set(v) = prefs.edit().putString(KEY_BOOTSTRAPPED_CONTACTS, v.joinToString(",")).apply()

  fun markContactBootstrapped(contactId: String) {
    bootstrappedContactIds = bootstrappedContactIds + contactId
  }

  fun unmarkContactBootstrapped(contactId: String) {
    bootstrappedContactIds = bootstrappedContactIds - contactId
  }

  // ── Profile ────────────────────────────────────────────────────────────────

  var displayName: String?
    get() = prefs.getString(KEY_DISPLAY_NAME, null)
    set(v) = prefs.edit().putString(KEY_DISPLAY_NAME, v).apply()

  var avatarEmoji: String?
    get() = prefs.getString(KEY_AVATAR_EMOJI, null)
    set(v) = prefs.edit().putString(KEY_AVATAR_EMOJI, v).apply()

  var avatarColor: String?
    get() = prefs.getString(KEY_AVATAR_COLOR, null)
    set(v) = prefs.edit().putString(KEY_AVATAR_COLOR, v).apply()

  var bio: String?
    get() = prefs.getString(KEY_BIO, null)
    set(v) = prefs.edit().putString(KEY_BIO, v).apply()

  /** Self profile key. Stored as base64. */
  var profileKey: ByteArray?
    get() = prefs.getString(KEY_PROFILE_KEY, null)?.let {
      android.util.Base64.decode(it, android.util.Base64.NO_WRAP or android.util.Base64.NO_PADDING)
    }
    set(v) {
      if (v == null) prefs.edit().remove(KEY_PROFILE_KEY).apply()
      else prefs.edit().putString(
        KEY_PROFILE_KEY,
        android.util.Base64.encodeToString(v, android.util.Base64.NO_WRAP or android.util.Base64.NO_PADDING),
      ).apply()
    }

  /** Profile version stamp for our own profile. */
  var profileVersion: Int
    get() = prefs.getInt(KEY_PROFILE_VERSION, 0)
    set(v) = prefs.edit().putInt(KEY_PROFILE_VERSION, v).apply()

  /** Last known username for self. */
  var username: String?
    get() = prefs.getString(KEY_USERNAME, null)
    set(v) = prefs.edit().putString(KEY_USERNAME, v).apply()

  // ── Settings / privacy ─────────────────────────────────────────────────────

  var appLockEnabled: Boolean
    get() = prefs.getBoolean(KEY_APP_LOCK_ENABLED, false)
    set(v) = prefs.edit().putBoolean(KEY_APP_LOCK_ENABLED, v).apply()

  var biometricEnabled: Boolean
    get() = prefs.getBoolean(KEY_BIOMETRIC_ENABLED, false)
    set(v) = prefs.edit().putBoolean(KEY_BIOMETRIC_ENABLED, v).apply()

  var screenshotBlocking: Boolean
    get() = prefs.getBoolean(KEY_SCREENSHOT_BLOCKING, true)
    set(v) = prefs.edit().putBoolean(KEY_SCREENSHOT_BLOCKING, v).apply()

  // app-wide theme mode, default "system"
  var theme: String
    get() = prefs.getString(KEY_THEME, "system") ?: "system"
    set(v) = prefs.edit().putString(KEY_THEME, v).apply()

  // Legacy background flag (kept for migration only).
  // New code must use [chatBackgroundStyle].
  var chatBackgroundEnabled: Boolean
    get() = prefs.getBoolean(KEY_CHAT_BG_ENABLED, true)
    set(v) = prefs.edit().putBoolean(KEY_CHAT_BG_ENABLED, v).apply()

  // app-wide default chat backdrop style name, default "lattice".
  var chatBackgroundStyle: String
    get() = prefs.getString(KEY_CHAT_BG_STYLE, "lattice") ?: "lattice"
    set(v) = prefs.edit().putString(KEY_CHAT_BG_STYLE, v).apply()

  // Per-chat override of the chat-background style:
  //   ""      = inherit the app-wide chatBackgroundStyle
  //   "none"  = always OFF for this chat
  //   any other style name = always show that style
  fun chatBackgroundOverride(contactId: String): String =
    prefs.getString(KEY_CHAT_BG_OVERRIDE_PREFIX + contactId, "") ?: ""
  fun setChatBackgroundOverride(contactId: String, value: String) {
    prefs.edit().putString(KEY_CHAT_BG_OVERRIDE_PREFIX + contactId, value).apply()
  }

  /**
   * One-shot migration from the boolean [chatBackgroundEnabled] flag to
   * the [chatBackgroundStyle] value. Only runs while the new key is absent.
   *
   * Mapping:
   *  - old global flag false    → global style "none"
   *  - old global flag true     → global style "lattice"
   *  - per-chat "off" override  → "none"
   *  - per-chat "on" override   → "" (inherit the global style), or
   *    "lattice" when the old global flag was false
   */
  fun migrateChatBackgroundToStyle() {
    if (prefs.contains(KEY_CHAT_BG_STYLE)) return
    val editor = prefs.edit()
    val oldGlobal = prefs.getBoolean(KEY_CHAT_BG_ENABLED, true)
    editor.putString(KEY_CHAT_BG_STYLE, if (oldGlobal) "lattice" else "none")
    // Drop the legacy boolean so we don't keep two sources of truth.
    editor.remove(KEY_CHAT_BG_ENABLED)
    // Rewrite each per-chat "on"/"off" override into the equivalent style.
    val all = prefs.all
    for ((key, raw) in all) {
      if (!key.startsWith(KEY_CHAT_BG_OVERRIDE_PREFIX)) continue
      val v = raw as? String ?: continue
      val migrated = when (v) {
        "off" -> "none"
        "on" -> if (oldGlobal) "" else "lattice"   // inherit the global default only when it is on
        else -> continue
      }
      editor.putString(key, migrated)
    }
    editor.apply()
  }

  // Locally "deleted" contacts, as a device-local `,`-joined set.
  var deletedContactIds: Set<String>
    get() = (prefs.getString(KEY_DELETED_CONTACTS, "") ?: "")
      .split(",").filter { it.isNotBlank() }.toSet()
    set(v) = prefs.edit().putString(KEY_DELETED_CONTACTS, v.joinToString(",")).apply()

  fun markContactDeleted(contactId: String) {
    deletedContactIds = deletedContactIds + contactId
  }

  fun unmarkContactDeleted(contactId: String) {
    deletedContactIds = deletedContactIds - contactId
  }

  // Locally hidden conversations, as a device-local `,`-joined set.
  var hiddenConversationIds: Set<String>
    get() = (prefs.getString(KEY_HIDDEN_CONVERSATIONS, "") ?: "")
      .split(",").filter { it.isNotBlank() }.toSet()
    set(v) = prefs.edit().putString(KEY_HIDDEN_CONVERSATIONS, v.joinToString(",")).apply()

  fun markConversationHidden(contactId: String) {
    hiddenConversationIds = hiddenConversationIds + contactId
  }

  fun unmarkConversationHidden(contactId: String) {
    hiddenConversationIds = hiddenConversationIds - contactId
  }

  // Conversations manually marked as unread, as a device-local `,`-joined set.
  var markedUnreadIds: Set<String>
    get() = (prefs.getString(KEY_MARKED_UNREAD, "") ?: "")
      .split(",").filter { it.isNotBlank() }.toSet()
    set(v) = prefs.edit().putString(KEY_MARKED_UNREAD, v.joinToString(",")).apply()

  // Per-group join-approval policy, stored as JSON: group_id →
  // requires_approval. Empty when unset or unreadable.
  var groupJoinApproval: Map<String, Boolean>
    get() {
      val raw = prefs.getString(KEY_GROUP_JOIN_APPROVAL, null) ?: return emptyMap()
      return try {
        val type = object : TypeToken<Map<String, Boolean>>() {}.type
        prefsGson.fromJson(raw, type) ?: emptyMap()
      } catch (_: Exception) { emptyMap() }
    }
    set(v) = prefs.edit().putString(KEY_GROUP_JOIN_APPROVAL, prefsGson.toJson(v)).apply()

  fun setGroupJoinApproval(groupId: String, needsApproval: Boolean) {
    groupJoinApproval = groupJoinApproval + (groupId to needsApproval)
  }

  // Group invite revocation cutoff, stored as JSON: group_id →
  // unix-millis cutoff.
  var groupInvitesRevokedBefore: Map<String, Long>
    get() {
      val raw = prefs.getString(KEY_GROUP_INVITES_REVOKED_BEFORE, null) ?: return emptyMap()
      return try {
        val type = object : TypeToken<Map<String, Long>>() {}.type
        prefsGson.fromJson(raw, type) ?: emptyMap()
      } catch (_: Exception) { emptyMap() }
    }
    set(v) = prefs.edit().putString(KEY_GROUP_INVITES_REVOKED_BEFORE, prefsGson.toJson(v)).apply()

  fun setGroupInvitesRevokedBefore(groupId: String, cutoffMillis: Long) {
    groupInvitesRevokedBefore = groupInvitesRevokedBefore + (groupId to cutoffMillis)
  }

  // Invite links minted on this device, as a `,`-joined set of "group_id:ts".
  var groupInvitesIssued: Set<String>
    get() = (prefs.getString(KEY_GROUP_INVITES_ISSUED, "") ?: "")
      .split(",").filter { it.isNotBlank() }.toSet()
    set(v) = prefs.edit().putString(KEY_GROUP_INVITES_ISSUED, v.joinToString(",")).apply()

  /** One pending join request: the joiner and when they requested. */
  data class PendingJoin(val joinerId: String, val ts: Long)

  /** Pending join requests per group, stored as JSON: group_id → requests. */
  var groupPendingJoinRequests: Map<String, List<PendingJoin>>
    get() {
      val raw = prefs.getString(KEY_GROUP_PENDING_JOIN_REQUESTS, null) ?: return emptyMap()
      return try {
        val type = object : TypeToken<Map<String, List<PendingJoin>>>() {}.type
        prefsGson.fromJson(raw, type) ?: emptyMap()
      } catch (_: Exception) { emptyMap() }
    }
    set(v) = prefs.edit().putString(KEY_GROUP_PENDING_JOIN_REQUESTS, prefsGson.toJson(v)).apply()

  /** Sealed-at-rest recovery flag. Cleared by [clearSealState]. */
  var sealed: Boolean
    get() = prefs.getBoolean(KEY_SEALED, false)
    set(v) = prefs.edit().putBoolean(KEY_SEALED, v).apply()

  /** Salt for deriving the sealing key from the PIN. Null clears it. */
  var pinWrapSalt: String?
    get() = prefs.getString(KEY_PIN_WRAP_SALT, null)
    set(v) = if (v == null) prefs.edit().remove(KEY_PIN_WRAP_SALT).apply()
             else prefs.edit().putString(KEY_PIN_WRAP_SALT, v).apply()

  /** Sealed blob keyed to the PIN sealing key. Null clears it. */
  var sealedBlobPin: String?
    get() = prefs.getString(KEY_SEALED_BLOB_PIN, null)
    set(v) = if (v == null) prefs.edit().remove(KEY_SEALED_BLOB_PIN).apply()
             else prefs.edit().putString(KEY_SEALED_BLOB_PIN, v).apply()

  /** Seed phrase sealed under the PIN-derived key. Null clears it. */
  var sealedBlobSeed: String?
    get() = prefs.getString(KEY_SEALED_BLOB_SEED, null)
    set(v) = if (v == null) prefs.edit().remove(KEY_SEALED_BLOB_SEED).apply()
             else prefs.edit().putString(KEY_SEALED_BLOB_SEED, v).apply()

  /** Clear the sealed-at-rest flag, blobs and salt. */
  fun clearSealState() {
    prefs.edit()
      .remove(KEY_SEALED)
      .remove(KEY_SEALED_BLOB_PIN)
      .remove(KEY_SEALED_BLOB_SEED)
      .remove(KEY_PIN_WRAP_SALT)
      .apply()
  }

  // ── App-lock PIN (hash + salt; the PIN itself is not stored here) ──────────
  var pinHash: String?
    get() = prefs.getString(KEY_PIN_HASH, null)
    set(v) = prefs.edit().putString(KEY_PIN_HASH, v).apply()
  var pinSalt: String?
    get() = prefs.getString(KEY_PIN_SALT, null)
    set(v) = prefs.edit().putString(KEY_PIN_SALT, v).apply()
  // Panic PIN hash + salt.
  var panicPinHash: String?
    get() = prefs.getString(KEY_PANIC_PIN_HASH, null)
    set(v) = prefs.edit().putString(KEY_PANIC_PIN_HASH, v).apply()
  var panicPinSalt: String?
    get() = prefs.getString(KEY_PANIC_PIN_SALT, null)
    set(v) = prefs.edit().putString(KEY_PANIC_PIN_SALT, v).apply()
  // Brute-force limit counters.
  var pinFailedAttempts: Int
    get() = prefs.getInt(KEY_PIN_FAILED_ATTEMPTS, 0)
    set(v) = prefs.edit().putInt(KEY_PIN_FAILED_ATTEMPTS, v).apply()
  var pinLockedUntil: Long
    get() = prefs.getLong(KEY_PIN_LOCKED_UNTIL, 0L)
    set(v) = prefs.edit().putLong(KEY_PIN_LOCKED_UNTIL, v).apply()

  // App-lock auto-lock: seconds in background before requiring PIN again.
  // Defaults to 60.
  var autoLockSeconds: Int
    get() = prefs.getInt(KEY_AUTO_LOCK_SECONDS, 60)
    set(v) = prefs.edit().putInt(KEY_AUTO_LOCK_SECONDS, v).apply()

  var notificationPrivacy: Boolean
    get() = prefs.getBoolean(KEY_NOTIFICATION_PRIVACY, true)
    set(v) = prefs.edit().putBoolean(KEY_NOTIFICATION_PRIVACY, v).apply()

  // Opt-in crash reporting (default OFF).
  var crashReporting: Boolean
    get() = prefs.getBoolean(KEY_CRASH_REPORTING, false)
    set(v) = prefs.edit().putBoolean(KEY_CRASH_REPORTING, v).apply()

  var readReceipts: Boolean
    get() = prefs.getBoolean(KEY_READ_RECEIPTS, true)
    set(v) = prefs.edit().putBoolean(KEY_READ_RECEIPTS, v).apply()

  var onlineStatus: Boolean
    get() = prefs.getBoolean(KEY_ONLINE_STATUS, true)
    set(v) = prefs.edit().putBoolean(KEY_ONLINE_STATUS, v).apply()

  var webrtcMode: String
    get() = prefs.getString(KEY_WEBRTC_MODE, "auto") ?: "auto"
    set(v) = prefs.edit().putString(KEY_WEBRTC_MODE, v).apply()

  var serverFallback: Boolean
    get() = prefs.getBoolean(KEY_SERVER_FALLBACK, true)
    set(v) = prefs.edit().putBoolean(KEY_SERVER_FALLBACK, v).apply()

  // Scheduled decoy-traffic cadence, default "off".
  var decoyFrequency: String
    get() = prefs.getString(KEY_DECOY_FREQUENCY, "off") ?: "off"
    set(v) = prefs.edit().putString(KEY_DECOY_FREQUENCY, v).apply()

  // Fingerprinting mitigation preset, default "balanced".
  var privacyPreset: String
    get() = prefs.getString(KEY_PRIVACY_PRESET, "balanced") ?: "balanced"
    set(v) = prefs.edit().putString(KEY_PRIVACY_PRESET, v).apply()

  // ── PQXDH signed prekey ───────────────────────────────────────────────
  // Secret half of our signed prekey, stored as base64.
  var signedPrekeySecret: ByteArray?
    get() = prefs.getString(KEY_SPK_SECRET, null)
      ?.let { android.util.Base64.decode(it, android.util.Base64.NO_WRAP or android.util.Base64.NO_PADDING) }
    set(v) = if (v == null) prefs.edit().remove(KEY_SPK_SECRET).apply()
             else prefs.edit()
               .putString(KEY_SPK_SECRET, android.util.Base64.encodeToString(v, android.util.Base64.NO_WRAP or android.util.Base64.NO_PADDING))
               .apply()

  // Slot for the previous (retired) signed prekey secret.
  var previousSignedPrekeySecret: ByteArray?
    get() = prefs.getString(KEY_PREV_SPK_SECRET, null)
      ?.let { android.util.Base64.decode(it, android.util.Base64.NO_WRAP or android.util.Base64.NO_PADDING) }
    set(v) = if (v == null) prefs.edit().remove(KEY_PREV_SPK_SECRET).apply()
             else prefs.edit()
               .putString(KEY_PREV_SPK_SECRET, android.util.Base64.encodeToString(v, android.util.Base64.NO_WRAP or android.util.Base64.NO_PADDING))
               .apply()

  var signedPrekeyId: Int
    get() = prefs.getInt(KEY_SPK_ID, 0)
    set(v) = prefs.edit().putInt(KEY_SPK_ID, v).apply()

  // ── One-time prekey private keys ──────────────────────────────────────
  // Keyed by prekeyId (Int) → secret, each under its own pref key.
  fun setOneTimePrekeySecret(prekeyId: Int, secret: ByteArray) {
    prefs.edit()
      .putString(KEY_OPK_PREFIX + prekeyId, android.util.Base64.encodeToString(secret, android.util.Base64.NO_WRAP or android.util.Base64.NO_PADDING))
      .apply()
  }

  fun getOneTimePrekeySecret(prekeyId: Int): ByteArray? {
    return prefs.getString(KEY_OPK_PREFIX + prekeyId, null)
      ?.let { android.util.Base64.decode(it, android.util.Base64.NO_WRAP or android.util.Base64.NO_PADDING) }
  }

  fun getAllOneTimePrekeySecrets(): Map<Int, ByteArray> {
    val out = HashMap<Int, ByteArray>()
    for ((k, v) in prefs.all) {
      if (!k.startsWith(KEY_OPK_PREFIX)) continue
      val id = k.removePrefix(KEY_OPK_PREFIX).toIntOrNull() ?: continue
      val b64 = v as? String ?: continue
      out[id] = android.util.Base64.decode(b64, android.util.Base64.NO_WRAP or android.util.Base64.NO_PADDING)
    }
    return out
  }

  fun clearOneTimePrekeySecrets() {
    val ed = prefs.edit()
    for (k in prefs.all.keys) if (k.startsWith(KEY_OPK_PREFIX)) ed.remove(k)
    ed.apply()
  }

  // ── Per-contact session (kept in the separate encrypted sessions file) ──

  fun getSessionData(contactId: String): String? =
    sessionPrefs.getString(KEY_SESSION_PREFIX + contactId, null)

  fun setSessionData(contactId: String, json: String) =
    sessionPrefs.edit().putString(KEY_SESSION_PREFIX + contactId, json).apply()

  fun removeSessionData(contactId: String) =
    sessionPrefs.edit().remove(KEY_SESSION_PREFIX + contactId).apply()

  fun clearAllSessions() = sessionPrefs.edit().clear().apply()

  // ── Housekeeping ───────────────────────────────────────────────────────────

  fun clearTokens() =
    prefs.edit().remove(KEY_ACCESS_TOKEN).remove(KEY_REFRESH_TOKEN).apply()

  fun clearAll() {
    prefs.edit().clear().apply()
    sessionPrefs.edit().clear().apply()
  }

  /**
   * Idempotent migration: strip every legacy plaintext secret pref whose
   * wrapped counterpart is present. Safe to call repeatedly — `apply()`
   * is skipped when nothing has changed.
   */
  fun migrateRemoveLegacyPlaintextKeys() {
    val ed = prefs.edit()
    var touched = false
    if (prefs.contains(KEY_DILITHIUM_SK) &&
      prefs.contains(KEY_DILITHIUM_SK_WRAPPED)) {
      ed.remove(KEY_DILITHIUM_SK); touched = true
    }
    if (prefs.contains(KEY_VAULT_MASTER_KEY) &&
      prefs.contains(KEY_VAULT_MASTER_KEY_WRAPPED)) {
      ed.remove(KEY_VAULT_MASTER_KEY); touched = true
    }
    if (prefs.contains(KEY_WALLET_MNEMONIC) &&
      prefs.contains(KEY_WALLET_MNEMONIC_WRAPPED)) {
      ed.remove(KEY_WALLET_MNEMONIC); touched = true
    }
    if (prefs.contains(KEY_WALLET_PK) &&
      prefs.contains(KEY_WALLET_PK_WRAPPED)) {
      ed.remove(KEY_WALLET_PK); touched = true
    }
    if (touched) ed.apply()
  }

  companion object {
    private const val KEY_DILITHIUM_PK = "dilithium_pk"
    private const val KEY_USER_ID = "user_id"
    private const val KEY_ACCESS_TOKEN = "access_token"
    private const val KEY_REFRESH_TOKEN = "refresh_token"

    private const val KEY_WALLET_ADDRESS = "wallet_address"
    private const val KEY_WALLET_ADDRESS_VERSION = "wallet_address_version"
    private const val KEY_WALLET_ENABLED = "wallet_enabled"

    private const val KEY_PROFILE_KEY = "profile_key_b64"
    private const val KEY_PROFILE_VERSION = "profile_version"
    private const val KEY_USERNAME = "username"

    // Legacy plaintext secret keys (read-only, removed by migration).
    private const val KEY_DILITHIUM_SK = "dilithium_sk"
    private const val KEY_VAULT_MASTER_KEY = "vault_master_key"
    private const val KEY_WALLET_MNEMONIC = "wallet_mnemonic"
    private const val KEY_WALLET_PK = "wallet_pk"

    // Wrapped secret keys.
    private const val KEY_DILITHIUM_SK_WRAPPED = "dilithium_sk_wrapped"
    private const val KEY_VAULT_MASTER_KEY_WRAPPED = "vault_master_key_wrapped"
    private const val KEY_WALLET_MNEMONIC_WRAPPED = "wallet_mnemonic_wrapped"
    private const val KEY_WALLET_PK_WRAPPED = "wallet_pk_wrapped"

    // Settings / preference keys.
    private const val KEY_DISPLAY_NAME = "display_name"
    private const val KEY_AVATAR_EMOJI = "avatar_emoji"
    private const val KEY_AVATAR_COLOR = "avatar_color"
    private const val KEY_BIO = "bio"
    private const val KEY_APP_LOCK_ENABLED = "app_lock_enabled"
    private const val KEY_BIOMETRIC_ENABLED = "biometric_enabled"
    private const val KEY_SCREENSHOT_BLOCKING = "screenshot_blocking"

    private const val KEY_THEME = "app_theme"
    // App-wide chat-background style.
    private const val KEY_CHAT_BG_STYLE = "chat_background_style"
    // Per-chat override: "" / "none" / one of the style names.
    // Stored as a chatBg_<contactId> pref.
    private const val KEY_CHAT_BG_OVERRIDE_PREFIX = "chatBg_"
    // Legacy boolean — read once during migration then removed.
    private const val KEY_CHAT_BG_ENABLED = "chat_background_enabled"
    private const val KEY_BOOTSTRAPPED_CONTACTS = "bootstrapped_contact_ids"
    private const val KEY_DELETED_CONTACTS = "deleted_contact_ids"
    private const val KEY_HIDDEN_CONVERSATIONS = "hidden_conversation_ids"
    private const val KEY_MARKED_UNREAD = "marked_unread_ids"
    private const val KEY_GROUP_JOIN_APPROVAL = "group_join_approval"
    private const val KEY_GROUP_INVITES_REVOKED_BEFORE = "group_invites_revoked_before"
    private const val KEY_GROUP_INVITES_ISSUED = "group_invites_issued"
    private const val KEY_GROUP_PENDING_JOIN_REQUESTS = "group_pending_join_requests"
    private const val KEY_NOTIFICATION_PRIVACY = "notification_privacy"
    private const val KEY_CRASH_REPORTING = "crash_reporting"
    private const val KEY_READ_RECEIPTS = "read_receipts"
    private const val KEY_ONLINE_STATUS = "online_status"
    private const val KEY_WEBRTC_MODE = "webrtc_mode"
    private const val KEY_SERVER_FALLBACK = "server_fallback"
    private const val KEY_DECOY_FREQUENCY = "decoy_frequency"
    private const val KEY_PRIVACY_PRESET = "privacy_preset"

    // Sealed-at-rest recovery.
    private const val KEY_SEALED = "account_sealed"
    private const val KEY_PIN_WRAP_SALT = "pin_wrap_salt"
    private const val KEY_SEALED_BLOB_PIN = "sealed_blob_pin"
    private const val KEY_SEALED_BLOB_SEED = "sealed_blob_seed"
    private const val KEY_PIN_HASH = "pin_hash"
    private const val KEY_PIN_SALT = "pin_salt"
    private const val KEY_PANIC_PIN_HASH = "panic_pin_hash"
    private const val KEY_PANIC_PIN_SALT = "panic_pin_salt"
    private const val KEY_PIN_FAILED_ATTEMPTS = "pin_failed_attempts"
    private const val KEY_PIN_LOCKED_UNTIL = "pin_locked_until"
    private const val KEY_AUTO_LOCK_SECONDS = "auto_lock_seconds"

    private const val KEY_SPK_SECRET = "spk_secret_b64_v2"
    private const val KEY_PREV_SPK_SECRET = "prev_spk_secret_b64_v2"
    private const val KEY_SPK_ID = "spk_id"
    private const val KEY_OPK_PREFIX = "opk_b64_"

    // Recovery mode + BIP39 mnemonic.
    private const val KEY_RECOVERY_MODE = "recovery_mode"
    private const val KEY_MNEMONIC_CREATED_AT = "mnemonic_created_at"
    private const val KEY_MNEMONIC_PHRASE_WRAPPED = "mnemonic_phrase_wrapped"

    // Session keys live in the separate `qwing_sessions` file.
    private const val KEY_SESSION_PREFIX = "session_v2_"
  }
}
