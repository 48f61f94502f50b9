package io.sybera.qwing.data.repository

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import dagger.hilt.android.qualifiers.ApplicationContext
import io.sybera.qwing.crypto.KeystoreManager
import io.sybera.qwing.data.local.SecurePrefs
import java.math.BigDecimal
import java.math.BigInteger
import java.math.RoundingMode
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import org.web3j.crypto.Bip32ECKeyPair
import org.web3j.crypto.Credentials
import org.web3j.crypto.Keys
import org.web3j.crypto.MnemonicUtils
import org.web3j.crypto.WalletUtils
import org.web3j.protocol.Web3j
import org.web3j.protocol.core.DefaultBlockParameterName
import org.web3j.protocol.http.HttpService
import org.web3j.tx.RawTransactionManager
import org.web3j.tx.Transfer
import org.web3j.tx.gas.DefaultGasProvider
import org.web3j.utils.Convert

/**
 * File-private, so it does not clash with VaultRepository.kt's TAG here.
 */
private const val TAG = "WalletRepo"

/**
 * Multi-chain wallet repository — ניהול ארנק.
 *
 * מנהל:
 * - יצירת ארנק (BIP-39 mnemonic + derivation path m/44'/60'/0'/0/0)
 * - מפתח פרטי ו-mnemonic עטופים ע"י KeystoreManager ונשמרים ב-SecurePrefs
 * - Balance queries per network (Web3j JSON-RPC)
 * - Send transfer (EVM native) עם Transfer wrapper
 * - היסטוריית טרנזקציות שנשלחו ב-EncryptedSharedPreferences
 */
