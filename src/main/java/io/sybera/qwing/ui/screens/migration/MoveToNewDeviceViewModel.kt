/*
 * Feeds scanned QR frames into a collector until it yields the recipient public key, then exports
 * a migration bundle for that key off the main thread and renders each payload as a QR bitmap.
 * Compose-observable properties give the UI the phase, busy flag, error text and bitmaps. The
 * sealFired flag and the phase check stop a second completed collection from starting another
 * export, and a failed export sends the flow back to scanning.
 */
package io.sybera.qwing.ui.screens.migration

import android.graphics.Bitmap
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import io.sybera.qwing.migration.CollectorAddResult
import io.sybera.qwing.migration.MigrationBundleService
import io.sybera.qwing.migration.MigrationRepository
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Sender flow for batch migration:
 *   1. Collect the recipient pubkey from the second device's QR frames.
 *   2. Export the migration bundle for that pubkey.
 *   3. Show the bundle as QR frames.
 */
@HiltViewModel
class MoveToNewDeviceViewModel @Inject constructor(
    private val migrationRepo: MigrationRepository,
    private val bundleService: MigrationBundleService,
) : ViewModel() {

    var phase by mutableStateOf(SendPhase.ScanPubkey); private set
    var working by mutableStateOf(false); private set
    var error by mutableStateOf<String?>(null); private set
    var frames by mutableStateOf<List<Bitmap>>(emptyList()); private set
    var totalFrames by mutableStateOf(0); private set

    private val pkCollector = bundleService.newCollector()
    private var sealFired = false

    fun onPubkeyFrame(frame: ByteArray) {
        // Frames that arrive after collection completes, or outside the scan phase, are dropped,
        // so the collector is not fed once an export is under way.
        if (sealFired || phase != SendPhase.ScanPubkey) return
        when (val res = pkCollector.add(frame)) {
            is CollectorAddResult.Complete -> {
                // This is set synchronously, before the coroutine changes the phase, so any later
                // frame returns early.
                sealFired = true
                exportWithPubkey(res.payload)
            }
            is CollectorAddResult.Error -> {
                // Only magic / mismatch errors are surfaced; other per-frame errors are ignored.
                if (res.message.contains("magic") || res.message.contains("mismatch")) {
                    error = res.message
                }
            }
            is CollectorAddResult.MoreNeeded -> {}
        }
    }

    private fun exportWithPubkey(recipientPk: ByteArray): Job =
        viewModelScope.launch {
            phase = SendPhase.ShowData
            working = true
            try {
                val rawFrames = withContext(Dispatchers.Default) {
                    migrationRepo.exportBundleAsQRFrames(recipientPk)
                }
                // Render each frame payload into a QR bitmap once.
                val bitmaps = withContext(Dispatchers.Default) {
                    rawFrames.map { encodeQrBitmap(it, 720) }
                }
                frames = bitmaps
                totalFrames = bitmaps.size
            } catch (e: Exception) {
                error = e.message ?: "bundle export failed"
                // Resetting the phase and the flag allows a retry, but pkCollector itself is not
                // recreated.
                phase = SendPhase.ScanPubkey
                sealFired = false
            } finally {
                working = false
            }
        }
}
