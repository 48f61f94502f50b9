/*
 * A call screen's view model that mirrors the call repository's flows for the UI, shows a mm:ss
 * duration while the call is active, and loads the contact's avatar once per contact id. The
 * contact id and video flag come from the saved state handle. If the repository holds no call when
 * the view model is created and a contact id is present, it resolves a display name and starts an
 * outgoing call. A single collector of the repository's call state drives both the timer job and
 * the avatar lookup. User actions are forwarded to the repository, and reject and hang-up run on
 * the IO dispatcher.
 */
package io.sybera.qwing.ui.screens.call

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import io.sybera.qwing.data.repository.CallRepository
import io.sybera.qwing.data.repository.MessengerRepository
import io.sybera.qwing.domain.model.CallInfo
import io.sybera.qwing.domain.model.CallPhase
import io.sybera.qwing.p2p.WebRTCManager
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.webrtc.EglBase
import org.webrtc.VideoTrack

@HiltViewModel
class CallViewModel @Inject constructor(
    savedStateHandle: SavedStateHandle,
    private val callRepo: CallRepository,
    private val messengerRepo: MessengerRepository,
    private val webrtcManager: WebRTCManager,
) : ViewModel() {

    data class CallAvatar(val emoji: String?, val color: String?, val url: String?)

    /**
     * A missing argument yields an empty id, which stops init from starting a call.
     */
    val contactId: String  = savedStateHandle.get<String>("contactId") ?: ""
    private val isVideo:   Boolean = savedStateHandle.get<Boolean>("isVideo") ?: false

    // Expose call state from repository
    val callState: StateFlow<CallInfo?> = callRepo.callState.stateIn(
        viewModelScope, SharingStarted.Eagerly, callRepo.callState.value,
    )
    /**
     * Like callState, each of these flows is shared eagerly in viewModelScope and seeded with the
     * repository's current value, so the UI reads that value at once rather than a default.
     */
    val remoteVideoTrack: StateFlow<VideoTrack?> = callRepo.remoteVideoTrack.stateIn(
        viewModelScope, SharingStarted.Eagerly, callRepo.remoteVideoTrack.value,
    )
    val localVideoTrack: StateFlow<VideoTrack?> = callRepo.localVideoTrack.stateIn(
        viewModelScope, SharingStarted.Eagerly, callRepo.localVideoTrack.value,
    )
    val sasWords: StateFlow<String?> = callRepo.sasWords.stateIn(
        viewModelScope, SharingStarted.Eagerly, callRepo.sasWords.value,
    )
    val isP2P: StateFlow<Boolean?> = callRepo.isP2P.stateIn(
        viewModelScope, SharingStarted.Eagerly, callRepo.isP2P.value,
    )
    val e2eeActive: StateFlow<Boolean> = callRepo.e2eeActive.stateIn(
        viewModelScope, SharingStarted.Eagerly, callRepo.e2eeActive.value,
    )
    /**
     * Read from the manager on every access, not cached here.
     */
    val eglBaseContext: EglBase.Context? get() = webrtcManager.eglBaseContext

    // Always start as "00:00"
    private val _duration = MutableStateFlow("00:00")
    val duration: StateFlow<String> = _duration.asStateFlow()

    /**
     * Contact id whose avatar lookup already ran, so repeated call-state emissions for the same
     * call do not reload the contact list.
     */
    private var resolvedAvatarFor: String? = null
    private val _callAvatar = MutableStateFlow<CallAvatar?>(null)
    val callAvatar: StateFlow<CallAvatar?> = _callAvatar.asStateFlow()

    private var timerJob: Job? = null

    init {
        // Monitor call state for timer and avatar
        viewModelScope.launch {
            // The phase decides the timer on each emission, and an ACTIVE call without startedAt
            // is timed from the moment this emission arrives.
            callRepo.callState.collect { info ->
                when (info?.phase) {
                    CallPhase.ACTIVE -> startTimer(info.startedAt ?: System.currentTimeMillis())
                    // A null state also stops the timer, but the duration string keeps its last
                    // value because nothing resets it.
                    CallPhase.ENDED,  null -> stopTimer()
                    else -> {}
                }
                val cId = info?.contactId
                // Returning here skips only the avatar step for this emission, and collection
                // continues.
                if (cId.isNullOrEmpty() || cId == resolvedAvatarFor) return@collect
                resolvedAvatarFor = cId
                // A failed load or an unknown contact still publishes an avatar with all fields
                // null, and because resolvedAvatarFor is already set, that id is not retried.
                val meta = try { messengerRepo.loadContacts().firstOrNull { it.contactId == cId } } catch (_: Exception) { null }
                _callAvatar.value = CallAvatar(meta?.avatarEmoji, meta?.avatarColor, meta?.avatarUrl)
            }
        }
        // If no active call, initiate one
        val existing = callRepo.callState.value
        // This check reads the current value once at construction, so a call that already exists
        // is shown and not started again.
        if (contactId.isNotEmpty() && existing == null) {
            viewModelScope.launch {
                val displayName = resolveContactName(contactId)
                callRepo.initiateCall(contactId, displayName, isVideo)
            }
        }
    }

    fun accept() {
        viewModelScope.launch {
            callRepo.acceptCall()
        }
    }

    fun reject() {
        viewModelScope.launch(Dispatchers.IO) { callRepo.rejectCall() }
    }

    fun hangUp() {
        viewModelScope.launch(Dispatchers.IO) { callRepo.hangUp() }
    }

    fun toggleMute()   = callRepo.toggleMute()
    fun toggleSpeaker() = callRepo.toggleSpeaker()
    fun toggleVideo()  = callRepo.toggleVideo()

    /** Starts the camera during an ongoing call. */
    fun enableCameraMidCall() = callRepo.enableCameraMidCall()

    fun switchCamera() = callRepo.switchCamera()

    fun clearState() = callRepo.clearCallState()

    private suspend fun resolveContactName(contactId: String): String {
        val list = try { messengerRepo.loadContacts() } catch (_: Exception) { emptyList() }
        val meta = list.firstOrNull { it.contactId == contactId }
        // Falls back from displayName to username to the first eight characters of the id, or to
        // the whole id if it is shorter.
        return meta?.displayName ?: meta?.username ?: contactId.take(8)
    }

    private fun startTimer(startedAt: Long) {
        // Later ACTIVE emissions keep the running job instead of restarting the count.
        if (timerJob?.isActive == true) return
        timerJob = viewModelScope.launch {
            while (isActive) {
                // For example, 125000 ms elapsed gives 125 seconds, which shows as "02:05".
                // Minutes are not wrapped into hours, so 3725 seconds shows as "62:05".
                val secs = (System.currentTimeMillis() - startedAt) / 1000
                val m = (secs / 60).toInt()
                val s = (secs % 60).toInt()
                _duration.value = "%02d:%02d".format(m, s)
                delay(1000)
            }
        }
    }

    /**
     * Clearing the reference lets the next ACTIVE phase start a new job.
     */
    private fun stopTimer() { timerJob?.cancel(); timerJob = null }
}
