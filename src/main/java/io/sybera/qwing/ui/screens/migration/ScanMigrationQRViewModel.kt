/*
 * Runs the receiving side of a QR migration. On creation it generates an ML-KEM keypair off the
 * main thread, keeps the secret key and turns the public key into one or more QR bitmaps through
 * the bundle service. Once the screen calls proceedToScanning, each scanned frame goes to
 * onFrameDetected and into a single collector. When the collector reports a complete payload,
 * runImport passes that payload and the stored secret key to the repository. All UI-facing state
 * is Compose state that only this ViewModel can set, and onCleared zero-fills the secret key.
 */
package io.sybera.qwing.ui.screens.migration

import android.graphics.Bitmap
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import io.sybera.qwing.crypto.CryptoProvider
import io.sybera.qwing.migration.CollectorAddResult
import io.sybera.qwing.migration.MigrationBundleService
import io.sybera.qwing.migration.MigrationRepository
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// -- SCAN / RECEIVER --------------------------------------------------------

@HiltViewModel
class ScanMigrationQRViewModel @Inject constructor(
    private val bundleService: MigrationBundleService,
    private val migrationRepo: MigrationRepository,
    private val crypto: CryptoProvider,
) : ViewModel() {

    var phase by mutableStateOf(ReceivePhase.ShowPubkey); private set

    // pubkey display frames, pre-built as bitmaps
    var pubkeyFrames by mutableStateOf<List<Bitmap>>(emptyList()); private set
    /**
     * Starts true and is cleared in the finally block, so it drops whether key setup succeeded or
     * failed.
     */
    var preparing by mutableStateOf(true); private set

    /**
     * Progress counters read from the header of each partial frame; both stay 0 until a frame with
     * a nonzero total arrives.
     */
    var framesNeeded by mutableStateOf(0); private set
    var framesHave   by mutableStateOf(0); private set
    var error        by mutableStateOf<String?>(null); private set
    var done         by mutableStateOf(false); private set
    var importing    by mutableStateOf(false); private set
    var importedDisplayName by mutableStateOf<String?>(null); private set

    private var ephemeralSk: ByteArray? = null
    private val collector = bundleService.newCollector()
    /**
     * Guards against starting a second import; it is reset to false when an import fails, so a
     * later Complete result can start one again.
     */
    private var importFired = false

    init {
        viewModelScope.launch {
            try {
                pubkeyFrames = withContext(Dispatchers.Default) {
                    // Generate ephemeral ML-KEM keypair
                    val kp = crypto.generateMlKemKeyPair()
                    ephemeralSk = kp.secretKey
                    val pkBytes = kp.publicKey.hexToBytes()
                    // Encode pubkey as one or more bursts
                    bundleService.paginate(pkBytes).map { frame ->
                        encodeQrBitmap(frame, 720)
                    }
                }
            } catch (e: Exception) {
                error = "Couldn't start migration: ${e.message}"
            } finally {
                preparing = false
            }
        }
    }

    fun proceedToScanning() {
        // Stays in ShowPubkey if setup failed or has not produced frames yet, for example while
        // init is still running.
        if (error != null || pubkeyFrames.isEmpty()) return
        phase = ReceivePhase.Scanning
    }

    fun onFrameDetected(frame: ByteArray) {
        if (phase != ReceivePhase.Scanning) return
        // Frames that arrive after an import has started or finished are ignored and never reach
        // the collector.
        if (importFired || done) return

        val result = collector.add(frame)
        when (result) {
            is CollectorAddResult.MoreNeeded -> {
                // extract frame index/count for progress display
                // first two bytes of frame are index, next two are total
                if (frame.size >= 4) {
                    // Example: header bytes 00 03 00 05 give idx 3 and total 5. The index is
                    // clamped into 1..total, so an index of 0 shows as 1.
                    val idx   = ((frame[0].toInt() and 0xFF) shl 8) or
                                 (frame[1].toInt() and 0xFF)
                    val total = ((frame[2].toInt() and 0xFF) shl 8) or
                                 (frame[3].toInt() and 0xFF)
                    if (total > 0) {
                        framesNeeded = total
                        framesHave = idx.coerceIn(1, total)
                    }
                }
            }
            is CollectorAddResult.Complete -> {
                if (importFired) return
                importFired = true
                runImport(result.payload)
            }
            is CollectorAddResult.Error -> {
                // soft error → show only if it looks fatal ("magic" or "mismatch")
                if ("magic" in result.message || "mismatch" in result.message) {
                    error = result.message
                }
            }
        }
    }

    private fun runImport(payload: ByteArray): Job = viewModelScope.launch {
        // If the key is missing, importFired is reset so a later Complete can retry. Otherwise the
        // import runs on Dispatchers.Default and shows displayName, falling back to username.
        val sk = ephemeralSk ?: run { error = "Migration failed: ephemeral key missing"; importFired = false; return@launch }
        importing = true
        try {
            val user = withContext(Dispatchers.Default) {
                migrationRepo.importFromBundle(payload, sk)
            }
            importedDisplayName = user.displayName ?: user.username
            done = true
        } catch (e: Exception) {
            error = "Migration failed: ${e.message}"
            importFired = false
        } finally {
            importing = false
        }
    }

    override fun onCleared() {
        // zero ephemeral key from memory
        ephemeralSk?.let { it.fill(0) }
        ephemeralSk = null
        super.onCleared()
    }
}
