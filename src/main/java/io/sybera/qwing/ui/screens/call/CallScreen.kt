package io.sybera.qwing.ui.screens.call

import android.app.Activity
import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.WindowManager
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.hilt.navigation.compose.hiltViewModel
import io.sybera.qwing.domain.model.CallPhase
import io.sybera.qwing.ui.components.Avatar
import io.sybera.qwing.ui.screens.settings.parseHexColor
import io.sybera.qwing.ui.theme.QwingColors
import kotlin.jvm.internal.Ref
import org.webrtc.EglBase
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

/**
 * The call in progress: who, its phase and timer, the security badge and code, the video when
 * there is some, and the controls for the phase (answer or decline while ringing in; mute,
 * speaker, camera and hang up while calling; call again or close once ended).
 */
@Composable
fun CallScreen(
    onNavigateBack: () -> Unit,
    onNavigateToCall: (contactId: String, isVideo: Boolean) -> Unit,
    viewModel: CallViewModel = hiltViewModel(),
) {
    val info by viewModel.callState.collectAsState()
    val duration by viewModel.duration.collectAsState()
    val avatar by viewModel.callAvatar.collectAsState()
    val remoteVideo by viewModel.remoteVideoTrack.collectAsState()
    val localVideo by viewModel.localVideoTrack.collectAsState()
    val context = LocalContext.current
    val phase = info?.phase ?: CallPhase.IDLE

    // The screen stays on for the whole call.
    DisposableEffect(Unit) {
        val activity = context as? Activity
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        ClearKeepScreenOn(activity)
    }
    // Ringtone and vibration while an incoming call rings.
    DisposableEffect(phase == CallPhase.INCOMING_RINGING) {
        if (phase != CallPhase.INCOMING_RINGING) return@DisposableEffect EmptyDisposable()
        val player = Ref.ObjectRef<MediaPlayer?>()
        val vibrator = Ref.ObjectRef<Vibrator?>()
        val created = MediaPlayer()
        player.element = runCatching {
            created.apply {
                setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build())
                setDataSource(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
                isLooping = true
                prepare()
                start()
            }
        }.onFailure { created.release() }.getOrNull()
        vibrator.element = (context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator)?.also {
            it.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 800, 800), 0))
        }
        ReleaseCallAlerts(player, vibrator)
    }

    Box(Modifier.fillMaxSize().background(QwingColors.bg)) {
        remoteVideo?.let { VideoView(it, viewModel.eglBaseContext, mirror = false, Modifier.fillMaxSize()) }
        localVideo?.let {
            VideoView(it, viewModel.eglBaseContext, mirror = true,
                Modifier.align(Alignment.TopEnd).statusBarsPadding().padding(16.dp).size(110.dp, 160.dp))
        }
        Column(
            Modifier.fillMaxSize().statusBarsPadding().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(48.dp))
            val name = info?.contactName.orEmpty()
            if (remoteVideo == null) {
                Avatar(name, 96.dp, avatarEmoji = avatar?.emoji,
                    avatarColor = avatar?.color?.let { parseHexColor(it) }, imageUrl = avatar?.url)
                Spacer(Modifier.height(16.dp))
            }
            Text(name, color = QwingColors.textPrimary, fontSize = 26.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            Text(
                when {
                    info?.isReconnecting == true -> "Reconnecting…"
                    phase == CallPhase.ACTIVE -> duration
                    phase == CallPhase.OUTGOING_RINGING -> "Ringing…"
                    phase == CallPhase.INCOMING_RINGING -> if (info?.isVideoCall == true) "Incoming video call" else "Incoming call"
                    phase == CallPhase.CONNECTING -> "Connecting…"
                    phase == CallPhase.ENDED -> "Call ended"
                    else -> "Calling…"
                },
                color = QwingColors.textSecondary, fontSize = 16.sp,
            )
            Spacer(Modifier.height(16.dp))
            AnimatedVisibility(visible = phase != CallPhase.ENDED) {
                with(CallStatusContent(viewModel, phase)) { Content() }
            }
            Spacer(Modifier.weight(1f))
            when (phase) {
                CallPhase.INCOMING_RINGING -> Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                    CallControl(Icons.Filled.CallEnd, "Decline", QwingColors.callDecline, viewModel::reject)
                    CallControl(Icons.Filled.Call, "Answer", QwingColors.callAccept, viewModel::accept)
                }
                CallPhase.ENDED -> Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    val again = info
                    Button(
                        onClick = {
                            viewModel.clearState()
                            if (again != null) onNavigateToCall(again.contactId, again.isVideoCall)
                        },
                        modifier = Modifier.fillMaxWidth().height(52.dp),
                        shape = RoundedCornerShape(16.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = QwingColors.callAccept),
                        content = CallScreenLambdas.callAgainContent,
                    )
                    OutlinedButton(
                        onClick = { viewModel.clearState(); onNavigateBack() },
                        modifier = Modifier.fillMaxWidth().height(52.dp),
                        shape = RoundedCornerShape(16.dp),
                        content = CallScreenLambdas.closeContent,
                    )
                }
                else -> Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                    val muted = info?.isMuted == true
                    val speaker = info?.isSpeaker == true
                    CallControl(if (muted) Icons.Filled.MicOff else Icons.Filled.Mic, if (muted) "Unmute" else "Mute",
                        if (muted) QwingColors.accent else QwingColors.bgElevated, viewModel::toggleMute)
                    CallControl(Icons.Filled.VolumeUp, if (speaker) "Speaker off" else "Speaker",
                        if (speaker) QwingColors.accent else QwingColors.bgElevated, viewModel::toggleSpeaker)
                    if (info?.isVideoCall == true) {
                        CallControl(Icons.Filled.Cameraswitch, "Switch camera", QwingColors.bgElevated, viewModel::switchCamera)
                        CallControl(Icons.Filled.Videocam, "Camera", QwingColors.bgElevated, viewModel::toggleVideo)
                    } else if (phase == CallPhase.ACTIVE) {
                        CallControl(Icons.Filled.Videocam, "Start camera", QwingColors.bgElevated, viewModel::enableCameraMidCall)
                    }
                    CallControl(Icons.Filled.CallEnd, "Hang up", QwingColors.callDecline, viewModel::hangUp)
                }
            }
            Spacer(Modifier.height(32.dp))
        }
    }
}

@Composable
private fun CallControl(icon: ImageVector, label: String, color: Color, onClick: () -> Unit) {
    FilledIconButton(
        onClick = onClick,
        modifier = Modifier.size(64.dp),
        shape = CircleShape,
        colors = IconButtonDefaults.filledIconButtonColors(containerColor = color, contentColor = Color.White),
    ) { Icon(icon, contentDescription = label) }
}

/** A video track drawn by a WebRTC renderer with rounded corners; the renderer is released when it leaves. */
@Composable
private fun VideoView(track: VideoTrack, egl: EglBase.Context?, mirror: Boolean, modifier: Modifier) {
    val context = LocalContext.current
    val renderer = androidx.compose.runtime.remember(track) {
        SurfaceViewRenderer(context).apply {
            init(egl, null)
            setMirror(mirror)
            setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
            outlineProvider = RoundedOutlineProvider()
            clipToOutline = true
        }
    }
    DisposableEffect(renderer) {
        track.addSink(renderer)
        onDispose {
            track.removeSink(renderer)
            renderer.release()
        }
    }
    AndroidView(factory = { renderer }, modifier = modifier)
}
