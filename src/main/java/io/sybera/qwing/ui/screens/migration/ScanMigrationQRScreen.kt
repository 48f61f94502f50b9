/*
 * Runs the receive side of a device migration as a Compose UI that draws whatever
 * ScanMigrationQRViewModel's state says. The root composable watches the view model's done flag
 * and its phase, and the phase chooses between the key-display step and the camera step. Each step
 * reads flags such as preparing, error, pubkeyFrames, framesNeeded, framesHave and importing to
 * decide what to draw. User actions go back to the view model through proceedToScanning and
 * onFrameDetected, or to the caller through onCancel. The camera step keeps its own permission
 * state, so the check runs again each time that step enters composition.
 */
package io.sybera.qwing.ui.screens.migration

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.hilt.navigation.compose.hiltViewModel
import io.sybera.qwing.ui.theme.QwingColors
import io.sybera.qwing.ui.theme.QwingTheme

/**
 * Migration receive flow on the new device, in two phases:
 *
 *  1. SHOW PUBKEY — the device shows its ephemeral public key as a QR for the
 *     old device to scan, which locks the transfer to this phone only.
 *  2. SCAN BUNDLE — once the user continues, the camera reads the QR frames
 *     cycled by the old device and the bundle is imported.
 *
 * [onComplete] is called once the view model reports it is done.
 */
@Composable
fun ScanMigrationQRScreen(
    onCancel: () -> Unit,
    onComplete: () -> Unit,
) {
    // hiltViewModel takes the instance from the ViewModelStoreOwner in scope, so phase, frames and
    // error survive recomposition and the switch between the two steps.
    val viewModel: ScanMigrationQRViewModel = hiltViewModel()

    // Keyed on done, the effect restarts only when done changes value. onComplete therefore runs
    // once each time done turns true, including when it is already true on first composition, and
    // not on every recomposition after that.
    LaunchedEffect(viewModel.done) {
        if (viewModel.done) onComplete()
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(QwingTheme.gradients.background),
        contentAlignment = Alignment.TopStart,
    ) {
        // Changing phase disposes one step and composes the other from scratch. Entering Scanning
        // therefore starts with a fresh permission check and a fresh launch effect in
        // ScanBundleStep.
        when (viewModel.phase) {
            ReceivePhase.ShowPubkey -> ShowEphemeralPubkeyStep(viewModel, onCancel)
            ReceivePhase.Scanning -> ScanBundleStep(viewModel, onCancel)
        }
    }
}

/**
 * Step 1 of the receive flow. Renders the device's ephemeral public key as a
 * QR for the old device to scan. The primary button moves the view model on
 * to the Scanning phase.
 */
