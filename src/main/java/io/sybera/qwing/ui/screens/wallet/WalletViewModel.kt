/*
 * Keeps the wallet screen's state in one StateFlow of WalletUiState, seeded in init from the
 * wallet repository and then replaced with modified copies by each action. Creating or importing a
 * wallet sets the loading flag, calls the repository, shares the address through the messenger
 * repository and reloads every balance. Sending, switching networks and estimating fees all work
 * from the selected network's id. A separate flow lists contacts from the contact DAO that have a
 * stored wallet address. Every update reads the current value, copies it and writes it back, so a
 * coroutine that finishes later overwrites only the fields it sets.
 */
package io.sybera.qwing.ui.screens.wallet

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import io.sybera.qwing.data.local.QwingDatabase
import io.sybera.qwing.data.repository.MessengerRepository
import io.sybera.qwing.data.repository.Network
import io.sybera.qwing.data.repository.WalletRepository
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@HiltViewModel
class WalletViewModel @Inject constructor(
    private val walletRepo: WalletRepository,
    private val messengerRepo: MessengerRepository,
    private val db: QwingDatabase,
) : ViewModel() {

    /** Contacts with a known wallet address, paired with a display name. */
    val contactsWithWallet: StateFlow<List<ContactWalletEntry>> = db.contactDao()
        .getAllWithWallet()
        .map { entities ->
            entities.mapNotNull { entity ->
                val address = entity.walletAddress ?: return@mapNotNull null
                // Contacts without a wallet address are dropped. The name falls back from the
                // profile's display name to the username and then to the first 8 characters of the
                // contact id: with neither name and id "abcdef123456", it shows "abcdef12".
                val name = messengerRepo.resolveProfile(entity).displayName
                    ?: entity.username
                    ?: entity.contactId.take(8)
                // The list is shared while collected and kept for 5 seconds after the last
                // collector leaves; an empty list is shown until the DAO emits.
                ContactWalletEntry(
                    contactId = entity.contactId,
                    displayName = name,
                    address = address,
                )
            }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Only this class writes the mutable state; the UI reads the read-only view below.
     */
    private val _uiState = MutableStateFlow(WalletUiState())
    val uiState: StateFlow<WalletUiState> = _uiState.asStateFlow()

    /**
     * Read once at construction, so this list and the default network in init come from the same
     * repository property.
     */
    val networks: List<Network> = walletRepo.networks

    init {
        // Read synchronously, so the first state the UI collects already reflects whether a wallet
        // exists.
        val hasWallet = walletRepo.hasWallet
        val address = walletRepo.getAddress()
        // The first network is the default. This throws if networks is an empty list.
        val defaultNetwork = walletRepo.networks.first()
        _uiState.value = _uiState.value.copy(
            hasWallet = hasWallet,
            address = address,
            selectedNetwork = defaultNetwork,
            transactions = if (hasWallet) walletRepo.allTransactions() else emptyList(),
        )
        // Without a wallet no balance request is made.
        if (hasWallet) refreshBalances()
    }

    fun createWallet() {
        viewModelScope.launch {
            // Clearing error here stops a message from an earlier failure from showing during the
            // new attempt.
            _uiState.value = _uiState.value.copy(isLoading = true, error = null)
            try {
                // The mnemonic stays in state until clearMnemonic or onCleared removes it, so the
                // UI can show it once.
                val mnemonic = walletRepo.createWallet()
                _uiState.value = _uiState.value.copy(
                    hasWallet = true,
                    address = walletRepo.getAddress(),
                    isLoading = false,
                    mnemonic = mnemonic,
                )
                // Share the wallet address with contacts; a failure here is ignored.
                try {
                    messengerRepo.broadcastWalletAddress()
                } catch (_: Exception) {
                }
                // refreshBalances launches its own coroutine and sets isLoading to true again
                // until the balances arrive.
                refreshBalances()
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    error = "Failed to create wallet: ${e.message}",
                )
            }
        }
    }

    fun importWallet(mnemonicOrKey: String) {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true, error = null)
            try {
                // Unlike createWallet, no mnemonic is stored, and the transaction list is reloaded
                // for the imported wallet.
                walletRepo.importWallet(mnemonicOrKey)
                _uiState.value = _uiState.value.copy(
                    hasWallet = true,
                    address = walletRepo.getAddress(),
                    isLoading = false,
                    transactions = walletRepo.allTransactions(),
                )
                // Share the wallet address with contacts; a failure here is ignored.
                try {
                    messengerRepo.broadcastWalletAddress()
                } catch (_: Exception) {
                }
                refreshBalances()
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    error = "Import failed: ${e.message}",
                )
            }
        }
    }

    fun sendTransaction(to: String, amount: String) {
        // Prevent double-send or send while already sending
        if (_uiState.value.isSending) return

        // With no network selected the call returns without changing state, so the user sees no
        // error.
        val networkId = _uiState.value.selectedNetwork?.id ?: return
        viewModelScope.launch {
            // Clearing txHash means a hash from an earlier send is never shown for this one.
            _uiState.value = _uiState.value.copy(isSending = true, error = null, txHash = null)
            try {
                // The SendError catch comes before the general one because Kotlin tries catch
                // clauses in order. Its message is shown as is, while other messages are prefixed
                // and cut to 120 characters, with "send failed" used when the message is null.
                val txHash = walletRepo.sendTransaction(to, amount, networkId)
                _uiState.value = _uiState.value.copy(
                    isSending = false,
                    txHash = txHash,
                    transactions = walletRepo.allTransactions(),
                )
                // Refresh balance after send
                refreshSingleBalance(networkId)
            } catch (e: WalletRepository.SendError) {
                // Show the SendError message directly
                _uiState.value = _uiState.value.copy(
                    isSending = false,
                    error = e.message,
                )
            } catch (e: Exception) {
                // Any other failure
                _uiState.value = _uiState.value.copy(
                    isSending = false,
                    error = "Unexpected error: ${e.message?.take(120) ?: "send failed"}",
                )
            }
        }
    }

    /** Check if an address has a checksum mismatch. */
    fun hasChecksumMismatch(address: String): Boolean = walletRepo.hasChecksumMismatch(address)

    /** Check if an address is a burn address. */
    fun isBurnAddress(address: String): Boolean = walletRepo.isBurnAddress(address)

    /**
     * Returns the first network with a matching id, or null when none matches.
     */
    fun networkFor(networkId: String): Network? = networks.find { it.id == networkId }

    /** Fetch a live fee estimate for the currently-selected network. */
    fun refreshFeeEstimate() {
        val networkId = _uiState.value.selectedNetwork?.id ?: return
        viewModelScope.launch {
            // The id is captured before the request. If the user switches networks while it runs,
            // the check below drops the late fee instead of showing network A's fee under network
            // B.
            val fee = walletRepo.estimateTransferFee(networkId)
            if (_uiState.value.selectedNetwork?.id == networkId) {
                _uiState.value = _uiState.value.copy(estimatedFee = fee)
            }
        }
    }

    fun switchNetwork(network: Network) {
        // The old network's fee is cleared at once so it never shows next to the new network.
        _uiState.value = _uiState.value.copy(selectedNetwork = network, estimatedFee = null)
        // Only fetch if we haven't already got a cached balance.
        if (_uiState.value.balances[network.id] == null) {
            refreshSingleBalance(network.id)
        }
        // Runs after selectedNetwork is updated, so it estimates the fee for the new network.
        refreshFeeEstimate()
    }

    fun refreshBalances() {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true)
            try {
                // Replaces the whole balances map, including any entries set by
                // refreshSingleBalance.
                val balances = walletRepo.getAllBalances()
                _uiState.value = _uiState.value.copy(
                    balances = balances,
                    isLoading = false,
                )
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    error = "Failed to load balances: ${e.message}",
                )
            }
        }
    }

    private fun refreshSingleBalance(networkId: String) {
        viewModelScope.launch {
            try {
                val balance = walletRepo.getBalance(networkId = networkId)
                // Copies the map so the earlier state's map is left unchanged, then updates just
                // this network's entry.
                val current = _uiState.value.balances.toMutableMap()
                current[networkId] = balance
                _uiState.value = _uiState.value.copy(balances = current)
            } catch (_: Exception) {
                // Silently fail — balance refresh is best-effort
            }
        }
    }

    fun exportPrivateKey() {
        // The exported key stays in state until hidePrivateKey or onCleared clears it.
        _uiState.value = _uiState.value.copy(privateKey = walletRepo.exportPrivateKey())
    }

    fun hidePrivateKey() {
        _uiState.value = _uiState.value.copy(privateKey = null)
    }

    fun clearMnemonic() {
        _uiState.value = _uiState.value.copy(mnemonic = null)
    }

    fun clearTxHash() {
        _uiState.value = _uiState.value.copy(txHash = null)
    }

    fun clearError() {
        _uiState.value = _uiState.value.copy(error = null)
    }

    fun deleteWallet() {
        walletRepo.deleteWallet()
        // A new state object resets every field, including balances and transactions, and keeps
        // only the default network selection.
        _uiState.value = WalletUiState(
            hasWallet = false,
            selectedNetwork = walletRepo.networks.first(),
        )
    }

    override fun onCleared() {
        super.onCleared()
        // Clear sensitive key material from the UI state.
        if (_uiState.value.privateKey != null || _uiState.value.mnemonic != null) {
            // Removes the private key and mnemonic so they do not stay in the state once the
            // ViewModel is cleared.
            _uiState.value = _uiState.value.copy(privateKey = null, mnemonic = null)
        }
    }
}
