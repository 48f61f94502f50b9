/*
 * Draws the "user found" card from a lookup result held in a State, and draws nothing while that
 * result is null. The card's button calls ContactsViewModel.addContact, which sends the lookup
 * result's public key and username when a result is present. A shared isLoading State disables the
 * button and swaps its content for a spinner and "Adding..." while work runs. The caller builds
 * the class from the view model's flows and invokes it inside its own AnimatedVisibility.
 */
package io.sybera.qwing.ui.screens.contacts

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import io.sybera.qwing.data.remote.LookupResponse
import io.sybera.qwing.ui.components.Avatar
import io.sybera.qwing.ui.theme.QwingColors

/**
 * Renders the "user found" card body — caller is responsible for the
 * `AnimatedVisibility` wrapper, this just paints the contents.
 */
internal class LookupResultContent(
    private val lookupResult: State<LookupResponse?>,
    private val viewModel: ContactsViewModel,
    private val isLoading: State<Boolean>
) {
    @Composable
    operator fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
        // Reading .value here ties recomposition to the result, so the card appears or vanishes as
        // the view model sets or clears its lookup result, for example after a successful add or
        // on each new search keystroke.
        val result = lookupResult.value
        if (result != null) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(QwingColors.bgSurface)
                    .border(1.dp, QwingColors.success.copy(alpha = 0.2f), RoundedCornerShape(16.dp))
                    .padding(20.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // User found
                val idPrefix = if (result.id.isNotBlank()) result.id.take(8) else result.publicKey.take(8)
                // The label falls back to an 8-char prefix when there is no username.
                // preloadFromScan builds results with an empty id, so the public key is used
                // instead: id "" with key "a1b2c3d4e5…" and null username gives "a1b2c3d4".
                val displayLabel = result.username ?: idPrefix

                Avatar(displayLabel, 72.dp)
                Spacer(Modifier.height(14.dp))

                // Monospace is used only when the label is that id or key prefix rather than a
                // username.
                Text(
                    displayLabel,
                    style = MaterialTheme.typography.titleMedium.copy(
                        fontWeight = FontWeight.Bold,
                        fontFamily = if (result.username == null) FontFamily.Monospace else FontFamily.Default
                    ),
                    color = QwingColors.textPrimary
                )
                Spacer(Modifier.height(2.dp))
                // Without a username, this line tells the user the name arrives after adding
                // rather than showing a handle.
                Text(
                    if (result.username != null) "@${result.username}" else "Real name will sync after add",
                    style = MaterialTheme.typography.bodyMedium,
                    color = if (result.username != null) QwingColors.accent else QwingColors.textMuted
                )

                Spacer(Modifier.height(18.dp))

                // Add button
                Button(
                    onClick = { viewModel.addContact() },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(50.dp),
                    enabled = !isLoading.value,
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = QwingColors.accent,
                        contentColor = QwingColors.textOnAccent,
                        disabledContainerColor = QwingColors.accentDark.copy(alpha = 0.3f),
                        disabledContentColor = QwingColors.textOnAccent.copy(alpha = 0.4f)
                    )
                ) {
                    // isLoading is also set by the view model's username and hash lookups, not
                    // only by an add. The spinner can therefore show, and the button stay
                    // disabled, while a lookup is still running.
                    if (isLoading.value) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            color = QwingColors.textOnAccent,
                            strokeWidth = 2.dp
                        )
                        Spacer(Modifier.width(8.dp))
                    }
                    Icon(
                        Icons.Default.PersonAdd,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp)
                    )
                    Spacer(Modifier.width(8.dp))
                    // The label follows the same isLoading flag, so it reads "Adding..." during
                    // any lookup or add, not only during this button's add.
                    Text(
                        if (isLoading.value) "Adding..." else "Add Contact",
                        fontWeight = FontWeight.Bold,
                        fontSize = 15.sp
                    )
                }
            }
        }
    }
}