@Singleton
class WalletRepository @Inject constructor(
    @ApplicationContext context: Context,
    // Internal: also used by the import and send coroutine bodies.
    internal val securePrefs: SecurePrefs,
    // Wraps the wallet mnemonic and private key before they are stored.
    private val keystoreManager: KeystoreManager,
) {
    // Key material lives in SecurePrefs; this store only holds the sent-transaction history.
    private val walletPrefs: SharedPreferences = run {
        // Requesting a StrongBox-backed key can make the build throw; the key is then built again
        // without that request, so the history store still opens.
        val mk = try {
            MasterKey.Builder(context)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .setRequestStrongBoxBacked(true)
                .build()
        } catch (e: Exception) {
            MasterKey.Builder(context)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
        }
        EncryptedSharedPreferences.create(
            context, "qwing_wallet_history", mk,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    private val gson = Gson()

    /** True once a wallet address is stored. */
    val hasWallet: Boolean get() = securePrefs.walletAddress != null

    /** Supported EVM networks; the first two are testnets. */
    val networks: List<Network> = listOf(
        Network("sepolia", "Sepolia (test)", 11155111, "https://ethereum-sepolia-rpc.publicnode.com", "ETH", 18, "https://sepolia.etherscan.io", true),
        Network("amoy", "Polygon Amoy (test)", 80002, "https://rpc-amoy.polygon.technology", "MATIC", 18, "https://amoy.polygonscan.com", true),
        Network("ethereum", "Ethereum", 1, "https://eth.llamarpc.com", "ETH", 18, "https://etherscan.io"),
        Network("polygon", "Polygon", 137, "https://polygon-rpc.com", "MATIC", 18, "https://polygonscan.com"),
        Network("bsc", "BSC", 56, "https://bsc-dataseed.binance.org", "BNB", 18, "https://bscscan.com"),
        Network("arbitrum", "Arbitrum", 42161, "https://arb1.arbitrum.io/rpc", "ETH", 18, "https://arbiscan.io"),
        Network("optimism", "Optimism", 10, "https://mainnet.optimism.io", "ETH", 18, "https://optimistic.etherscan.io"),
        Network("avalanche", "Avalanche C-Chain", 43114, "https://api.avax.network/ext/bc/C/rpc", "AVAX", 18, "https://snowtrace.io"),
        Network("base", "Base", 8453, "https://mainnet.base.org", "ETH", 18, "https://basescan.org"),
        Network("zksync", "zkSync Era", 324, "https://mainnet.era.zksync.io", "ETH", 18, "https://explorer.zksync.io"),
        Network("linea", "Linea", 59144, "https://rpc.linea.build", "ETH", 18, "https://lineascan.build"),
        Network("mantle", "Mantle", 5000, "https://rpc.mantle.xyz", "MNT", 18, "https://explorer.mantle.xyz"),
        Network("scroll", "Scroll", 534352, "https://rpc.scroll.io", "ETH", 18, "https://scrollscan.com"),
        Network("fantom", "Fantom", 250, "https://rpc.ftm.tools", "FTM", 18, "https://ftmscan.com"),
        Network("gnosis", "Gnosis", 100, "https://rpc.gnosischain.com", "xDAI", 18, "https://gnosisscan.io"),
        Network("celo", "Celo", 42220, "https://forno.celo.org", "CELO", 18, "https://celoscan.io"),
        Network("moonbeam", "Moonbeam", 1284, "https://rpc.api.moonbeam.network", "GLMR", 18, "https://moonscan.io"),
        Network("cronos", "Cronos", 25, "https://evm.cronos.org", "CRO", 18, "https://cronoscan.com"),
        Network("blast", "Blast", 81457, "https://rpc.blast.io", "ETH", 18, "https://blastscan.io"),
        Network("mode", "Mode", 34443, "https://mainnet.mode.network", "ETH", 18, "https://explorer.mode.network"),
        Network("manta", "Manta Pacific", 169, "https://pacific-rpc.manta.network/http", "ETH", 18, "https://pacific-explorer.manta.network"),
        Network("zora", "Zora", 7777777, "https://rpc.zora.energy", "ETH", 18, "https://explorer.zora.energy"),
    )

    // Web3 instances cache
    private val web3Cache = ConcurrentHashMap<String, Web3j>()

    init {
        migrateWalletKeysIfNeeded()
    }

    // Cached Web3j client per network, built on first use.
    internal fun getWeb3(networkId: String): Web3j = web3Cache.computeIfAbsent(networkId) {
        // An unknown network id throws NoSuchElementException here, and nothing is cached for it.
        val net = networks.first { it.id == networkId }
        Web3j.build(HttpService(net.rpcUrl))
    }

    // ── Keystore-backed key material ──────────────────────────
    // The wallet mnemonic and private key are wrapped by KeystoreManager
    // before being stored in SecurePrefs. Legacy plaintext values are
    // migrated by [migrateWalletKeysIfNeeded].

    internal fun storeWalletPrivateKey(privateKeyHex: String) {
        // The wrapped copy is written before the plaintext copy is cleared, so a throwing wrap
        // leaves the old value in place.
        val wrapped = keystoreManager.wrapHexToBase64("qwing_wallet_key_wrap", privateKeyHex)
        securePrefs.walletPrivateKeyWrapped = wrapped
        // Wipe any legacy plaintext copy so it can't be read back later.
        securePrefs.walletPrivateKey = null
    }

    private fun getWalletPrivateKey(): String? {
        val wrapped = securePrefs.walletPrivateKeyWrapped
        // A missing wrapped value means the wallet predates wrapping or was never migrated, so the
        // plaintext field is read instead.
        if (wrapped == null) {
            // Legacy plaintext value.
            return securePrefs.walletPrivateKey
        }
        // A failed unwrap is logged and yields null, which getCredentials turns into "No wallet
        // private key".
        return try {
            keystoreManager.unwrapBase64ToHex("qwing_wallet_key_wrap", wrapped)
        } catch (e: Exception) {
            android.util.Log.e("WalletRepo", "Failed to unwrap wallet private key: ${e.message}")
            null
        }
    }

    internal fun storeWalletMnemonic(mnemonic: String) {
        val wrapped = keystoreManager.wrapHexToBase64("qwing_wallet_mnemonic_wrap", mnemonic)
        securePrefs.walletMnemonicWrapped = wrapped
        securePrefs.walletMnemonic = null
    }

    private fun getWalletMnemonic(): String? {
        val wrapped = securePrefs.walletMnemonicWrapped
        if (wrapped == null) {
            // Legacy plaintext value.
            return securePrefs.walletMnemonic
        }
        return try {
            keystoreManager.unwrapBase64ToHex("qwing_wallet_mnemonic_wrap", wrapped)
        } catch (e: Exception) {
            android.util.Log.e("WalletRepo", "Failed to unwrap wallet mnemonic: ${e.message}")
            null
        }
    }

    /**
     * Idempotent migration of legacy plaintext key material into
     * Keystore-wrapped storage. Runs on construction. Only migrates when a
     * legacy plaintext value exists AND no wrapped value is present yet;
     * otherwise a stale plaintext copy is dropped.
     */
    private fun migrateWalletKeysIfNeeded() {
        // If wrapping throws, the plaintext copy is kept, so the migration runs again on the next
        // construction.
        val legacyKey = securePrefs.walletPrivateKey
        // With both copies present, the wrapped one wins and only the plaintext copy is cleared.
        if (legacyKey != null && securePrefs.walletPrivateKeyWrapped == null) {
            try {
                storeWalletPrivateKey(legacyKey)
                android.util.Log.d("WalletRepo", "Migrated wallet private key to Keystore-wrapped storage")
            } catch (e: Exception) {
                android.util.Log.e("WalletRepo", "Failed to migrate wallet private key: ${e.message}")
            }
        } else if (legacyKey != null && securePrefs.walletPrivateKeyWrapped != null) {
            // Already wrapped — just drop the stale plaintext copy.
            securePrefs.walletPrivateKey = null
        }

        val legacyMnemonic = securePrefs.walletMnemonic
        if (legacyMnemonic != null && securePrefs.walletMnemonicWrapped == null) {
            try {
                storeWalletMnemonic(legacyMnemonic)
                android.util.Log.d("WalletRepo", "Migrated wallet mnemonic to Keystore-wrapped storage")
            } catch (e: Exception) {
                android.util.Log.e("WalletRepo", "Failed to migrate wallet mnemonic: ${e.message}")
            }
        } else if (legacyMnemonic != null && securePrefs.walletMnemonicWrapped != null) {
            securePrefs.walletMnemonic = null
        }
    }

    internal fun getCredentials(): Credentials {
        // No key, or a key that could not be unwrapped, ends here before any signing.
        val pk = getWalletPrivateKey() ?: throw IllegalStateException("No wallet private key")
        return Credentials.create(pk)
    }

    /** יוצר ארנק חדש; מחזיר את ה-mnemonic (משתמש אמור לראות ולבקש גיבוי). */
    suspend fun createWallet(): String = withContext(Dispatchers.IO) {
        // 32 bytes (256 bits) of entropy give a 24-word BIP-39 mnemonic.
        val initialEntropy = ByteArray(32).also { SecureRandom().nextBytes(it) }
        val mnemonic = MnemonicUtils.generateMnemonic(initialEntropy)
        val seed = MnemonicUtils.generateSeed(mnemonic, "")
        val masterKey = Bip32ECKeyPair.generateKeyPair(seed)
        // OR-ing Int.MIN_VALUE sets the hardened bit (0x80000000), so this is m/44'/60'/0'/0/0.
        val derivationPath = intArrayOf(44 or Int.MIN_VALUE, 60 or Int.MIN_VALUE, Int.MIN_VALUE or 0, 0, 0)
        val keyPair = Bip32ECKeyPair.deriveKeyPair(masterKey, derivationPath)
        val creds = Credentials.create(keyPair)

        // Wrap with the Keystore key before storing.
        storeWalletMnemonic(mnemonic)
        // The key and mnemonic are stored before the address, so hasWallet turns true only after
        // the key material is in place.
        storeWalletPrivateKey(creds.ecKeyPair.privateKey.toString(16))
        // Store the new wallet address.
        securePrefs.walletAddress = creds.address
        // Bump the stored address version.
        securePrefs.walletAddressVersion++

        // Clear sensitive material from memory
        initialEntropy.fill(0)
        seed.fill(0)

        // The entropy and seed arrays are zeroed above, but the returned String cannot be.
        mnemonic  // Return mnemonic so user can back it up
    }

    /**
     * Import a wallet from a BIP-39 mnemonic or a hex private key.
     * A `0x`-prefixed string or a 64-char hex string is treated as a private
     * key (any stored mnemonic is cleared); anything else is used as a mnemonic.
     */
    suspend fun importWallet(mnemonicOrKey: String) {
        withContext(Dispatchers.IO) {
            val input = mnemonicOrKey.trim()
            // A "0x" prefix alone is enough to take the private-key path; without a prefix the
            // input must be exactly 64 hex digits.
            val isPrivateKey = input.startsWith("0x") ||
                (input.length == 64 && input.all { "0123456789abcdefABCDEF".contains(it) })
            if (isPrivateKey) {
                val privateKeyHex = input.removePrefix("0x")
                val creds = Credentials.create(privateKeyHex)
                // The old mnemonic is cleared first so it is never left beside a key it did not
                // derive.
                securePrefs.walletMnemonicWrapped = null
                securePrefs.walletMnemonic = null
                storeWalletPrivateKey(privateKeyHex)
                securePrefs.walletAddress = creds.address
                securePrefs.walletAddressVersion++
            } else {
                // The derivation path matches createWallet, so an exported mnemonic re-imports to
                // the same address.
                if (!MnemonicUtils.validateMnemonic(input)) throw IllegalArgumentException("Invalid mnemonic")
                val seed = MnemonicUtils.generateSeed(input, "")
                val derivationPath = intArrayOf(44 or Int.MIN_VALUE, 60 or Int.MIN_VALUE, Int.MIN_VALUE or 0, 0, 0)
                val creds = Credentials.create(
                    Bip32ECKeyPair.deriveKeyPair(Bip32ECKeyPair.generateKeyPair(seed), derivationPath)
                )
                storeWalletMnemonic(input)
                storeWalletPrivateKey(creds.ecKeyPair.privateKey.toString(16))
                securePrefs.walletAddress = creds.address
                securePrefs.walletAddressVersion++
                // Clear sensitive material from memory
                seed.fill(0)
            }
        }
    }

    // ══════════════════════════════════════════════════════════════════
    // Multi-chain operations
    // ══════════════════════════════════════════════════════════════════

    /** יתרה לרשת; "0" כשאין ארנק או כשהשאילתה נכשלת. */
    suspend fun getBalance(networkId: String): String = withContext(Dispatchers.IO) {
        try {
            // No stored address returns "0" without contacting the network.
            val address = securePrefs.walletAddress ?: return@withContext "0"
            val wei = getWeb3(networkId)
                .ethGetBalance(address, DefaultBlockParameterName.LATEST)
                .send()
                .balance
            // Truncates to 6 decimals and drops trailing zeros. For example, 1234567890000000000
            // wei gives "1.234567", and 10 ether gives "10" rather than "1E+1" because of
            // toPlainString.
            Convert.fromWei(BigDecimal(wei), Convert.Unit.ETHER)
                .setScale(6, RoundingMode.DOWN)
                .stripTrailingZeros()
                .toPlainString()
        } catch (e: Exception) {
            "0"
        }
    }

    /** Balances of all networks, queried in parallel; keyed by network id. */
    suspend fun getAllBalances(): Map<String, String> = coroutineScope {
        networks.map { network ->
            async(Dispatchers.IO) {
                val id = network.id
                try {
                    // getBalance already maps failures to "0"; this catch keeps one failing
                    // network from cancelling the whole scope.
                    id to getBalance(network.id)
                } catch (e: Exception) {
                    id to "0"
                }
            }
        }.awaitAll().toMap()
    }

    // Gas limit of a native EVM transfer; shared by the fee estimate and the
    // balance check in [sendTransaction].
    internal val transferGasLimit = BigInteger.valueOf(21_000L)

    /** Cap on the per-chain sent-transaction log. */
    private val transactionHistoryLimit = 100

    /**
     * Address-format / checksum validation hint. Returns `true` when [address]
     * is a *valid* EVM address whose EIP-55 mixed-case checksum does NOT
     * match — a likely typo, but one [WalletUtils.isValidAddress] (also used
     * for pre-broadcast validation in [sendTransaction]) treats as acceptable.
     *
     * All-lowercase addresses carry no checksum and are NOT flagged.
     *
     * Distinct from [SendError.InvalidAddress], which is a hard refusal.
     */
    fun hasChecksumMismatch(address: String): Boolean {
        if (!WalletUtils.isValidAddress(address)) return false
        val hex = address.removePrefix("0x")
        // All-lowercase => no EIP-55 checksum to verify; never flag.
        if (hex == hex.lowercase()) return false
        return try {
            Keys.toChecksumAddress(address) != address
        } catch (e: Exception) {
            false
        }
    }

    /** טרנספר native (ETH/MATIC/BNB). Returns tx hash.
     *
     * Pre-flight validation before signing:
     *   - malformed destination and self-send are rejected up front
     *   - amount must be > 0
     *   - balance must cover the transfer plus the estimated gas cost
     *     (estimated gas price × [transferGasLimit])
     */
    suspend fun sendTransaction(to: String, amount: String, networkId: String): String = withContext(Dispatchers.IO) {
        if (!WalletUtils.isValidAddress(to)) throw SendError.InvalidAddress(to)
        val fromAddress = securePrefs.walletAddress
        // The comparison ignores case because the same address can be written in checksummed or
        // lowercase form.
        if (fromAddress != null && to.equals(fromAddress, ignoreCase = true)) throw SendError.SelfSend

        // Any string BigDecimal cannot parse, including an empty one, becomes InvalidAmount.
        val amountWei = try {
            Convert.toWei(BigDecimal(amount), Convert.Unit.ETHER)
        } catch (e: NumberFormatException) {
            throw SendError.InvalidAmount
        }
        // Zero and negative amounts are rejected before any RPC call.
        if (amountWei.signum() <= 0) throw SendError.InvalidAmount

        val web3 = getWeb3(networkId)
        val network = networks.first { it.id == networkId }

        val balance = try {
            web3.ethGetBalance(fromAddress, DefaultBlockParameterName.LATEST).send().balance
        } catch (e: Exception) {
            throw SendError.NetworkUnreachable(e)
        }

        // EIP-1559 base fee ×2 + 1 gwei when available, otherwise the legacy gas price; both with a 1.5× margin.
        val gasPrice = try {
            // A block without baseFeePerGas, or with a zero base fee, falls back to eth_gasPrice.
            val baseFee = web3.ethGetBlockByNumber(DefaultBlockParameterName.LATEST, false).send().block?.baseFeePerGas
            val price = if (baseFee != null && baseFee.signum() > 0) {
                baseFee.multiply(BigInteger.valueOf(2L)).add(BigInteger.valueOf(1_000_000_000L))
            } else {
                web3.ethGasPrice().send().gasPrice
            }
            // Integer division truncates. For example, a 10 gwei base fee gives 2×10+1 = 21 gwei,
            // and ×1.5 that is 31.5 gwei.
            price.multiply(BigInteger.valueOf(15L)).divide(BigInteger.TEN)
        } catch (e: Exception) {
            // If any fee query fails, the library default gas price is used instead of aborting
            // the send.
            DefaultGasProvider.GAS_PRICE
        }

        // For example, 31.5 gwei × 21000 = 0.0006615 ether of gas is added to the amount before
        // comparing with the balance.
        val totalWei = amountWei.add(BigDecimal(gasPrice.multiply(transferGasLimit)))
        val balanceWei = BigDecimal(balance)
        // Both values are shown truncated to 6 decimals, so "need" can read slightly lower than
        // the true total.
        if (balanceWei < totalWei) {
            val have = Convert.fromWei(balanceWei, Convert.Unit.ETHER)
                .setScale(6, RoundingMode.DOWN)
                .stripTrailingZeros()
            val needed = Convert.fromWei(totalWei, Convert.Unit.ETHER)
                .setScale(6, RoundingMode.DOWN)
                .stripTrailingZeros()
            throw SendError.InsufficientBalance(needed, have, network.symbol)
        }

        // This is checked before getCredentials, so the key is never unwrapped for a network that
        // cannot be signed for.
        if (network.chainId <= 0) {
            throw SendError.RpcError("Invalid chain id ${network.chainId}")
        }
        val credentials = getCredentials()
        // The chain id goes into the signature, so the signed transaction is only valid on this
        // network.
        val manager = RawTransactionManager(web3, credentials, network.chainId.toLong())
        val receipt = try {
            Transfer(web3, manager).sendFunds(to, amountWei, Convert.Unit.WEI).send()
        } catch (e: Exception) {
            // Only the first line of the failure message, capped at 200 characters, reaches the
            // caller.
            throw SendError.RpcError(
                e.message?.lineSequence()?.firstOrNull()?.take(200) ?: "Transaction failed"
            )
        }
        // History is written only after sendFunds returns a receipt; a failed broadcast leaves no
        // entry.
        recordSentTransaction(networkId, to, amountWei.toBigInteger().toString(), receipt.transactionHash)
        receipt.transactionHash
    }

    /** Preferences key of the per-chain sent-transaction log. */
    private fun txLogKey(networkId: String): String = "wallet.txLog.v1.$networkId"

    fun transactions(networkId: String): List<WalletTransaction> = loadTxLog(networkId)

    /** Sent transactions of all networks, newest first. */
    fun allTransactions(): List<WalletTransaction> =
        networks.flatMap { loadTxLog(it.id) }.sortedByDescending { it.timestamp }

    @Synchronized
    internal fun recordSentTransaction(networkId: String, to: String, amountWei: String, txHash: String) {
        // The timestamp is in epoch seconds, not milliseconds.
        val transaction = WalletTransaction(
            txHash, networkId, to, amountWei, "outgoing",
            System.currentTimeMillis() / 1000L
        )
        val list = loadTxLog(networkId).toMutableList()
        // Re-recording the same hash replaces the old entry instead of duplicating it.
        list.removeAll { it.txHash.equals(txHash, ignoreCase = true) }
        list.add(0, transaction)
        // Newest entries sit at index 0, so trimming to transactionHistoryLimit (100) drops the
        // oldest ones.
        val trimmed = if (list.size > transactionHistoryLimit) list.subList(0, transactionHistoryLimit) else list
        // apply() writes asynchronously; @Synchronized only keeps concurrent read-modify-write
        // cycles from overwriting each other.
        walletPrefs.edit().putString(txLogKey(networkId), gson.toJson(trimmed)).apply()
    }

    private fun loadTxLog(networkId: String): List<WalletTransaction> {
        val json = walletPrefs.getString(txLogKey(networkId), null) ?: return emptyList()
        return try {
            val type = object : TypeToken<List<WalletTransaction>>() {}.type
            // Gson can return null, for example for the JSON literal null, so that case is mapped
            // to an empty list like unparseable JSON is.
            val list: List<WalletTransaction>? = gson.fromJson(json, type)
            list ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    /** Estimated native-transfer fee in ether units; null when the RPC query fails. */
    suspend fun estimateTransferFee(networkId: String): BigDecimal? = withContext(Dispatchers.IO) {
        try {
            val web3 = getWeb3(networkId)
            val baseFee = web3.ethGetBlockByNumber(DefaultBlockParameterName.LATEST, false).send().block?.baseFeePerGas
            val price = if (baseFee != null && baseFee.signum() > 0) {
                baseFee.multiply(BigInteger.valueOf(2L)).add(BigInteger.valueOf(1_000_000_000L))
            } else {
                web3.ethGasPrice().send().gasPrice
            }
            // This uses the same formula as sendTransaction. For example, a 10 gwei base fee gives
            // 31.5 gwei × 21000 = 661500 gwei, which is "0.000661" after truncation.
            val feeWei = price.multiply(BigInteger.valueOf(15L)).divide(BigInteger.TEN).multiply(transferGasLimit)
            Convert.fromWei(BigDecimal(feeWei), Convert.Unit.ETHER)
                .setScale(6, RoundingMode.DOWN)
                .stripTrailingZeros()
        } catch (e: Exception) {
            null
        }
    }

    fun getAddress(): String? = securePrefs.walletAddress

    fun exportPrivateKey(): String? = getWalletPrivateKey()

    fun deleteWallet() {
        securePrefs.walletMnemonic = null
        securePrefs.walletMnemonicWrapped = null
        securePrefs.walletPrivateKey = null
        securePrefs.walletPrivateKeyWrapped = null
        securePrefs.walletAddress = null
        clearTransactionHistory()
        // The cached clients are shut down and dropped; getWeb3 builds fresh ones on next use.
        web3Cache.values.forEach { it.shutdown() }
        web3Cache.clear()
    }

    @Synchronized
    private fun clearTransactionHistory() {
        val editor = walletPrefs.edit()
        for (network in networks) {
            editor.remove(txLogKey(network.id))
        }
        editor.apply()
    }

    /** True for the zero address and the common 0x…dead burn address. */
    fun isBurnAddress(address: String): Boolean {
        // Trimming and lowercasing lets checksummed or padded forms of these two addresses match.
        val normalized = address.trim().lowercase()
        return normalized == "0x0000000000000000000000000000000000000000" ||
            normalized == "0x000000000000000000000000000000000000dead"
    }

    sealed class SendError(message: String) : Exception(message) {
        /** Recipient is not a valid EVM address. */
        class InvalidAddress(addr: String) : SendError("Invalid recipient address: $addr")
        /** Recipient is the wallet's own address. */
        object SelfSend : SendError("Cannot send to your own wallet")
        /** Amount must be strictly greater than zero. */
        object InvalidAmount : SendError("Amount must be greater than zero")
        /** The balance query to the network's RPC failed. */
        class NetworkUnreachable(cause: Throwable?) :
            SendError("Network unreachable: ${cause?.message ?: "no response"}")
        /** Broadcast failed or the network config is invalid; carries the first line of the message. */
        class RpcError(detail: String) : SendError(detail)
        /** Balance below transfer + estimated gas. */
        class InsufficientBalance(needed: BigDecimal, have: BigDecimal, symbol: String) :
            SendError("Not enough $symbol — need $needed, have $have (incl. gas)")
    }
}