@Composable
private fun ShowEphemeralPubkeyStep(
    viewModel: ScanMigrationQRViewModel,
    onCancel: () -> Unit,
) {
    // This step pads for the system bars. ScanBundleStep uses a fixed top padding of 56dp instead.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(horizontal = 24.dp)
            .padding(top = 24.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = "Move to this device",
            color = QwingColors.textPrimary,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = "Show this code to your OLD phone (Settings → Move to a new device). It locks the transfer to this phone only.",
            color = QwingColors.textSecondary,
            fontSize = 13.sp,
            textAlign = TextAlign.Center,
        )

        // This weight and the matching one below split the leftover height evenly, so the spinner,
        // error or QR sits centred between the header text and the buttons.
        Spacer(Modifier.weight(1f))

        // Branch order decides which state wins. Preparing hides any error, and an error hides any
        // frames. If nothing is preparing, there is no error and the frame list is empty, the
        // middle area stays blank.
        when {
            viewModel.preparing -> {
                CircularProgressIndicator(
                    color = QwingColors.accent,
                    strokeWidth = 3.dp,
                )
                Spacer(Modifier.height(12.dp))
                Text(
                    text = "Generating key…",
                    color = QwingColors.textSecondary,
                    fontSize = 14.sp,
                )
            }
            viewModel.error != null -> {
                Text(
                    text = viewModel.error!!,
                    color = QwingColors.errorLight,
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center,
                )
            }
            viewModel.pubkeyFrames.isNotEmpty() -> {
                // The white fill and 10dp inner padding give the QR a light margin, so it stands
                // out from the gradient background.
                Box(
                    modifier = Modifier
                        .size(300.dp)
                        .clip(RoundedCornerShape(20.dp))
                        .background(Color.White)
                        .border(1.dp, QwingColors.accent.copy(alpha = 0.3f), RoundedCornerShape(20.dp))
                        .padding(10.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // Only the first entry of pubkeyFrames is drawn. Any further frames in the
                    // list are never shown on this step.
                    Image(
                        bitmap = viewModel.pubkeyFrames[0].asImageBitmap(),
                        contentDescription = "Your device's migration key QR",
                        modifier = Modifier.fillMaxSize(),
                    )
                }
            }
        }

        Spacer(Modifier.weight(1f))

        // The button stays disabled while the key is being generated (empty frames) or after a
        // failure (error set), so the phase can't move to Scanning without a key on screen.
        Button(
            onClick = viewModel::proceedToScanning,
            modifier = Modifier.fillMaxWidth().height(52.dp),
            enabled = viewModel.pubkeyFrames.isNotEmpty() && viewModel.error == null,
            shape = RoundedCornerShape(16.dp),
            colors = ButtonDefaults.buttonColors(containerColor = QwingColors.accent),
        ) {
            Text(
                text = "I'm ready on this phone",
                color = QwingColors.bg,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        Spacer(Modifier.height(10.dp))
        OutlinedButton(
            onClick = onCancel,
            modifier = Modifier.fillMaxWidth().height(52.dp),
            shape = RoundedCornerShape(16.dp),
            border = ButtonDefaults.outlinedButtonBorder(enabled = true).copy(
                brush = SolidColor(QwingColors.border),
            ),
        ) {
            Text(
                text = "Cancel",
                color = QwingColors.textPrimary,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/**
 * Step 2 of the receive flow: camera scan of the old device's QR cycle.
 * Only composed once the view model's `phase` is Scanning. Asks for the
 * camera permission on entry if it is not granted yet.
 */
@Composable
private fun ScanBundleStep(
    viewModel: ScanMigrationQRViewModel,
    onCancel: () -> Unit,
) {
    val context = LocalContext.current
    // remember reads the permission once, when this step enters composition. Later changes reach
    // this state only through the launcher callback below.
    var hasCameraPermission by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.CAMERA,
            ) == PackageManager.PERMISSION_GRANTED,
        )
    }
    // Setting the state in the callback recomposes the step, which swaps the permission prompt for
    // the camera preview once access is granted.
    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
    ) { granted -> hasCameraPermission = granted }

    // Keyed on Unit, the request fires once per entry into this step. After a denial it is not
    // repeated automatically, and the user must tap Grant permission instead.
    LaunchedEffect(Unit) {
        if (!hasCameraPermission) launcher.launch(Manifest.permission.CAMERA)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 20.dp)
            .padding(top = 56.dp, bottom = 20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "Scan migration QR",
            color = QwingColors.textPrimary,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
        )
        Text(
            text = "Point this phone's camera at the QR shown on your old device. It will cycle through frames automatically.",
            color = QwingColors.textSecondary,
            fontSize = 13.sp,
        )

        // Without permission, the prompt fills the rest of the column, and the early return below
        // skips the preview, error box, frame counter and bottom Cancel button. The prompt's own
        // Cancel is then the only way out.
        if (!hasCameraPermission) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        text = "Camera permission required.",
                        color = QwingColors.textPrimary,
                        fontSize = 15.sp,
                    )
                    Spacer(Modifier.height(12.dp))
                    Button(
                        onClick = { launcher.launch(Manifest.permission.CAMERA) },
                        shape = RoundedCornerShape(16.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = QwingColors.accent),
                    ) {
                        Text(
                            text = "Grant permission",
                            color = QwingColors.bg,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                    TextButton(onClick = onCancel) {
                        Text(
                            text = "Cancel",
                            color = QwingColors.textSecondary,
                            fontSize = 14.sp,
                        )
                    }
                }
            }
            // This returns from the Column content lambda only, ending this layout pass of the
            // column without leaving ScanBundleStep.
            return@Column
        }

        // weight(1f) gives the preview all the height left after the texts, the optional error
        // box, the status row and the Cancel button.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .clip(RoundedCornerShape(20.dp))
                .border(1.5.dp, QwingColors.accent.copy(alpha = 0.4f), RoundedCornerShape(20.dp)),
            contentAlignment = Alignment.TopStart,
        ) {
            // The view model's onFrameDetected is passed as a method reference, so every frame
            // result the preview reports goes straight to the view model.
            CameraQrPreview(viewModel::onFrameDetected)
        }

        // A scan error is shown under the preview and does not remove it, so the camera keeps
        // feeding frames while the message is visible.
        if (viewModel.error != null) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(QwingColors.error.copy(alpha = 0.15f))
                    .border(1.dp, QwingColors.error.copy(alpha = 0.4f), RoundedCornerShape(12.dp))
                    .padding(12.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                Text(text = viewModel.error!!, color = QwingColors.errorLight, fontSize = 13.sp)
            }
        }

        // Both counts are read once here and used for the label text and its colour.
        val needed = viewModel.framesNeeded
        val have = viewModel.framesHave
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The small spinner and its 8dp gap appear only while importing, to the left of the
            // label.
            if (viewModel.importing) {
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    color = QwingColors.accent,
                    strokeWidth = 2.dp,
                )
                Spacer(Modifier.width(8.dp))
            }
            // Importing takes priority over the counts, and needed == 0 means no frame has
            // reported a total yet. For example, needed = 5 and have = 2 gives "Frames: 2 / 5" in
            // the accent colour. If importing turns true, the label becomes "Importing…" in the
            // secondary colour, next to the spinner.
            val label = when {
                viewModel.importing -> "Importing…"
                needed == 0 -> "Looking for QR…"
                else -> "Frames: $have / $needed"
            }
            Text(
                text = label,
                color = if (needed > 0 && !viewModel.importing) QwingColors.accent else QwingColors.textSecondary,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
            )
        }

        // Cancel is disabled while importing, so the user can't leave this screen partway through
        // an import. The border's enabled flag follows the same condition.
        OutlinedButton(
            onClick = onCancel,
            modifier = Modifier.fillMaxWidth().height(52.dp),
            enabled = !viewModel.importing,
            shape = RoundedCornerShape(16.dp),
            border = ButtonDefaults.outlinedButtonBorder(enabled = !viewModel.importing).copy(
                brush = SolidColor(QwingColors.border),
            ),
        ) {
            Text(
                text = "Cancel",
                color = QwingColors.textPrimary,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}
