package io.sybera.qwing.data.repository

import io.sybera.qwing.data.local.entity.CallLogEntity
import io.sybera.qwing.domain.model.CallInfo
import io.sybera.qwing.domain.model.CallPhase
import io.sybera.qwing.p2p.P2PService
import io.sybera.qwing.p2p.QwingConnectionService
import io.sybera.qwing.util.Crash

/** Tear down the call machinery (P2P service, connection, peer, audio reset and video
 *  always; video-call flag, remote track and audio release only when no other call
 *  superseded this one) and persist the call event and a call-log entry. */
internal suspend fun teardownAndLogCall(
    repository: CallRepository,
    current: CallInfo,
    callType: String,
    durationSecs: Long,
) {
    // Each teardown step is best-effort; a failure must not stop the others.
    try { P2PService.stop(repository.context) } catch (_: Exception) { }
    try { QwingConnectionService.tearDownConnection(current.contactId) }
    catch (_: Exception) { }
    try { repository.webrtc.closePeer(current.contactId) } catch (_: Exception) { }
    try { repository.webrtc.resetAudio() } catch (_: Exception) { }
    try { repository.webrtc.releaseVideo() } catch (_: Exception) { }

    // Only release the shared video/audio state when no newer call is on the books.
    val newState = repository._callState.value
    // Shared state is released only when no call is recorded, or the recorded call is this
    // contact's and is ENDED. Any other state keeps it.
    if (newState == null ||
        (newState.phase == CallPhase.ENDED && newState.contactId == current.contactId)
    ) {
        repository.webrtc.isVideoCall = false
        repository._remoteVideoTrack.value = null
        try { repository.webrtc.releaseAudio() } catch (_: Exception) { }
    }

    // Both inserts share one try, so if the call event insert fails, the call-log row is skipped
    // too.
    try {
        repository.messengerRepo.insertCallEvent(current.contactId, callType, durationSecs, current.isVideoCall)
        // The timestamp falls back to now for a call that never started. toInt truncates durations
        // beyond Int range. Declined calls are logged as missed.
        repository.db.callLogDao().insert(CallLogEntity(
            contactId = current.contactId, isOutgoing = current.isInitiator,
            isVideo = current.isVideoCall, startedAt = current.startedAt ?: System.currentTimeMillis(),
            duration = durationSecs.toInt(), missed = callType == "missed" || callType == "declined"
        ))
    } catch (e: Exception) { Crash.record("CallRepository", "Failed to insert call event", e) }
}
